/*
 * Runs LTRFeaturesWriter.main end to end on a base index, a changed index, a working set of three
 * run lines, two queries and a stop list. It then reads back the feature files, named by feature
 * and query id, and checks document lengths, query-word coverage and the five tf summary values.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LTRFeaturesWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Each line is a docno followed by its values.
	HashMap<String, String[]> lines(File out, String name) throws Exception {
		HashMap<String, String[]> result = new HashMap<>();
		for (String line : Files.readAllLines(new File(out, name).toPath())) {
			// The docno is the text before the first space, and the rest is split on spaces; a
			// docno on two lines keeps only the later line.
			result.put(line.split(" ")[0], line.substring(line.indexOf(' ') + 1).split(" "));
		}
		return result;
	}

	@Test
	public void writesThirteenFeatureFilesPerQuery() throws Exception {
		String base = TestFiles.index(tmp.newFolder("base"), "a b", "c d", "e");
		// d1 changes from "a b" to "a b B a c", which has five words after lowercasing, hence
		// docLen 5; d2 shrinks to "c".
		String changed = TestFiles.index(tmp.newFolder("new"), "a b B a c", "c", "e");
		File ws = TestFiles.write(tmp.newFile("ws"), "q1 Q0 d1 1 2.0 run\nq1 Q0 d2 2 1.0 run\nq2 Q0 d3 1 1.0 run\n");
		// Each query line is id:text, so q1 parses to a, b, x.
		File queries = TestFiles.write(tmp.newFile("queries"), "q1:A b x\nq2:e\n");
		File stopWords = TestFiles.write(tmp.newFile("stop"), "a\n");
		File out = new File(tmp.getRoot(), "out");
		LTRFeaturesWriter.main(new String[] {base, changed, ws.getPath(), queries.getPath(),
				stopWords.getPath(), out.getPath()});

		// Thirteen files for each of the two queries.
		assertEquals(26, out.list().length);
		assertEquals("5", lines(out, "docLen_q1").get("d1")[0]);
		assertEquals("1", lines(out, "docLen_q1").get("d2")[0]);
		// d1 holds a and b of {a, b, x}, and d2, which is "c", holds none.
		assertEquals("2", lines(out, "docCoverQueryNum_q1").get("d1")[0]);
		assertEquals("0", lines(out, "docCoverQueryNum_q1").get("d2")[0]);
		assertEquals("1", lines(out, "docCoverQueryNum_q2").get("d3")[0]);
		// d1 holds a 2, b 2 and x 0 of the query: sum, min, max, mean, population variance.
		String[] tf = lines(out, "docTF_q1").get("d1");
		assertEquals(4.0, Double.parseDouble(tf[0]), 0);
		// x is missing from d1, so the minimum is 0, written as an integer.
		assertEquals("0", tf[1]);
		assertEquals("2", tf[2]);
		assertEquals(4 / 3.0, Double.parseDouble(tf[3]), 1e-12);
		// Values 2, 2, 0 have mean 4/3 and squared deviations 4/9, 4/9, 16/9, whose average is
		// 8/9.
		assertEquals(8 / 9.0, Double.parseDouble(tf[4]), 1e-12);
	}
}
