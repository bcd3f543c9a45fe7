/*
 * Runs main end to end on the stub project copied from stubs/sra and checks the files it leaves,
 * then checks parseXML on a hand-written experiment set. The project has three experiments: a
 * processed human small RNA one, one that is not small RNA and one whose taxon is not found.
 */
package fenvoTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import libs.Exec;
import libs.Read;
import libs.Write;
import libs.XMLdata;

public class GetProtocolTest {

	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	@Test
	public void mainProcessesSampleProject() {
		String out = tmp.getRoot().getPath();
		for (File f : new File("stubs/sra").listFiles())
			Exec.cp(f.getPath(), out + "/" + f.getName());
		String[] args = { "input=SRP900001", "output=" + out, "dbPath=" + new File("stubs/db").getAbsolutePath() };
		GetProtocol.main(args);

		assertEquals("done\n", Read.readFileString(out + "/results.txt"));
		String batch = Read.readFileString(out + "/SRP900001_miRBase.batch");
		// The miRBase batch line points at the processed experiment's reads_orig.fa and names the
		// hsa prefix and hg38; miRGeneDB uses the Hsa prefix instead.
		assertTrue(batch.contains(" input=" + out + "/SRX9000011/reads_orig.fa ") && batch.contains(" microRNA=hsa ") && batch.contains(" species=hg38 "));
		assertTrue(Read.readFileString(out + "/SRP900001_miRBase.full").contains(" adapter=TGGAATTCTCGGGTGCCAAGGG "));
		assertTrue(Read.readFileString(out + "/SRP900001_miRGeneDB.batch").contains(" microRNA=Hsa "));
		List<String> project = Read.readFileList(out + "/SRP900001_dbProject.tsv", false);
		// One project line per experiment, three in all.
		assertTrue(project.contains("SRP900001\tSRX9000011\tParameters found") && project.contains("SRP900001\tSRX9000012\tnot small RNA") && project.size() == 3);
		assertTrue(Read.readFileList(out + "/SRP900001_dbSamples.tsv", false).contains("SRX9000011\tlibraryprep\tIllumina"));
		assertEquals("SRX9000012\tnot small RNA\nSRX9000013\tTaxon not found\n", Read.readFileString(out + "/failedExperiments.txt"));
		assertTrue(Read.readFileList(out + "/preprocResults.txt", false).contains("SRX9000011\trawReads_orig\t80"));
		// Both runs read 80 records; the _min run finds the adapter in 72 rather than 76, and
		// every read with the adapter passes the later filters.
		assertEquals("rawReads\t80\nadapterFound\t76\nreads\t76\n", Read.readFileString(out + "/SRX9000011/results.txt"));
		assertEquals("rawReads\t80\nadapterFound\t72\nreads\t72\n", Read.readFileString(out + "/SRX9000011_min/results.txt"));
		// The processed reads include the insert that PreprocTest uses.
		assertTrue(Read.readFileList(out + "/SRX9000011/reads_orig.fa", false).contains("TAGCTTATCAGACTGATGTTGA"));
		assertTrue(new File(out + "/fastqc/SRR9000112.fastqc").exists() && new File(out + "/fastqc/SRR9000112.summary").exists());

		// rerun: the human experiment was processed before, the one that is not small RNA is reanalysed
		new File(out + "/results.txt").delete();
		GetProtocol.main(new String[] { args[0], args[1], args[2], "reanalyse=true" });
		// The batch must match the first run's exactly.
		assertEquals(batch, Read.readFileString(out + "/SRP900001_miRBase.batch"));
		assertTrue(Read.readFileString(out + "/failedExperiments.txt").contains("SRX9000012\tparameters not found"));
	}

	@Test
	public void parseXMLKeepsExperimentsWithRunsAndTaxa() {
		String xml = tmp.getRoot() + "/p.xml";
		// The second package has SAMPLE_NAME without a SAMPLE around it and an alias before
		// accession, so the patterns must depend on neither.
		Write.writeString(xml, "<EXPERIMENT_PACKAGE_SET><EXPERIMENT_PACKAGE><EXPERIMENT accession=\"SRX1\"><LIBRARY_STRATEGY>miRNA-Seq</LIBRARY_STRATEGY>"
				+ "</EXPERIMENT><SAMPLE><SAMPLE_NAME><TAXON_ID>9606</TAXON_ID></SAMPLE_NAME></SAMPLE><RUN_SET><RUN accession=\"SRR2\"><EXPERIMENT_REF accession=\"SRX1\"/></RUN>"
				+ "<RUN accession=\"SRR1\"/></RUN_SET></EXPERIMENT_PACKAGE><EXPERIMENT_PACKAGE><EXPERIMENT alias=\"x\" accession=\"SRX2\"><LIBRARY_STRATEGY>RNA-Seq"
				+ "</LIBRARY_STRATEGY><LIBRARY_SELECTION>cDNA</LIBRARY_SELECTION></EXPERIMENT><SAMPLE_NAME><TAXON_ID>10090</TAXON_ID></SAMPLE_NAME>"
				+ "<RUN_SET><RUN accession=\"SRR3\"/></RUN_SET></EXPERIMENT_PACKAGE></EXPERIMENT_PACKAGE_SET>", false);
		List<XMLdata> list = GetProtocol.parseXML(xml);
		assertEquals(2, list.size());
		assertEquals("SRX1", list.get(0).experiment);
		assertEquals("9606", list.get(0).taxonID);
		// Runs come back in document order, not sorted.
		assertEquals("[SRR2, SRR1]", list.get(0).getSRR().toString());
		assertTrue(list.get(0).isSmallRNA());
		assertEquals("10090", list.get(1).taxonID);
		// RNA-Seq with cDNA selection matches neither small RNA marker.
		assertFalse(list.get(1).isSmallRNA());
	}

}
