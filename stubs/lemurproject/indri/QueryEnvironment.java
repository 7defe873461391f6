/*
 * Stand-in for Indri's Java API (lemurproject.indri), which no registry here serves. The "index"
 * is a folder of TREC-text files (or one such file): each <DOC> is a document named by its
 * <DOCNO>, and its words are the rest of its text with tags dropped, lowercased and split on
 * every character that is not a letter or digit. Everything is built in addIndex and only read
 * afterwards, so several threads may share one environment.
 */
package lemurproject.indri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryEnvironment {
	private static final Pattern DOC = Pattern.compile("<DOC>(.*?)</DOC>", Pattern.DOTALL);
	private static final Pattern DOCNO = Pattern.compile("<DOCNO>(.*?)</DOCNO>", Pattern.DOTALL);

	private Vector<DocumentVector> documents = new Vector<>();
	private HashMap<String, Integer> ids = new HashMap<>();
	private HashMap<String, Long> documentFrequencies = new HashMap<>();
	private HashMap<String, Long> termFrequencies = new HashMap<>();
	private long totalTerms = 0;

	/**
	 * Real Indri's addIndex opens a repository built beforehand, while this stub parses TREC text
	 * directly; it applies no stemmer or stop list, whereas a real repository applies whatever its
	 * build configured.
	 */
	public void addIndex(String path) throws Exception {
		File index = new File(path);
		if (!index.exists()) {
			throw new FileNotFoundException(path);
		}
		File[] files = index.isDirectory() ? index.listFiles() : new File[] {index};
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile()) {
				Matcher doc = DOC.matcher(Files.readString(file.toPath()));
				while (doc.find()) {
					addDocument(doc.group(1));
				}
			}
		}
	}

	private void addDocument(String text) {
		Matcher docno = DOCNO.matcher(text);
		String name = docno.find() ? docno.group(1).trim() : "";
		String words = docno.replaceAll(" ").replaceAll("<[^>]*>", " ").toLowerCase();
		LinkedHashMap<String, Integer> stems = new LinkedHashMap<>();
		Vector<Integer> positions = new Vector<>();
		for (String word : words.split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				stems.putIfAbsent(word, stems.size());
				positions.add(stems.get(word));
				termFrequencies.merge(word, 1L, Long::sum);
				totalTerms++;
			}
		}
		for (String word : stems.keySet()) {
			documentFrequencies.merge(word, 1L, Long::sum);
		}
		DocumentVector vector = new DocumentVector();
		vector.stems = stems.keySet().toArray(new String[0]);
		vector.positions = positions.stream().mapToInt(Integer::intValue).toArray();
		ids.put(name, documents.size());
		documents.add(vector);
	}

	public long documentCount() {
		return documents.size();
	}

	public long documentCount(String term) {
		return documentFrequencies.getOrDefault(term, 0L);
	}

	public long termCount() {
		return totalTerms;
	}

	public long termCount(String term) {
		return termFrequencies.getOrDefault(term, 0L);
	}

	// Only the docno field is held; a docno not in the index gives no id.
	public int[] documentIDsFromMetadata(String field, String[] values) {
		return Arrays.stream(values).filter(ids::containsKey).mapToInt(ids::get).toArray();
	}

	public DocumentVector[] documentVectors(int[] documentIDs) {
		DocumentVector[] result = new DocumentVector[documentIDs.length];
		for (int i = 0; i < documentIDs.length; i++) {
			result[i] = documents.get(documentIDs[i]);
		}
		return result;
	}
}
