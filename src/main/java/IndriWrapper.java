/*
 * Turns index statistics into tf, tf-idf and ranking features for documents and query texts. df,
 * ctf and the total term count each add a caller-set diff to the environment's own count, and idf,
 * the tf-idf maps, bm25 and both language-model scores all read them, so the diffs must be set
 * before any scoring that should see them. The document count N is always the environment's own,
 * with no diff. Document maps come from getTFOfDocumet and query words from parseText, and the
 * summary getters reduce any such map to a sum, min, max, mean or variance.
 */
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lemurproject.indri.DocumentVector;
import lemurproject.indri.QueryEnvironment;

/**
 * Collection statistics of an index, corrected by the diffs its callers set, so that a base index
 * plus the working set's changes stands for the new index. An absent key in a diff counts 0. It
 * holds no other state, so FeatureWriter threads share one instance.
 */
public class IndriWrapper {
	QueryEnvironment env;
	/**
	 * Word to change in document frequency, added in df; the map is held by reference, so later
	 * edits to the caller's map show up in every later score.
	 */
	HashMap<String, Integer> dfDiff = new HashMap<>();
	HashMap<String, Integer> termDiff = new HashMap<>();
	/**
	 * Added to env.termCount() in getTotalTermCount, so it shifts every collection probability p
	 * in lmirdir and lmirjm.
	 */
	long totalTerms = 0;

	public IndriWrapper(QueryEnvironment env) {
		this.env = env;
	}

	public IndriWrapper(QueryEnvironment env, HashMap<String, Integer> dfDiff,
	                    HashMap<String, Integer> termDiff, long totalTerms) {
		this.env = env;
		this.dfDiff = dfDiff;
		this.termDiff = termDiff;
		this.totalTerms = totalTerms;
	}

	public void setDfDiff(HashMap<String, Integer> dfDiff) {
		this.dfDiff = dfDiff;
	}

	public void setTermDiff(HashMap<String, Integer> termDiff) {
		this.termDiff = termDiff;
	}

	public void setTotalTerms(long totalTerms) {
		this.totalTerms = totalTerms;
	}

	/**
	 * Example: a base df of 1 plus a diff of +1 gives 2; a word in neither the index nor the map
	 * gives 0.
	 */
	long df(String term) {
		return env.documentCount(term) + dfDiff.getOrDefault(term, 0);
	}

	long ctf(String term) {
		return env.termCount(term) + termDiff.getOrDefault(term, 0);
	}

	public long getTotalTermCount() {
		return env.termCount() + totalTerms;
	}

	/**
	 * ln((N + 1) / (df + 1)); example: a word in one of two documents gives ln(3/2).
	 */
	double idf(String term) {
		// A word in every document gives ln(1) = 0, so its tf-idf is 0 whatever its count.
		return Math.log((env.documentCount() + 1.0) / (df(term) + 1.0));
	}

