/*
 * Turns sentence pairs from a tab-separated file into tf-idf vectors over an Indri index and
 * stores each one as a serialized map. readSentencesData parses each line into two named sentences
 * and their vectors. main writes every named vector to its own file in the output directory, after
 * convert has turned the values into strings.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

import lemurproject.indri.QueryEnvironment;

public class PrepareTFIDFVectorsSentences {
	/**
	 * Copies the map with each Double replaced by its toString text, so 0.5 becomes "0.5".
	 */
	public static HashMap<String, String> convert(HashMap<String, Double> inp) {
		HashMap<String, String> result = new HashMap<>();
		Set<String> keySet = inp.keySet();
		for (String key : keySet) {
			result.put(key, inp.get(key).toString());
		}
		return result;
	}
	public static HashMap<String,HashMap<String,Double>> readSentencesData(String sentencesFileName, IndriWrapper indri) throws Exception{
		HashMap<String, HashMap<String, Double>> result = new HashMap<>();
		File sentencesFile = new File(sentencesFileName);
		FileReader reader = new FileReader(sentencesFile);
		BufferedReader bf = new BufferedReader(reader);
		String line;
		while ((line = bf.readLine()) != null){
			String pair = line.split("\t")[1];
			String sentenceOut = line.split("\t")[2];
			String sentenceIn = line.split("\t")[3].replace("\n", "");
			// Names come from the pair field: with pair "X$Y_3_5", splitting on '$' and '_' gives
			// inName "Y_5" and outName "X_3". A name seen again replaces the earlier vector.
			String inName = pair.split("\\$")[1].split("_")[0] + "_" + pair.split("_")[2];
			String outName = pair.split("\\$")[0] + "_" + pair.split("_")[1];
			result.put(inName, indri.getTFIDFOfText(indri.parseText(sentenceIn)));
			result.put(outName, indri.getTFIDFOfText(indri.parseText(sentenceOut)));
		}
		bf.close();
		reader.close();
		return result;
	}
	
	public static void main(String args[]) throws Exception {
		String indexPath = args[0];
		String sentencesFile = args[1];
		String outputDir = args[2];
		
		QueryEnvironment qe = new QueryEnvironment();
		qe.addIndex(indexPath);
		
		// Built with empty diff maps and a zero total, so no index-difference statistics are
		// supplied.
		IndriWrapper indri = new IndriWrapper(qe, new HashMap<String, Integer>(),
				new HashMap<String, Integer>(), 0L);
		HashMap<String, HashMap<String, Double>> sentenceVectors = readSentencesData(sentencesFile, indri);
		File outDir = new File(outputDir);
		if(!outDir.exists()){
			outDir.mkdirs();
		}
		Set<String> fnames = sentenceVectors.keySet();
		for (String fname: fnames){
			HashMap<String, Double> tfidf = sentenceVectors.get(fname);
			HashMap<String, String> converted = convert(tfidf);
			// One file per name directly under outputDir, overwriting any existing file of that
			// name.
			FileOutputStream file = new FileOutputStream(outputDir + "/" + fname);
			ObjectOutputStream out = new ObjectOutputStream(file);
			out.writeObject(converted);
			out.close();
			file.close();
		}
		
	}
}
