/*
 * Checks that PrepareTFIDFVectorsSentences turns one tab-separated line naming two sentences into
 * two serialized tf-idf maps. It also checks that readSentencesData throws on a line with too few
 * fields.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lemurproject.indri.QueryEnvironment;

public class PrepareTFIDFVectorsSentencesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesOneVectorPerSentenceName() throws Exception {
		String index = TestFiles.index(tmp.newFolder("index"), "Cat sat.", "The dog, the cat.");
		// Fields: a number, the name a$b_1_2, then two texts; the files a_1 and b_2 hold the
		// vectors of the third and fourth fields.
		File sentences = TestFiles.write(tmp.newFile("s.tsv"), "0\ta$b_1_2\tCat SAT\tthe bird\n");
		File out = new File(tmp.getRoot(), "out");
		PrepareTFIDFVectorsSentences.main(new String[] {index, sentences.getPath(), out.getPath()});

		assertEquals(2, out.list().length);
		// N = 2: cat is in both documents, sat and the in one, bird in none.
		HashMap<String, String> outVector = TestFiles.readMap(new File(out, "a_1"));
		assertEquals(0.0, Double.parseDouble(outVector.get("cat")), 1e-12);
		assertEquals(Math.log(1.5), Double.parseDouble(outVector.get("sat")), 1e-12);
		HashMap<String, String> inVector = TestFiles.readMap(new File(out, "b_2"));
		assertEquals(Math.log(1.5), Double.parseDouble(inVector.get("the")), 1e-12);
		// bird is in no document, so its idf is ln((2 + 1) / (0 + 1)) = ln 3.
		assertEquals(Math.log(3), Double.parseDouble(inVector.get("bird")), 1e-12);
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void lineWithFewerThanFourFieldsThrows() throws Exception {
		QueryEnvironment qe = new QueryEnvironment();
		qe.addIndex(TestFiles.index(tmp.newFolder("index"), "cat"));
		// Only three fields, so reading the fourth throws.
		File sentences = TestFiles.write(tmp.newFile("s.tsv"), "0\ta$b_1_2\tonly out\n");
		PrepareTFIDFVectorsSentences.readSentencesData(sentences.getPath(), new IndriWrapper(qe));
	}
}
