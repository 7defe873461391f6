/*
 * Stand-in for Indri's Java API (lemurproject.indri), which no registry here serves. Only the
 * members this project reads: a document's distinct words and its word positions.
 */
package lemurproject.indri;

public class DocumentVector {
	// The document's distinct words, in order of first appearance.
	public String[] stems;
	// One entry per word occurrence: the index of that word in stems.
	public int[] positions;
}
