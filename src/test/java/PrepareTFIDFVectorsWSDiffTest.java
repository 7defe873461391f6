/*
 * Checks PrepareTFIDFVectorsWSDiff on a working set where d1 changes between the base and the new
 * index while d2 stays the same. It covers the per-word df diff, the per-word and total term-count
 * diffs, and the tf-idf vectors that main writes with the corrected df.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lemurproject.indri.DocumentVector;
import lemurproject.indri.QueryEnvironment;

public class PrepareTFIDFVectorsWSDiffTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// d1 changes from "a b b" to "b c c c"; d2 stays "a d".
	String baseIndex() throws Exception {
		return TestFiles.index(tmp.newFolder("base"), "a b b", "a d");
	}

	String newIndex() throws Exception {
		return TestFiles.index(tmp.newFolder("new"), "b c c c", "a d");
	}

	String workingSet() throws Exception {
		return TestFiles.write(new File(tmp.getRoot(), "ws"), "q1 Q0 d1 1 2.0 run\nq1 Q0 d2 2 1.0 run\n").getPath();
	}

	@Test
	public void diffsOfTheWorkingSet() throws Exception {
		QueryEnvironment base = new QueryEnvironment();
		base.addIndex(baseIndex());
		QueryEnvironment changed = new QueryEnvironment();
		changed.addIndex(newIndex());
		HashMap<String, HashMap<String, DocumentVector>> oldSet =
				PrepareTFIDFVectorsWSDiff.readWorkingSet(workingSet(), base);
		HashMap<String, HashMap<String, DocumentVector>> newSet =
				PrepareTFIDFVectorsWSDiff.readWorkingSet(workingSet(), changed);

		// d1's words go from {a, b} to {b, c}: a loses a document and c gains one, while b and d
		// keep theirs and get no entry.
		assertEquals(Map.of("a", -1, "c", 1), PrepareTFIDFVectorsWSDiff.dfDiff(oldSet, newSet));
		// a goes 1 to 0, b 2 to 1 and c 0 to 3; d keeps its count of 1 yet still gets an entry of
		// 0.
		assertEquals(Map.of("a", -1, "b", -1, "c", 3, "d", 0),
				PrepareTFIDFVectorsWSDiff.termDiffDict(oldSet, newSet, new IndriWrapper(base)));
		// Working-set length goes from 3 + 2 to 4 + 2.
		assertEquals(1L, PrepareTFIDFVectorsWSDiff.termDiff(oldSet, newSet));
	}

	@Test
	public void writesNewVectorsWithCorrectedDf() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		PrepareTFIDFVectorsWSDiff.main(new String[] {baseIndex(), newIndex(), workingSet(), out.getPath()});

		// N = 2; after the diff, a, b, c and d are each in one document: idf ln(3/2).
		HashMap<String, String> d1 = TestFiles.readMap(new File(out, "d1"));
		// The new d1, "b c c c", has two distinct words.
		assertEquals(2, d1.size());
		// c has tf 3, and its df is 0 in the base plus 1 from the diff, so its idf is ln(3/2).
		assertEquals(3 * Math.log(1.5), Double.parseDouble(d1.get("c")), 1e-12);
		assertEquals(Math.log(1.5), Double.parseDouble(d1.get("b")), 1e-12);
		HashMap<String, String> d2 = TestFiles.readMap(new File(out, "d2"));
		assertEquals(Math.log(1.5), Double.parseDouble(d2.get("a")), 1e-12);
	}
}
