/*
 * Feeds hand-written FASTQ records through Preproc.preprocessing and checks its counters, readMap
 * and reads_orig.fa. setUp puts back every GVars field the preprocessing reads, since they are
 * static and other tests change them.
 */
package libs;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreprocTest {

	static final String		INSERT	= "TAGCTTATCAGACTGATGTTGA", OTHER = "TGAGGTAGTAGGTTGTATAGTT";

	@Rule
	public TemporaryFolder	tmp		= new TemporaryFolder();

	@Before
	public void setUp() {
		GVars.output = tmp.getRoot().getPath();
		GVars.adapter = "TGGAATTCTCGGGTGCCAAGG";
		GVars.adapterTrimmed = GVars.guessAdapter = false;
		GVars.adapterMinLength = 10;
		GVars.adapterMM = GVars.removeBarcode = GVars.remove3pBases = 0;
		GVars.minReadLength = 15;
		GVars.maxReadLength = 100;
		GVars.qualityType = GVars.umi = null;
	}

	/** preprocesses the reads, a sequence and its quality a pair */
	void run(String... reads) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < reads.length; i += 2)
			sb.append("@r" + i + "\n" + reads[i] + "\n+\n" + reads[i + 1] + "\n");
		GVars.input = GVars.output + "/in.fastq";
		Write.writeString(GVars.input, sb.toString().trim(), false);
		Preproc.reset();
		Preproc.preprocessing();
	}

	@Test
	public void adapterTrimming() {
		String q = "I".repeat(50);
		// Read one holds the adapter's first 10 bases exactly, read two has one mismatch in them
		// (G for C), read three has none.
		String[] reads = { INSERT + "TGGAATTCTCAAAAAAAAAAAAAAAAAA", q, OTHER + "TGGAATTGTCGGGTGCCAAGGAACTC", q, OTHER + "ACGTACGTACGTACGTACGTACGTACGT", q };
		run(reads);
		assertEquals(3, Preproc.readsRaw);
		assertEquals(1, Preproc.readsAdapterFound);
		assertEquals("{" + INSERT + "=1}", Preproc.readMap.toString());
		assertEquals(">r0\n" + INSERT + "\n", Read.readFileString(GVars.output + "/reads_orig.fa"));

		// Allowing one mismatch lets read two through as well.
		GVars.adapterMM = 1;
		run(reads);
		assertEquals(2, Preproc.readsAdapterFound);
		assertEquals(2, Preproc.reads);
	}

	@Test
	public void qualityFilterRandomBasesAndUMI() {
		GVars.qualityType = "min";
		GVars.minQ = 20;
		// A 22-base insert plus the 21-base adapter is 43 bases; the second read's last quality
		// '4' is 19, below 20.
		run(INSERT + GVars.adapter, "I".repeat(43), INSERT + GVars.adapter, "I".repeat(42) + "4");
		assertEquals(1, Preproc.reads);

		GVars.qualityType = null;
		GVars.removeBarcode = GVars.remove3pBases = 4;
		// The adapter is found at 30, so the insert is bases 4 to 26.
		run("ACGT" + INSERT + "TTTT" + GVars.adapter, "I".repeat(51));
		assertEquals("{" + INSERT + "=1}", Preproc.readMap.toString());

		GVars.removeBarcode = GVars.remove3pBases = 0;
		GVars.umi = "3pA12";
		String umi = "ACGTACGTACGT", q = "I".repeat(55);
		// The UMI is the 12 bases after the adapter, 43 to 55; the first two reads repeat insert
		// and UMI, so one is dropped, while the third's UMI differs.
		run(INSERT + GVars.adapter + umi, q, INSERT + GVars.adapter + umi, q, INSERT + GVars.adapter + "TTTTACGTACGT", q);
		assertEquals(3, Preproc.readsAdapterFound);
		assertEquals("{" + INSERT + "=2}", Preproc.readMap.toString());
	}

}
