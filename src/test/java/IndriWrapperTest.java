/*
 * Checks IndriWrapper against a two-document index that TestFiles builds in a temporary folder.
 * Each test works its expected value out by hand from the counts listed above setUp, and it checks
 * that the constructor's diffs reach df, ctf and the total term count.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lemurproject.indri.DocumentVector;
import lemurproject.indri.QueryEnvironment;

public class IndriWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	QueryEnvironment env = new QueryEnvironment();
	IndriWrapper indri;
	// d1 = "a b b c": dl 4.
	DocumentVector d1;
	HashMap<String, Integer> tf;
	double ln2 = Math.log(2), ln15 = Math.log(1.5);

	// N = 2 and 6 terms: df a 1, b 2, c 1, d 1; ctf a 1, b 3, c 1, d 1.
	@Before
	public void setUp() throws Exception {
		// Lowercasing merges "A" with "a" and "B" with "b", so d1 is "a b b c" and d2 is "b d".
		env.addIndex(TestFiles.index(new File(tmp.getRoot(), "index"), "A b, B c", "b d"));
		indri = new IndriWrapper(env);
		// The [0] holds because d1 is in the index; an unknown docno would give an empty array
		// here.
		d1 = env.documentVectors(env.documentIDsFromMetadata("docno", new String[] {"d1"}))[0];
		tf = indri.getTFOfDocumet(d1);
	}

	Vector<String> query(String text) {
		return indri.parseText(text);
	}

	@Test
	public void statisticsAreCorrectedByTheDiffs() throws Exception {
		assertEquals(Map.of("a", 1, "b", 2, "c", 1), tf);
		assertEquals(Map.of("a", ln15, "b", 0.0, "c", ln15), indri.getTFIDFOfDocumet(d1));
		// The diffs give c one more document, two more occurrences and two more terms in all, so
		// the total is 6 + 2 = 8.
		indri = new IndriWrapper(env, new HashMap<>(Map.of("c", 1)), new HashMap<>(Map.of("c", 2)), 2L);
		assertEquals(8, indri.getTotalTermCount());
		// df(c) is now 2, and tf counts each occurrence of the text.
		assertEquals(Map.of("c", 0.0, "a", 2 * ln15), indri.getTFIDFOfText(query("C, c; A a!")));
		assertEquals(ln15, indri.docIDF(d1), 1e-12);
		// ctf(c) is now 3 of 8 terms.
		assertEquals(Math.log(0.9 / 4 + 0.1 * 3 / 8), indri.lmirjm(query("c"), tf, 4), 1e-12);
	}

	@Test
	public void rankingFormulas() {
		// idf'(a) = ln(1 + 1.5 / 1.5); x is in no document and adds nothing.
		assertEquals(ln2 * 2.2 / (1 + 1.2 * (0.25 + 0.75 * 4 / 3.0)), indri.bm25(query("a x"), tf, 3, 4), 1e-12);
		// x has ctf 0 and is skipped; P(a) = 1 / 6, P(d) = 1 / 6 with tf 0.
		assertEquals(Math.log((1 + 2000 / 6.0) / 2004) + Math.log((2000 / 6.0) / 2004),
				indri.lmirdir(query("a d x"), tf, 4), 1e-12);
		// b has tf 2 in a document of 4 words and ctf 3 of 6; x has ctf 0 and is skipped.
		assertEquals(Math.log(0.9 * 2 / 4 + 0.1 * 3 / 6), indri.lmirjm(query("b x"), tf, 4), 1e-12);
	}

	@Test
	public void documentFeatures() {
		// "a a x" has two distinct words, and only a is in d1, so the count is 1 and the ratio is
		// 1 / 2.
		assertEquals(1, indri.queryTermNumber(query("a a x"), d1));
		assertEquals(0.5, indri.queryTermsRatio(query("a a x"), d1), 1e-12);
		assertEquals(Map.of("a", 1, "x", 0), indri.getIntersecationMap(query("a x"), tf, 0));
		assertEquals(Map.of("a", 0.25, "b", 0.5, "c", 0.25), indri.convertToNorm(tf, 4));
		assertEquals(1.5 * ln2, indri.docEntropy(tf, 4), 1e-12);
		Vector<String> stopWords = query("a the the");
		assertEquals(0.5, indri.docStopCover(stopWords, tf), 1e-12);
		assertEquals(0.25, indri.docFracStops(stopWords, tf, 4), 1e-12);
	}

	@Test
	public void summaryStatistics() {
		assertEquals(4, indri.getSumTF(tf));
		assertEquals(1, indri.getMinTF(tf));
		assertEquals(2, indri.getMaxTF(tf));
		assertEquals(4 / 3.0, indri.getMeanTF(tf), 1e-12);
		assertEquals(2 / 9.0, indri.getVarTF(tf), 1e-12);
		HashMap<String, Double> values = new HashMap<>(Map.of("a", -1.0, "b", 3.0));
		assertEquals(2.0, indri.getSumDouble(values), 1e-12);
		assertEquals(-1.0, indri.getMinDouble(values), 1e-12);
		assertEquals(3.0, indri.getMaxDouble(values), 1e-12);
		assertEquals(1.0, indri.getMeanDouble(values), 1e-12);
		// -1 and 3 have mean 1, and each lies 2 from it, so the variance is 4.
		assertEquals(4.0, indri.getVarDouble(values), 1e-12);
		// An empty map gives 0.
		assertEquals(0, indri.getMinTF(new HashMap<>()));
		assertEquals(0.0, indri.getVarDouble(new HashMap<>()), 0);
	}
}
