/*
 * Computes the same base-versus-new index statistics as the learning-to-rank feature writer, then
 * writes each working-set document's tf-idf vector from the new index as a serialized map of
 * strings. main reads the working set from both indexes and derives document-frequency, per-term
 * and total-length differences. It sets these on an IndriWrapper over the base index and only then
 * asks it for each document's tf-idf vector. The static helpers take their inputs as arguments and
 * share no state.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import lemurproject.indri.DocumentVector;
import lemurproject.indri.QueryEnvironment;

public class PrepareTFIDFVectorsWSDiff {
	
	/**
	 * Replaces each Double by its toString text, so the written object holds only Strings.
	 */
	public static HashMap<String, String> convert(HashMap<String, Double> inp) {
		HashMap<String, String> result = new HashMap<>();
		Set<String> keySet = inp.keySet();
		for (String key : keySet) {
			result.put(key, inp.get(key).toString());
		}
		return result;
	}
	/**
	 * Sums per-document term-frequency changes over every docno listed under each query of oldSet;
	 * newSet must hold the same query and docno keys.
	 */
	public static HashMap<String, Integer> termDiffDict(HashMap<String, HashMap<String, DocumentVector>> oldSet,
	                                             HashMap<String, HashMap<String, DocumentVector>> newSet, IndriWrapper indri
	                                             ) throws Exception {
		HashMap<String, Integer> result = new HashMap<>();
		HashMap<String, Integer> tmp;
		Set<String> queries = oldSet.keySet();
		for (String query : queries) {
			Set<String> docs = oldSet.get(query).keySet();
			for (String doc : docs) {
				DocumentVector oldDoc = oldSet.get(query).get(doc);
				DocumentVector newDoc = newSet.get(query).get(doc);
				tmp = calculateTermDiff(oldDoc, newDoc,indri);
				result = update(result, tmp);
			}
		}
		return result;
	}
	/**
	 * Copies the docnos into an array in list order and returns the matching internal ids from
	 * qe's docno metadata.
	 */
	public static int[] getDocsIds(QueryEnvironment qe, ArrayList<String> docnos)throws Exception{
		String[] docNames = new String[docnos.size()];
		int index = 0;
		for(String docno: docnos){
			docNames[index] = docno;
			index++;
		}
		return qe.documentIDsFromMetadata("docno", docNames);
	}
	/**
	 * Adds up calcDiff for each document of newSet, giving per term the net number of working-set
	 * documents that gained it minus those that lost it. A document listed under two queries
	 * counts twice.
	 */
	public static HashMap<String, Integer> dfDiff(HashMap<String, HashMap<String, DocumentVector>> oldSet,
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
				HashMap<String, Integer> tmp = calcDiff(oldDoc,newDoc);
				result = update(result, tmp);
			}
		}
		
		return result;
	}
	/**
	 * Adds tmp's counts into result in place, treating absent keys as 0, and returns the same map.
	 */
	public static HashMap<String, Integer> update(HashMap<String, Integer> result,HashMap<String, Integer> tmp ) {
		for (String term : tmp.keySet()) {
			result.put(term, tmp.get(term) + result.getOrDefault(term, 0));
		}
		return result;
	}
	/**
	 * Presence change per term: -1 if only doc1 has the stem, +1 if only doc2 has it, nothing if
	 * both do. Stems {x, y} then {y, z} give {x: -1, z: +1}.
	 */
	public static HashMap<String, Integer> calcDiff(DocumentVector doc1, DocumentVector doc2) {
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
	 * Frequency change per term over the union of both documents' terms. Old {x: 3} and new {x: 1,
	 * y: 2} give {x: -2, y: 2}.
	 */
	public static HashMap<String, Integer> calculateTermDiff(DocumentVector oldDoc, DocumentVector newDoc, IndriWrapper indri) throws Exception {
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
	 * Sum over all documents of new minus old positions array length, accumulated in a long; 120
	 * vs 100 and 45 vs 50 give 15.
	 */
	public static long termDiff(HashMap<String, HashMap<String, DocumentVector>> oldSet,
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
	 * Lines are split on single spaces, with field 0 as the query id and field 2 as the docno.
	 * Each docno is resolved through env's docno metadata and the first returned vector is stored;
	 * a repeated pair keeps the last.
	 */
	public static HashMap<String, HashMap<String, DocumentVector>> readWorkingSet
	(String workingSetFile, QueryEnvironment env)
            throws Exception {
		HashMap<String, HashMap<String, DocumentVector>> result = new HashMap<>();
		File file = new File(workingSetFile);
		try (FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr)) {
			String line;
			while ((line = br.readLine()) != null) {
				String query = line.split(" ")[0];
				String docName = line.split(" ")[2];
				if(result.get(query) == null){
					result.put(query, new HashMap<>());
				}
				String[] name = new String[1];
				name[0] = docName;
				result.get(query).put(docName,
						env.documentVectors(env.documentIDsFromMetadata("docno", name))[0]);
			}
		}
		return result;
	}
	public static void main(String args[]) throws Exception {
		String baseIndexPath = args[0];
		String newIndexPath = args[1];
		String workingSetFileName = args[2];
		String outputDir = args[3];
		
		QueryEnvironment qeBase = new QueryEnvironment();
		QueryEnvironment qeNew = new QueryEnvironment();
		qeBase.addIndex(baseIndexPath);
		qeNew.addIndex(newIndexPath);
		
		// Both maps come from the same file, so their query and docno keys match as the diff
		// methods require.
		HashMap<String, HashMap<String, DocumentVector>> workingSetBase = 
			readWorkingSet(workingSetFileName, qeBase);
		HashMap<String, HashMap<String, DocumentVector>> workingSetnew = 
				readWorkingSet(workingSetFileName, qeNew);
		// The wrapper runs on the base index; termDiffDict uses it for term frequencies before the
		// diff statistics are set on it.
		IndriWrapper indri = new IndriWrapper(qeBase);
		HashMap<String, Integer> dfDiffStats = dfDiff(workingSetBase, workingSetnew);
		HashMap<String, Integer> termDiffStats = termDiffDict(workingSetBase, workingSetnew, indri);
		long totalTermDiff = termDiff(workingSetBase, workingSetnew);
		
		indri.setDfDiff(dfDiffStats);
		indri.setTotalTerms(totalTermDiff);
		indri.setTermDiff(termDiffStats);
		
		File outDir = new File(outputDir);
		if(!outDir.exists()){
			outDir.mkdirs();
		}
		// A docno listed under several queries is written again each time to the same file,
		// outputDir/docno.
		Set<String> queries = workingSetnew.keySet();
		for(String query: queries){
			Set<String> docnos = workingSetnew.get(query).keySet();
			for(String docno: docnos){
				DocumentVector docVector = workingSetnew.get(query).get(docno);
				HashMap<String, Double> tfidf = indri.getTFIDFOfDocumet(docVector);
				HashMap<String, String> converted = convert(tfidf);
				FileOutputStream file = new FileOutputStream(outputDir + "/" + docno);
				ObjectOutputStream out = new ObjectOutputStream(file);
				out.writeObject(converted);
				out.close();
				file.close();
			}
		}
		
		
	}
}
