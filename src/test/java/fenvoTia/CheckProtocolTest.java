/*
 * Builds a FASTQ file with three reads per human mature miRNA from stubs/db, each shaped by one
 * test's function. It checks which protocol GetProtocol settles on through GVars and the
 * libraryprep written into data. The helper repeats main's set-up, subset copy with makeSubFastq
 * included, so every test follows the same path. The seeded Random gives the same random bases on
 * every run.
 */
package fenvoTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import libs.GVars;
import libs.IO;
import libs.MicroRNA;
import libs.Write;
import libs.XMLdata;

/**
 * getProtocol on reads made from the known human miRNAs, one protocol a test
 */
public class CheckProtocolTest {

	static final String		ILLUMINA	= "TGGAATTCTCGGGTGCCAAGGAACTCCAGTCACATCACG", PRIMER = "AGATCGGAAGAGCACACGTCTGAACTCCAGTCACATCACG";

	@Rule
	public TemporaryFolder	tmp			= new TemporaryFolder();
	Random					random		= new Random(1);
	/**
	 * An empty piece leaves every field null, so libraryprep shows only what setLibraryProtocol
	 * puts there.
	 */
	XMLdata					data		= new XMLdata("");
	/**
	 * Reads are cut to this many bases after shaping; qiagenWithUMI raises it to 75.
	 */
	int						length		= 50;

	/** writes three reads a mature miRNA, read(miRNA) cut to length, and runs getProtocol on them as main does */
	boolean getProtocol(Function<String, String> read) {
		GVars.output = tmp.getRoot().getPath();
		GVars.dbPath = new File("stubs/db").getAbsolutePath();
		GetProtocol.addAdapters();
		GetProtocol.setParameters();
		// These GVars are static and may still hold an earlier test's values, so they are set
		// again.
		GVars.qualityType = null;
		GVars.minReadLength = 15;
		GVars.maxReadLength = 100;
		MicroRNA miR = new MicroRNA("Hsa", "known");
		StringBuilder sb = new StringBuilder();
		for (String mature : MicroRNA.matureMap.values())
			for (int i = 0; i < 3; i++) {
				String seq = read.apply(mature);
				seq = seq.substring(0, Math.min(seq.length(), length));
				// sb.length() grows with each record, so read names are unique; every base gets
				// quality 'I'.
				sb.append("@r" + sb.length() + "\n" + seq + "\n+\n" + "I".repeat(seq.length()) + "\n");
			}
		String reads = GVars.output + "/reads.fastq";
		Write.writeString(reads, sb.toString().trim(), false);
		GetProtocol.maxReadLengthInput = IO.makeSubFastq(reads, GVars.output + "/tmp.fastq", GetProtocol.subSetSize);
		GVars.input = GVars.output + "/tmp.fastq";
		boolean found = GetProtocol.getProtocol(miR);
		GetProtocol.setLibraryProtocol(data);
		return found;
	}

	String random(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append("ACGT".charAt(random.nextInt(4)));
		return sb.toString();
	}

	/** SOLiD colour space: the primer's last base, then a colour for each pair of bases */
	static String colour(String seq) {
		StringBuilder sb = new StringBuilder("T");
		for (int i = 0; i < seq.length(); i++)
			sb.append("ACGT".indexOf(i == 0 ? 'T' : seq.charAt(i - 1)) ^ "ACGT".indexOf(seq.charAt(i)));
		return sb.toString();
	}

	@Test
	public void alreadyTrimmed() {
		assertTrue(getProtocol(m -> m));
		assertEquals(null, GVars.adapter);
		assertEquals("NA", data.libraryprep);
	}

	@Test
	public void illumina() {
		assertTrue(getProtocol(m -> m + ILLUMINA));
		assertEquals("Illumina", data.libraryprep);
	}

	@Test
	public void neb() {
		assertTrue(getProtocol(m -> m + PRIMER));
		// The adapter settled on is the first 21 bases of PRIMER.
		assertEquals("AGATCGGAAGAGCACACGTCT", GVars.adapter);
		assertEquals("NEB", data.libraryprep);
	}

	@Test
	public void qiagenWithUMI() {
		length = 75;
		assertTrue(getProtocol(m -> m + GetProtocol.qiagenAdapter + random(12) + PRIMER));
		assertEquals("3pA12", GVars.umi);
		assertEquals("UMI", data.libraryprep);
	}

	@Test
	public void randomAdapters() {
		assertTrue(getProtocol(m -> random(4) + m + random(4) + ILLUMINA));
		// Four random bases on each side of the mature give cuts of 4 and 4.
		assertEquals(4, GVars.removeBarcode);
		assertEquals(4, GVars.remove3pBases);
		assertEquals("random adapters: 5p4N - 3p4N", data.libraryprep);
	}

	@Test
	public void solid() {
		assertTrue(getProtocol(m -> colour(m) + GetProtocol.solidAdapter + "0123012301230123"));
		assertTrue(GVars.solid);
		assertEquals("SOLID", data.libraryprep);
		// Second call: colour-space reads with no adapter at all.
		assertTrue(getProtocol(m -> colour(m)));
		assertTrue(GVars.solid);
	}

	@Test
	public void customAdapterGuessed() {
		String custom = "GCATACGTCGGAGTACTAAC";
		assertTrue(getProtocol(m -> m + custom + random(10)));
		// Only a prefix of custom is required, not the whole sequence.
		assertTrue(custom.startsWith(GVars.adapter));
		assertEquals("custom", data.libraryprep);
	}

	@Test
	public void noMiRNAs() {
		// Random 50-base reads hold no mature miRNA, so no protocol is accepted.
		assertFalse(getProtocol(m -> random(50)));
	}

}