	/**
	 * Lowercased words, split on every character that is not a letter or digit, as the index does.
	 */
	public Vector<String> parseText(String text) {
		Vector<String> result = new Vector<>();
		// A leading separator makes split return an empty first element, which the check below
		// drops; "C, c; A a!" gives c, c, a, a.
		for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				result.add(word);
			}
		}
		return result;
	}

	public HashMap<String, Integer> getTFOfDocumet(DocumentVector doc) {
		HashMap<String, Integer> result = new HashMap<>();
		// Each position is an index into stems, so counting positions per stem gives tf; for "a b
		// b c", stems [a, b, c] and positions [0, 1, 1, 2] give a 1, b 2, c 1.
		for (int position : doc.positions) {
			result.merge(doc.stems[position], 1, Integer::sum);
		}
		return result;
	}

	HashMap<String, Double> getTFIDF(HashMap<String, Integer> tf) {
		HashMap<String, Double> result = new HashMap<>();
		for (String term : tf.keySet()) {
			// idf goes through df, so the diffs change these weights while tf comes from the
			// caller's map unchanged.
			result.put(term, tf.get(term) * idf(term));
		}
		return result;
	}

	public HashMap<String, Double> getTFIDFOfDocumet(DocumentVector doc) {
		return getTFIDF(getTFOfDocumet(doc));
	}

	public HashMap<String, Double> getTFIDFOfText(Vector<String> text) {
		HashMap<String, Integer> tf = new HashMap<>();
		for (String word : text) {
			// Repeated words add up here, unlike queryTermNumber, which counts a word once.
			tf.merge(word, 1, Integer::sum);
		}
		return getTFIDF(tf);
	}

	/**
	 * One entry per query term: the map's value, or missing where the map has none.
	 */
	public <T> HashMap<String, T> getIntersecationMap(Vector<String> query, HashMap<String, T> map, T missing) {
		HashMap<String, T> result = new HashMap<>();
		for (String term : query) {
			// A query word given twice collapses into a single key.
			result.put(term, map.getOrDefault(term, missing));
		}
		return result;
	}

	public int queryTermNumber(Vector<String> query, DocumentVector doc) {
		// The set counts a repeated query word once: "a a x" against stems [a, b, c] keeps only a,
		// giving 1.
		Set<String> terms = new HashSet<>(query);
		terms.retainAll(Arrays.asList(doc.stems));
		return terms.size();
	}

	public double queryTermsRatio(Vector<String> query, DocumentVector doc) {
		// The divisor is the number of distinct query words, so "a a x" gives 1 / 2; an empty
		// query gives 0 / 0, which is NaN in double arithmetic.
		return (double) queryTermNumber(query, doc) / new HashSet<>(query).size();
	}

	public long getSumTF(HashMap<String, Integer> tf) {
		return tf.values().stream().mapToLong(Integer::longValue).sum();
	}

	public int getMinTF(HashMap<String, Integer> tf) {
		// An empty map gives 0 rather than a minimum.
		return tf.values().stream().mapToInt(Integer::intValue).min().orElse(0);
	}

	public int getMaxTF(HashMap<String, Integer> tf) {
		return tf.values().stream().mapToInt(Integer::intValue).max().orElse(0);
	}

	public double getMeanTF(HashMap<String, Integer> tf) {
		return mean(tf.values());
	}

	public double getVarTF(HashMap<String, Integer> tf) {
		return variance(tf.values());
	}

	public double getSumDouble(HashMap<String, Double> values) {
		return values.values().stream().mapToDouble(Double::doubleValue).sum();
	}

	public double getMinDouble(HashMap<String, Double> values) {
		return values.values().stream().mapToDouble(Double::doubleValue).min().orElse(0);
	}

	public double getMaxDouble(HashMap<String, Double> values) {
		return values.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
	}

	public double getMeanDouble(HashMap<String, Double> values) {
		return mean(values.values());
	}

	public double getVarDouble(HashMap<String, Double> values) {
		return variance(values.values());
	}

	double mean(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).average().orElse(0);
	}

	/**
	 * Population variance; an empty collection gives 0.
	 */
	double variance(Collection<? extends Number> values) {
		double mean = mean(values);
		// Example: counts 1, 2, 1 have mean 4/3 and squared deviations 1/9, 4/9, 1/9, whose
		// average is 2/9.
		return values.stream().mapToDouble(v -> Math.pow(v.doubleValue() - mean, 2)).average().orElse(0);
	}

	public HashMap<String, Double> convertToNorm(HashMap<String, Integer> tf, int dl) {
		HashMap<String, Double> result = new HashMap<>();
		for (String term : tf.keySet()) {
			// Example: a count of 2 with dl 4 gives 0.5; the division is in double, so a dl of 0
			// gives infinity or NaN rather than an exception.
			result.put(term, (double) tf.get(term) / dl);
		}
		return result;
	}

	/**
	 * Sum of idf over the document's distinct words.
	 */
	public double docIDF(DocumentVector doc) {
		double result = 0;
		// stems holds each word once, so tf does not weigh in; with the diff raising df(c) to 2,
		// "a b b c" sums ln 1.5 + 0 + 0.
		for (String term : doc.stems) {
			result += idf(term);
		}
		return result;
	}

	/**
	 * Okapi BM25 with k1 = 1.2 and b = 0.75.
	 */
	public double bm25(Vector<String> query, HashMap<String, Integer> tf, double avgdl, int dl) {
		double k1 = 1.2, b = 0.75;
		long n = env.documentCount();
		double result = 0;
		for (String term : query) {
			long df = df(term);
			int count = tf.getOrDefault(term, 0);
			// This idf form stays positive even when df exceeds N / 2; for N 2 and df 1 it is ln(1
			// + 1.5 / 1.5) = ln 2.
			double idf = Math.log(1 + (n - df + 0.5) / (df + 0.5));
			// A query word absent from the document has count 0 and adds nothing; dl / avgdl above
			// 1 shrinks the score, and dl 4 with avgdl 3 gives the factor 0.25 + 0.75 * 4 / 3 =
			// 1.25.
			result += idf * count * (k1 + 1) / (count + k1 * (1 - b + b * dl / avgdl));
		}
		return result;
	}

	/**
	 * Query likelihood with Dirichlet smoothing, mu = 2000; terms absent from the collection are
	 * skipped.
	 */
	public double lmirdir(Vector<String> query, HashMap<String, Integer> tf, int dl) {
		double mu = 2000;
		double result = 0;
		for (String term : query) {
			long ctf = ctf(term);
			// With ctf 0 and tf 0 the argument of the log would be 0, giving negative infinity, so
			// such words are left out.
			if (ctf > 0) {
				double p = (double) ctf / getTotalTermCount();
				// Example: tf 1, p 1/6 and dl 4 give ln((1 + 2000 / 6) / 2004).
				result += Math.log((tf.getOrDefault(term, 0) + mu * p) / (dl + mu));
			}
		}
		return result;
	}

	/**
	 * Query likelihood with Jelinek-Mercer smoothing, lambda = 0.1; terms absent from the
	 * collection are skipped.
	 */
	public double lmirjm(Vector<String> query, HashMap<String, Integer> tf, int dl) {
		double lambda = 0.1;
		double result = 0;
		for (String term : query) {
			long ctf = ctf(term);
			if (ctf > 0) {
				double p = (double) ctf / getTotalTermCount();
				// Example: tf 2, dl 4 and p 3/6 give ln(0.9 * 0.5 + 0.1 * 0.5); tf 0 still gives a
				// finite log since p is above 0.
				result += Math.log((1 - lambda) * tf.getOrDefault(term, 0) / dl + lambda * p);
			}
		}
		return result;
	}

	public double docEntropy(HashMap<String, Integer> tf, int dl) {
		double result = 0;
		for (int count : tf.values()) {
			// Counts in a tf map are at least 1, so p is above 0 and the log is defined; for "a b
			// b c", p values 1/4, 1/2 and 1/4 give 1.5 ln 2.
			double p = (double) count / dl;
			result -= p * Math.log(p);
		}
		return result;
	}

	/**
	 * Share of the stop list's distinct words that occur in the document.
	 */
	public double docStopCover(Vector<String> stopWords, HashMap<String, Integer> tf) {
		Set<String> stops = new HashSet<>(stopWords);
		Set<String> covered = new HashSet<>(stops);
		// Example: the list "a the the" gives {a, the}, and only a occurs in "a b b c", so 1 / 2;
		// an empty list gives NaN.
		covered.retainAll(tf.keySet());
		return (double) covered.size() / stops.size();
	}

	/**
	 * Occurrences of stop words in the document over its length.
	 */
	public double docFracStops(Vector<String> stopWords, HashMap<String, Integer> tf, int dl) {
		long stops = 0;
		// The set keeps a repeated stop word from being counted twice; a occurring once in four
		// words gives 0.25.
		for (String word : new HashSet<>(stopWords)) {
			stops += tf.getOrDefault(word, 0);
		}
		return (double) stops / dl;
	}
}
