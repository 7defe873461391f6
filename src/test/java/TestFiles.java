/*
 * Writes test inputs to disk and reads back program output. write creates missing parent folders
 * before writing, and index wraps each text in a TREC <DOC> named d1, d2 and so on in one file.
 * readMap deserializes a Java-serialized HashMap<String, String>.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Small inputs for the tests: TREC-text indexes and the serialized maps the programs write.
 */
public class TestFiles {
	public static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * One TREC-text file in dir; the texts become documents d1, d2, ... in order.
	 */
	public static String index(File dir, String... texts) throws Exception {
		String trec = "";
		for (int i = 0; i < texts.length; i++) {
			trec += "<DOC>\n<DOCNO>d" + (i + 1) + "</DOCNO>\n<TEXT>" + texts[i] + "</TEXT>\n</DOC>\n";
		}
		write(new File(dir, "docs.trec"), trec);
		return dir.getPath();
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, String> readMap(File file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (HashMap<String, String>) in.readObject();
		}
	}
}
