/*
 * Builds per-query learning-to-rank feature files for the documents of a working set, using two
 * Indri indexes, a base one and a new one. The constructor loads the working set's document
 * vectors from both indexes and derives three kinds of difference between them:
 * document-frequency, per-term frequency and total length. It hands these to an IndriWrapper built
 * over the base index. main then reads stop words and queries into the shared fields and starts
 * one FeatureWriter thread per query. Each thread computes features for its documents from the new
 * index's vectors and writes one file per feature, sharing the wrapper, base environment, stop
 * words and query map with every other thread.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import lemurproject.indri.DocumentVector;
import lemurproject.indri.QueryEnvironment;

public class LTRFeaturesWriter {
	/**
	 * Filled by main after construction; FeatureWriter threads read it for the stop-word features.
	 */
	Vector<String> stopWords;
	/**
	 * Query id to raw query text from the queries file, set by main before any thread starts.
	 */
	HashMap<String, String> queries;
	QueryEnvironment baseEnv = new QueryEnvironment();
	QueryEnvironment newEnv = new QueryEnvironment();
	/**
	 * Query id to docno to document vector, taken from the new index, so features describe the new
	 * version of each document.
	 */
	HashMap<String, HashMap<String, DocumentVector>> workingSet;
	IndriWrapper indri;

	/**
	 * Both working sets are read from the same file, so they share query and docno keys. dfDiff,
	 * termDiff and termDiffDict rely on this when they look up a document in one map by a key from
	 * the other. Any failure, not only a missing index, prints the same message and ends the
	 * process with status 1.
	 */
	LTRFeaturesWriter(String pathToBaseIndex, String pathToNewIndex, String pathToWorkingSet) throws IOException {
		try {
			baseEnv.addIndex(pathToBaseIndex);
			newEnv.addIndex(pathToNewIndex);
			indri = new IndriWrapper(baseEnv);
			HashMap<String, HashMap<String, DocumentVector>> baseWS = readWorkingSet(pathToWorkingSet, baseEnv);
			HashMap<String, HashMap<String, DocumentVector>> newWS = readWorkingSet(pathToWorkingSet, newEnv);
			this.workingSet = newWS;
			HashMap<String, Integer> dfDiffStats = dfDiff(baseWS, newWS);
			HashMap<String, Integer> termDiffStats = termDiffDict(baseWS, newWS);
			long totalTermDiff = termDiff(baseWS, newWS);
			// The statistics are set on the wrapper only after all three are computed;
			// termDiffDict already calls the wrapper for term frequencies before these setters
			// run.
			indri.setDfDiff(dfDiffStats);
			indri.setTotalTerms(totalTermDiff);
			indri.setTermDiff(termDiffStats);
		} catch (Exception e) {
			System.err.println("Cant find index");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Returns a new set holding the elements of set1 that are absent from set2; neither input set
	 * is changed.
	 */
	public <T> Set<T> difference(Set<T> set1, Set<T> set2) {
		return set1.stream().filter(n -> !set2.contains(n)).collect(Collectors.toSet());
	}

	/**
	 * Counts, per term, whether the term appeared or disappeared between two versions of a
	 * document, ignoring how often it occurs. A stem only in doc1 gets -1, a stem only in doc2
	 * gets +1, and a stem in both is left out. For example stems {a, b} then {b, c} give {a: -1,
	 * c: +1}.
	 */
	HashMap<String, Integer> calcDiff(DocumentVector doc1, DocumentVector doc2) {
		HashMap<String, Integer> result = new HashMap<>();
		Set<String> oldTermsSet = new HashSet<>(Arrays.asList(doc1.stems));
		Set<String> newTermsSet = new HashSet<>(Arrays.asList(doc2.stems));
		Set<String> removed = new HashSet<>(oldTermsSet);
		removed.removeAll(newTermsSet);
		for (String term : removed) {
			result.put(term, result.getOrDefault(term, 0) - 1);
		}
		Set<String> added = new HashSet<>(newTermsSet);
		added.removeAll(oldTermsSet);
		for (String term : added) {
			result.put(term, result.getOrDefault(term, 0) + 1);
		}
		return result;
	}

	/**
	 * Adds each count in tmp to the matching entry in result, with absent entries starting at 0.
	 * result is changed in place and also returned. For example {a: 2} updated with {a: -1, b: 1}
	 * becomes {a: 1, b: 1}.
	 */
	public HashMap<String, Integer> update(HashMap<String, Integer> result, HashMap<String, Integer> tmp) {
		for (String term : tmp.keySet()) {
			result.put(term, tmp.get(term) + result.getOrDefault(term, 0));
		}
		return result;
	}

	/**
	 * Sums calcDiff over every document of every query in newSet, giving per term the net number
	 * of working-set documents that gained it minus those that lost it. Each query and docno of
	 * newSet must also be in oldSet, and a document listed under two queries is counted twice.
	 */
	public HashMap<String, Integer> dfDiff(HashMap<String, HashMap<String, DocumentVector>> oldSet,
	                                       HashMap<String, HashMap<String, DocumentVector>> newSet) {
		HashMap<String, Integer> result = new HashMap<>();
		Set<String> queries = newSet.keySet();
		for (String query : queries) {
			HashMap<String, DocumentVector> oldDocs = oldSet.get(query);
			HashMap<String, DocumentVector> newDocs = newSet.get(query);
			Set<String> documents = newDocs.keySet();
			for (String doc : documents) {
				DocumentVector oldDoc = oldDocs.get(doc);
				DocumentVector newDoc = newDocs.get(doc);
				HashMap<String, Integer> tmp = calcDiff(oldDoc, newDoc);
				result = update(result, tmp);
			}
		}

		return result;
	}

	/**
	 * Total change in document length across the working set, taken per document as the new
	 * vector's positions array length minus the old one's and summed in a long. A document growing
	 * from 100 to 120 positions and another shrinking from 50 to 45 give 20 - 5 = 15.
	 */
	public long termDiff(HashMap<String, HashMap<String, DocumentVector>> oldSet,
	                     HashMap<String, HashMap<String, DocumentVector>> newSet) {
		long result = 0;
		Set<String> queries = newSet.keySet();
		for (String query : queries) {
			HashMap<String, DocumentVector> oldDocs = oldSet.get(query);
			HashMap<String, DocumentVector> newDocs = newSet.get(query);
			Set<String> documents = newDocs.keySet();
			for (String doc : documents) {
				DocumentVector oldDoc = oldDocs.get(doc);
				DocumentVector newDoc = newDocs.get(doc);
				result += newDoc.positions.length - oldDoc.positions.length;
			}
		}
		return result;
	}

	/**
	 * Each line is split on single spaces, with field 0 as the query id and field 2 as the docno,
	 * so lines need at least three fields. The docno is mapped to an internal id through env's
	 * docno metadata, and the first vector returned is stored. A repeated query/docno pair
	 * replaces the earlier vector.
	 */
	public HashMap<String, HashMap<String, DocumentVector>> readWorkingSet(String workingSetFile, QueryEnvironment env)
			throws Exception {
		HashMap<String, HashMap<String, DocumentVector>> result = new HashMap<>();
		File file = new File(workingSetFile);
		try (FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr)) {
			String line;
			while ((line = br.readLine()) != null) {
				String query = line.split(" ")[0];
				String docName = line.split(" ")[2];
				if (result.get(query) == null) {
					result.put(query, new HashMap<>());
				}
				String[] name = new String[1];
				name[0] = docName;
				result.get(query).put(docName, env.documentVectors(env.documentIDsFromMetadata("docno", name))[0]);
			}
		}
		return result;
	}

	/**
	 * Per-term change in frequency between two versions of a document, over the union of their
	 * terms, with a missing term counted as 0. For example old {a: 3} and new {a: 1, b: 2} give
	 * {a: -2, b: 2}.
	 */
	private HashMap<String, Integer> calculateTermDiff(DocumentVector oldDoc, DocumentVector newDoc) throws Exception {
		HashMap<String, Integer> result = new HashMap<>();

		HashMap<String, Integer> oldtf = indri.getTFOfDocumet(oldDoc);
		HashMap<String, Integer> newtf = indri.getTFOfDocumet(newDoc);
		Set<String> newTerms = newtf.keySet();
		Set<String> oldTerms = oldtf.keySet();
		Set<String> allTerms = new HashSet<>(newTerms);
		allTerms.addAll(oldTerms);
		for (String term : allTerms) {
			result.put(term, newtf.getOrDefault(term, 0) - oldtf.getOrDefault(term, 0));
		}
		return result;
	}

	/**
	 * Sums calculateTermDiff over every document. It iterates oldSet's keys, while dfDiff iterates
	 * newSet's, so each of those keys must also be present in newSet.
	 */
	public HashMap<String, Integer> termDiffDict(HashMap<String, HashMap<String, DocumentVector>> oldSet,
	                                             HashMap<String, HashMap<String, DocumentVector>> newSet) throws Exception {
		HashMap<String, Integer> result = new HashMap<>();
		HashMap<String, Integer> tmp;
		Set<String> queries = oldSet.keySet();
		for (String query : queries) {
			Set<String> docs = oldSet.get(query).keySet();
			for (String doc : docs) {
				DocumentVector oldDoc = oldSet.get(query).get(doc);
				DocumentVector newDoc = newSet.get(query).get(doc);
				tmp = calculateTermDiff(oldDoc, newDoc);
				result = update(result, tmp);
			}
		}
		return result;
	}

	/**
	 * One stop word per line, kept in file order, duplicates included.
	 */
	public Vector<String> readStopWords(String fname) throws Exception {
		Vector<String> result = new Vector<>();
		File file = new File(fname);
		try (FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr)) {
			String line;
			while ((line = br.readLine()) != null) {
				result.add(line.replace("\n", ""));
			}
		}

		return result;
	}

	/**
	 * Each line is split on ':', with field 0 as the query id and field 1 as the query text, so
	 * text after a second colon is not kept. A repeated id keeps its last line.
	 */
	public HashMap<String, String> readQueries(String fname) throws Exception {
		HashMap<String, String> result = new HashMap<>();
		File file = new File(fname);
		try (FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr)) {
			String line;
			while ((line = br.readLine()) != null) {
				String qid = line.split(":")[0];
				String query = line.split(":")[1].replace("\n", "");
				result.put(qid, query);
			}
		}

		return result;
	}

	/**
	 * Arguments: base index, new index, working set, queries file, stop words file, output dir.
	 * One FeatureWriter thread per query of the working set.
	 */
	public static void main(String args[]) throws Exception {
		LTRFeaturesWriter writer = new LTRFeaturesWriter(args[0], args[1], args[2]);
		// Stop words and queries must be in place before any thread starts, since every
		// FeatureWriter receives these same references.
		writer.stopWords = writer.readStopWords(args[4]);
		writer.queries = writer.readQueries(args[3]);
		File outDir = new File(args[5]);
		if(!outDir.exists()){
			outDir.mkdirs();
		}
		Vector<FeatureWriter> threads = new Vector<>();
		for (String qid : writer.workingSet.keySet()) {
			// The directory gets a trailing '/' because writeFile concatenates it directly with
			// the file name.
			FeatureWriter thread = new FeatureWriter(qid, writer.workingSet.get(qid), writer.indri,
					writer.baseEnv, writer.stopWords, writer.queries, args[5] + "/");
			thread.start();
			threads.add(thread);
		}
		// Joins every thread so main returns only after all queries' feature files are written.
		for (FeatureWriter thread : threads) {
			thread.join();
		}
	}

	/**
	 * Worker for one query id that computes features for every document in its slice of the
	 * working set and writes them out. It holds references to the shared wrapper, environment,
	 * stop words and query map, not copies.
	 */
	public static class FeatureWriter extends Thread {
		String qid;
		HashMap<String, DocumentVector> ws;
		IndriWrapper indri;
		QueryEnvironment baseEnv;
		Vector<String> stopWords;
		HashMap<String, String> queries;
		String directory;

		FeatureWriter(String qid, HashMap<String, DocumentVector> ws, IndriWrapper indri,
		              QueryEnvironment baseEnv, Vector<String> stopWords,
		              HashMap<String, String> queries, String directory) {
			this.qid = qid;
			this.ws = ws;
			this.indri = indri;
			this.baseEnv = baseEnv;
			this.stopWords = stopWords;
			this.queries = queries;
			this.directory = directory;
		}

		/**
		 * Returns a map from feature name to either a single number or a Vector of five numbers:
		 * sum, min, max, mean and variance over the query-term entries. The names must match the
		 * list in run, which selects the keys to write. Average document length is the wrapper's
		 * total term count divided by the base index's document count, recomputed on every call.
		 */
		HashMap<String, Object> featureValues(Vector<String> query, DocumentVector doc) throws Exception {
			double avgdl = ((double) indri.getTotalTermCount()) / baseEnv.documentCount();
			HashMap<String, Object> result = new HashMap<>();
			// get tf and tf-idf of doc
			HashMap<String, Integer> tf = indri.getTFOfDocumet(doc);
			HashMap<String, Double> tfidf = indri.getTFIDFOfDocumet(doc);
			// get tf and tf-idf in query terms
			HashMap<String, Integer> tfIntersection = indri.getIntersecationMap(query, tf, 0);
			HashMap<String, Double> tfidfIntersection = indri.getIntersecationMap(query, tfidf, 0.0);
			// get query-document features
			result.put("docCoverQueryNum", indri.queryTermNumber(query, doc));
			result.put("docCoverQueryRatio", indri.queryTermsRatio(query, doc));
			// get document-features
			int dl = (int) indri.getSumTF(tf);
			result.put("docLen", dl);
			// normalize values
			HashMap<String, Double> tfNorm = indri.convertToNorm(tfIntersection, dl);
			// get document-frequency features
			result.put("docIDF", indri.docIDF(doc));
			result.put("docBM25", indri.bm25(query, tf, avgdl, dl));
			result.put("docLMIR.DIR", indri.lmirdir(query, tf, dl));
			result.put("docLMIR.JM", indri.lmirjm(query, tf, dl));
			// get entropy and stop-words features
			result.put("docEnt", indri.docEntropy(tf, dl));
			result.put("docStopCover", indri.docStopCover(stopWords, tf));
			result.put("docFracStops", indri.docFracStops(stopWords, tf, dl));
			// get basic statistics
			Vector<Number> valuesTF = new Vector<>();
			valuesTF.add(indri.getSumTF(tfIntersection));
			valuesTF.add(indri.getMinTF(tfIntersection));
			valuesTF.add(indri.getMaxTF(tfIntersection));
			valuesTF.add(indri.getMeanTF(tfIntersection));
			valuesTF.add(indri.getVarTF(tfIntersection));
			result.put("docTF", valuesTF);

			Vector<Number> valuesTFNorm = new Vector<>();
			valuesTFNorm.add(indri.getSumDouble(tfNorm));
			valuesTFNorm.add(indri.getMinDouble(tfNorm));
			valuesTFNorm.add(indri.getMaxDouble(tfNorm));
			valuesTFNorm.add(indri.getMeanDouble(tfNorm));
			valuesTFNorm.add(indri.getVarDouble(tfNorm));
			result.put("docTFNorm", valuesTFNorm);

			Vector<Number> valuesTFIDF = new Vector<>();
			valuesTFIDF.add(indri.getSumDouble(tfidfIntersection));
			valuesTFIDF.add(indri.getMinDouble(tfidfIntersection));
			valuesTFIDF.add(indri.getMaxDouble(tfidfIntersection));
			valuesTFIDF.add(indri.getMeanDouble(tfidfIntersection));
			valuesTFIDF.add(indri.getVarDouble(tfidfIntersection));
			result.put("docTFIDF", valuesTFIDF);

			return result;
		}

		/**
		 * Writes to directory + featureName + "_" + queryNum, one line per document. A scalar
		 * feature gives "docno value" and a list gives "docno v1 v2 ...". Integer list elements
		 * print without a decimal point and others go through doubleValue, so [3, 1.5] prints as
		 * "3 1.5". Line order follows the HashMap's iteration, not the working set file.
		 */
		void writeFile(String queryNum, String featureName, String directory,
		               HashMap<String, HashMap<String, Object>> results) throws IOException {
			FileWriter fw = new FileWriter(directory + featureName + "_" + queryNum);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);
			Set<String> docs = results.keySet();
			for (String doc : docs) {
				Number val;
				String features = "";
				// Vector implements List, so the five-value statistics take this branch; scalars
				// are appended through string concatenation.
				if (results.get(doc).get(featureName) instanceof List) {

					@SuppressWarnings("unchecked")
					List<Number> convert = (List<Number>) results.get(doc).get(featureName);
					int size = convert.size();
					for (int i = 0; i < size; i++) {
						if (convert.get(i) instanceof Integer) {
							val = convert.get(i);
							if ((i + 1) == size) {
								features = features + val.intValue();
							} else {
								features = features + val.intValue() + " ";
							}
						} else {
							val = convert.get(i);
							if ((i + 1) == size) {
								features = features + val.doubleValue();
							} else {
								features = features + val.doubleValue() + " ";
							}
						}
					}
				} else {
					features = features + results.get(doc).get(featureName);
				}
				String line = doc + " " + features;
				pw.println(line);
			}
			// Closing pw flushes the buffered lines out to the file.
			pw.close();
			bw.close();
			fw.close();
		}


		@Override
		public void run() {
			HashMap<String, HashMap<String, Object>> allFeatures = new HashMap<>();

			// queries must contain this qid; the wrapper parses its text into the term list used
			// by every feature.
			Vector<String> query = indri.parseText(queries.get(qid));
			Set<String> docs = ws.keySet();
			// The thirteen feature names, one output file each; each name must be a key set by
			// featureValues.
			String[] files = {"docCoverQueryNum", "docCoverQueryRatio", "docLen",
					"docIDF", "docBM25", "docLMIR.DIR", "docLMIR.JM", "docEnt",
					"docStopCover", "docFracStops", "docTF", "docTFNorm", "docTFIDF"};
			// All features are computed before any file is written, so a failure on one document
			// exits the process and this query gets no files.
			for (String doc : docs) {
				DocumentVector docVector = ws.get(doc);
				try {
					HashMap<String, Object> features = featureValues(query, docVector);
					allFeatures.put(doc, features);
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			for (String featureName : files) {
				try {
					writeFile(qid, featureName, directory, allFeatures);
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
		}
	}
}
