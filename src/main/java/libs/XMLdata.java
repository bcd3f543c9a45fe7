/*
 * Pulls fields from one experiment's text with regular expressions: the constructor fills the
 * fields, getSRR lists run accessions, and write appends name/value rows to a samples table.
 */
package libs;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * one EXPERIMENT_PACKAGE of the project's XML; the pieces are not well-formed XML, so they are read with patterns
 */
public class XMLdata {

	public String	experiment, taxonID, adapter, libraryprep;
	String			strategy, selection, piece;

	public XMLdata(String piece) {
		this.piece = piece;
		// Whitespace after EXPERIMENT keeps EXPERIMENT_PACKAGE and EXPERIMENT_REF from matching;
		// [^>]*? lets other attributes come before accession.
		experiment = find("<EXPERIMENT\\s[^>]*?accession=\"([^\"]+)\"");
		taxonID = find("<SAMPLE_NAME>.*?<TAXON_ID>\\s*(\\d+)");
		strategy = find("<LIBRARY_STRATEGY>([^<]*)<");
		selection = find("<LIBRARY_SELECTION>([^<]*)<");
	}

	String find(String regex) {
		// DOTALL lets .*? cross line breaks; only the first match is used, trimmed, and null means
		// not found.
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(piece);
		return m.find() ? m.group(1).trim() : null;
	}

	public Set<String> getSRR() {
		Set<String> back = new LinkedHashSet<String>();
		// LinkedHashSet keeps runs in document order and drops repeats; RUN_SET is skipped by the
		// same whitespace rule.
		Matcher m = Pattern.compile("<RUN\\s[^>]*?accession=\"([^\"]+)\"").matcher(piece);
		while (m.find())
			back.add(m.group(1));
		return back;
	}

	public boolean isSmallRNA() {
		return "miRNA-Seq".equals(strategy) || "size fractionation".equals(selection);
	}

	/**
	 * appends the sample's lines (experiment, name, value) to the samples table
	 */
	public void write(String file) {
		String[] names = { "taxonID", "runs", "libraryStrategy", "librarySelection", "libraryprep" };
		String[] values = { taxonID, String.join(":", getSRR()), strategy, selection, libraryprep };
		for (int i = 0; i < names.length; i++)
			Write.writeString(file, experiment + "\t" + names[i] + "\t" + values[i], true);
	}

}
