/*
 * Processes one sequencing-archive project per run. It fetches the project's experiment XML, then
 * for each small-RNA experiment it downloads the runs and samples reads. CheckProtocol detects the
 * adapter, UMI or random-base settings, and the results become batch launch lines, preprocessing
 * counts, FASTQC summaries and sample rows. All state is held in static fields here and in GVars,
 * Vars and Preproc, so call order matters: prepareFiles loads earlier outputs and then deletes
 * them, setParameters resets each experiment, and getProtocol leaves GVars.adapter, umi and solid
 * set for the launch-string builders. Experiments already complete are found by checkProc and
 * their saved lines are written again rather than recomputed.
 */
package fenvoTia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import libs.Exec;
import libs.GVars;
import libs.IO;
import libs.MicroRNA;
import libs.Preproc;
import libs.Read;
import libs.Write;
import libs.XMLdata;

import sRNAbench.Results;
import sRNAbench.Vars;

public class GetProtocol {

	/**
	 * Candidate 3' adapters, filled by addAdapters at the start of main; getProtocol tries them in
	 * list order and stops at the first one that passes checkStrict.
	 */
	public static List<String>	adapters;
	public static String		qiagenAdapter		= "AACTGTAGGCACCATCAAT";
	/**
	 * Tried only when no listed adapter trimmed more than 80% of reads; setLibraryProtocol matches
	 * its first eight characters to label the library.
	 */
	public static String		solidAdapter		= "330201030313112312";

	/**
	 * XXX is replaced by GVars.input, the project accession, and the reply is saved as
	 * <accession>.xml in the output directory, which is reused when it already exists.
	 */
	static String				url					= "'http://trace.ncbi.nlm.nih.gov/Traces/sra/sra.cgi?save=efetch&db=sra&rettype=abstract&term=XXX'";
	/**
	 * Common prefix of every batch line written by the three launch-string builders.
	 */
	static String				launch				= "java -Xmx20000m -jar /opt/sRNAtoolboxDB/exec/sRNAbench.jar ";

	public static double		min21_22_peak		= 5;
	/**
	 * Percentage of adapter-trimmed reads needed to accept the qiagenAdapter test, which also
	 * needs maxReadLengthInput of at least 60.
	 */
	public static double		minAdapterTrimmedPerc	= 20;

	public static String		outBatchMiRBase;								//output file where final miRBase config files are saved
	public static String		outBatchMirGeneDB;								//output file where final MirGeneDB config files are saved

	public static String		dbSamples;									//output file where sampleInfo is saved for submission to the database
	public static String		dbProject;										//output file where project data is saved for submission to the database

	public static String		projectID;										//projectID

	public static String		failedExp;										//file where failed experiments will be saved

	public static String		preprocFile;									//file where results of preprocessing stat is saved
	public static String		fastqcDir;										//Directory where results from FASTQC are saved
	/**
	 * Longest read that IO.makeSubFastq reported for the sampled subset of the current experiment.
	 */
	public static int			maxReadLengthInput;

	/**
	 * Batch lines from the previous run, keyed by experiment ID through hashBatchFile, read before
	 * prepareFiles deletes the files.
	 */
	public static Map<String, String>		miRBasemap;
	public static Map<String, String>		miRGeneDBmap;
	/**
	 * Previous sample rows and preprocessing rows, keyed on their first tab-separated column;
	 * processAlreadyProcessed copies them into the new files.
	 */
	public static Map<String, List<String>>	sampleInfo;
	public static Map<String, List<String>>	preprocResults;
	/**
	 * One tab-separated line per experiment (project, experiment, status); as a set, identical
	 * lines collapse and no order is kept when writeProject writes them.
	 */
	public static Set<String>				experiments	= new HashSet<>();

	/**
	 * Set true by setParameters for any experiment that passes the small-RNA filter; if none does,
	 * main appends an "rm -r" line for the output directory to results.txt.
	 */
	public static boolean					isSmall = false;
	/**
	 * Directory where main deletes each run's leftover download files after the download.
	 */
	public static String					fastqDumpTmp = "/shared/home/user/ncbi/public/sra";
	
	/**
	 * Number of reads copied into tmp.fastq for protocol detection; the full files are used only
	 * for the later preprocessing passes.
	 */
	public static int						subSetSize = 500000;
  
	public static void main(String args[]) {

		Vars.getParameters(args);
		addAdapters();

		// results.txt in the output directory is written only at the very end of main, so its
		// presence marks a finished project.
		if (new File(GVars.output + File.separator + "results.txt").exists()) {
			System.out.println(GVars.output + " seems to be already processed. if you want to rerun, remove 'results.txt' file!!!");
			System.exit(1);
		}
		GVars.mature = "miRGeneDB_mature.fa";
		GVars.hairpin = "miRGeneDB_pre.fa";
		MicroRNA miR = null;
		// Must run before GVars.input is replaced below, because it builds every output name and
		// projectID from the project accession.
		prepareFiles();

		String speciesFile = GVars.dbPath + File.separator + "species.txt";
		// Looked up by taxon ID below; the comma-split value gives the miRNA prefix in field 2,
		// the annotation key in field 3 and the genome species in field 4.
		Map<String, String> specMap = Read.readFileMap(speciesFile, 6, false, ",");

		String downFile = GVars.output + File.separator + GVars.input + ".xml";
		if (!(new File(downFile).exists())) {
			Exec.wget(url.replaceAll("XXX", GVars.input), " -O " + downFile + " ", GVars.output);
		}
		System.out.println("downloaded " + downFile);

		List<XMLdata> datalist = parseXML(downFile);
		for (XMLdata data : datalist) {
			// Experiments not flagged as small RNA are recorded as failed and skipped, unless
			// reanalysis is requested.
			if (!data.isSmallRNA() && !Vars.reanalyse) {
				Write.writeString(failedExp, data.experiment + "\tnot small RNA", true);
				experiments.add(projectID + "\t" + data.experiment + "\tnot small RNA");
				continue;
			}

			boolean hasMiRGeneDB = true;
			// Resets the per-experiment flags left by the previous experiment before checkProc and
			// getProtocol read them.
			setParameters();
			if (processAlreadyProcessed(data))
				continue; //skip experiments that were processed before
			
			//download experiment

			String inputFiles = download(data);
			// A null or empty result means at least one run could not be fetched; the download is
			// retried once before the experiment is skipped.
			if (inputFiles == null || inputFiles.length() < 1) {
				System.out.println(data.experiment + " --------- Problems with downloading");
				inputFiles = download(data);
				if(inputFiles == null || inputFiles.length() < 1) {
					System.out.println(data.experiment + " --------- Problems with downloading");
					continue;
				}
			}
			for(String fi: inputFiles.split(":")) {
				// The name is the file name up to its first dot, e.g. "dir/run1.fastq.gz" gives
				// "run1", so every "run1*" file in fastqDumpTmp is removed.
				String name = new File(fi).getName().split("\\.")[0];
				String todel = fastqDumpTmp+"/" + name;
				Exec.cmd_silent("rm  " + todel + "*");
			}
			
			System.out.println("---------- downloaded ------: " + inputFiles);
			String tmp = GVars.output + File.separator + "tmp.fastq";
			// Detection works on a subset of subSetSize reads in tmp.fastq; GVars.input points
			// there until parameters are found and is then set back to the full files.
			new File(tmp).delete();
			maxReadLengthInput = IO.makeSubFastq(inputFiles, tmp, subSetSize);
			GVars.input = tmp;

			//get species
			if (specMap.containsKey(data.taxonID)) {
				String[] f = specMap.get(data.taxonID).split(",");
				GVars.microRNA = f[2];
				GVars.species = f[4];
				String miRNAs = f[2];

				if (GVars.mature.contains("GeneDB")) {
					// MirGeneDB names start with a capital letter, e.g. "hsa" becomes "Hsa". If
					// that set has no miRNAs, the code falls back to mature.fa and hairpin.fa and
					// no MirGeneDB batch line is written.
					miRNAs = GVars.microRNA.substring(0, 1).toUpperCase() + GVars.microRNA.substring(1, GVars.microRNA.length());
					miR = new MicroRNA(miRNAs, "known");
					if (!miR.hasMiRNAs()) {
						GVars.mature = "mature.fa";
						GVars.hairpin = "hairpin.fa";
						miR = new MicroRNA(f[2], "known");
						hasMiRGeneDB = false;
					}
				}else
					miR = new MicroRNA(miRNAs, "known");

				IO.writeToCommandLineL1("GO FOR DATAFILES: " + GVars.origInput);
				
				boolean check = getProtocol(miR);

				if (check) {
					GVars.recursiveAdapterTrimming = false;
					// Recursive adapter trimming is enabled only for short reads (longest under
					// 40) with a known adapter.
					if (Preproc.readsMaxLengthInput < 40 && GVars.adapter != null)
						GVars.recursiveAdapterTrimming = true;

					data.adapter = "NA";
					if (GVars.adapter != null)
						data.adapter = GVars.adapter;
					
					GVars.input = inputFiles;
					
					//get annotation file
					readAnnotations(GVars.dbPath + File.separator + "annotation.txt", f[3]);
					// Uses the full FASTQ list with the detected adapter options; it is written to
					// a file named like the miRBase batch but ending in ".full", e.g.
					// "P_miRBase.batch" becomes "P_miRBase.full".
					String batchStringOld = makeLaunchString(data.experiment, false);
					
					//make batch file for genome mapping
					
					String batchString = makeLaunchStringReadsOrig(data.experiment);
					Write.writeString(outBatchMiRBase, batchString, true);

					Write.writeString(outBatchMiRBase.substring(0, outBatchMiRBase.lastIndexOf("."))+".full", batchStringOld, true);

					//batch file for MirGeneDB

					if (hasMiRGeneDB) {
						String batchStringMiRgeneDB = makeLaunchStringMirGeneDB(data.experiment, GVars.microRNA.substring(0, 1).toUpperCase() + GVars.microRNA.substring(1, GVars.microRNA.length()));
						Write.writeString(outBatchMirGeneDB, batchStringMiRgeneDB, true);

					}

					
					String outOrig = GVars.output;
					
					//run with other parameters
					GVars.adapterMM = 1;
					GVars.guessAdapter = false;
					GVars.solid = false;
					Preproc.reset();
					
					GVars.output = outOrig + File.separator + data.experiment + "_min";
					GVars.stat = GVars.output + File.separator + "stat";
					new File(GVars.output).mkdir();
					new File(GVars.stat).mkdir();

					GVars.qualityType = "min";
					GVars.minQ = 20;
					Preproc.preprocessing();
					Results.setPreproc();
					Results.writePreprocResults(GVars.output + File.separator + "results.txt");
					// Only reads.fa is deleted; reads_orig.fa and results.txt must stay because
					// checkProc looks for them on a rerun.
					new File(GVars.output + File.separator + "reads.fa").delete();
					
					//return to old parameters
					Preproc.reset();
					GVars.input = inputFiles;
					GVars.output = outOrig + File.separator + data.experiment;
					GVars.stat = GVars.output + File.separator + "stat";
					new File(GVars.output).mkdir();
					new File(GVars.stat).mkdir();

					GVars.qualityType = null;
					GVars.minReadLength = 0;
					GVars.maxReadLength = 400;
					GVars.minQ = 30;
					Preproc.preprocessing();
					Results.setPreproc();
					Results.writePreprocResults(GVars.output + File.separator + "results.txt");
					new File(GVars.output + File.separator + "reads.fa").delete();

					Write.writeString(preprocFile, data.experiment + "\trawReads_orig\t" + Preproc.readsRaw, true);
					Write.writeString(preprocFile, data.experiment + "\tadapterTrimmed_orig\t" + Preproc.readsAdapterFound, true);
					// E.g. 800 adapter reads out of 1000 raw gives 80.0; with zero raw reads the
					// double division yields NaN or Infinity.
					double perc = 100.0 * Preproc.readsAdapterFound / Preproc.readsRaw;
					Write.writeString(preprocFile, data.experiment + "\tadapterTrimmedPerc_orig\t" + perc, true);

					GVars.output = outOrig;
					GVars.stat = GVars.output + "/stat";
	
					
					// Sets data.libraryprep from the detected settings before data.write records
					// the sample.
					setLibraryProtocol(data);
					
					launchFASTQC(inputFiles);

					data.write(dbSamples);
					Write.writeString(dbSamples, data.experiment + "\tremoveBarcode\t" + GVars.removeBarcode, true);
					Write.writeString(dbSamples, data.experiment + "\tremove3pBases\t" + GVars.remove3pBases, true);
					if (GVars.umi != null)
						Write.writeString(dbSamples, data.experiment + "\tumi\t" + GVars.umi, true);
					if (GVars.adapter != null)
						Write.writeString(dbSamples, data.experiment + "\tadapter\t" + GVars.adapter, true);
					else
						Write.writeString(dbSamples, data.experiment + "\tadapter\t" + "NA", true);
					if (GVars.solid)
						Write.writeString(dbSamples, data.experiment + "\tsolid\t" + "true", true);

					experiments.add(projectID + "\t" + data.experiment + "\tParameters found");
				} else {
					//failed
					IO.log(GVars.logFile, 4, data.experiment + " failed!", true);
					Write.writeString(failedExp, data.experiment + "\tparameters not found", true);
					experiments.add(projectID + "\t" + data.experiment + "\tparameters not found");
				}

			} else {
				Write.writeString(failedExp, data.experiment + "\tTaxon not found", true);
				experiments.add(projectID + "\t" + data.experiment + "\tTaxon not found" + data.taxonID);
				IO.log(GVars.logFile, 4, data.taxonID + " was not found in " + data.experiment, true);
			}
		}

		writeProject(experiments, dbProject);

		if(isSmall == false) {
			Write.writeString(GVars.output+"/results.txt", "rm -r " + GVars.output, true);
		}
		// Completion marker checked at the start of main.
		Write.writeString(GVars.output+"/results.txt", "done", true);


	}
	
	/**
	 * Paths are colon-separated, the same format as download returns.
	 */
	public static void removeFastq(String files) {
		
		for(String file: files.split(":")) {
			new File(file).delete();
			System.out.println("removing: " + file);
		}
	}



	/**
	 * The FASTQC base name is the path with everything from the first dot of its last component
	 * removed, e.g. "a.b/run1.fastq.gz" gives "a.b/run1". An existing extracted folder is reused,
	 * and an existing summary in fastqcDir skips the run. fastqc_data.txt is copied as both
	 * .fastqc and .summary, then the HTML, zip and folder are removed.
	 */
	public static boolean launchFASTQC(String files) {

		for (String file : files.split(":")) {
			String launch = "fastqc --extract " + file;

			String infile = file.trim().replaceFirst("\\.[^/]*$", "") + "_fastqc";
			String srr = new File(file).getName().split("\\.")[0];
			String fastqcFile = fastqcDir + File.separator + srr + ".fastqc";
			if (new File(infile).exists()) {
				IO.writeToCommandLineL2(infile + " exists!");
			} else {
				if (new File(fastqcFile).exists()) {
					continue;
				}
				IO.writeToCommandLineL1("Launch FASTQC");
				Exec.cmd_silent(launch);
			}
			infile = file.trim().replaceFirst("\\.[^/]*$", "") + "_fastqc.html";
			new File(infile).delete();

			Exec.cp(file.trim().replaceFirst("\\.[^/]*$", "") + "_fastqc/fastqc_data.txt", fastqcFile);
			Exec.cp(file.trim().replaceFirst("\\.[^/]*$", "") + "_fastqc/fastqc_data.txt", fastqcDir + File.separator + srr + ".summary");

			infile = file.trim().replaceFirst("\\.[^/]*$", "") + "_fastqc.zip";
			new File(infile).delete();

			Exec.removeDir(file.trim().replaceFirst("\\.[^/]*$", "") + "_fastqc");

		}
		return true;

	}

	/**
	 * Overwrites the file, one set entry per line; an IOException is only printed.
	 */
	public static void writeProject(Set<String> experiments, String file) {

		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(file));

			for (String exp : experiments)
				writer.write(exp + "\n");

			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Labels are chosen in priority order: no adapter gives NA, then a UMI, then random bases,
	 * e.g. removeBarcode 4 and remove3pBases 4 give "random adapters: 5p4N - 3p4N". After that
	 * known adapter prefixes are checked, and anything else is "custom" with a false return.
	 */
	public static boolean setLibraryProtocol(XMLdata data) {

		if (GVars.adapter == null) {
			data.libraryprep = "NA";
			return true;
		}

		if (GVars.umi != null) {
			data.libraryprep = "UMI";
			return true;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("random adapters: 5p" + GVars.removeBarcode + "N - 3p" + GVars.remove3pBases + "N");

		if (GVars.removeBarcode > 0 || GVars.remove3pBases > 0) {
			data.libraryprep = sb.toString();
			return true;
		} else {

			if (GVars.adapter.startsWith("TGGAATTCTC") || GVars.adapter.startsWith("TCGTATGCCG")) {
				data.libraryprep = "Illumina";
				return true;
			} else if (GVars.adapter.startsWith("AGATCGGAAG")) {
				data.libraryprep = "NEB";
				return true;
			} else if (GVars.adapter.startsWith("AAAAAAAAA")) {
				data.libraryprep = "SMARTer";
				return true;
			} else if (GVars.adapter.startsWith("33020103")) {
				data.libraryprep = "SOLID";
				return true;
			} else {
				data.libraryprep = "custom";
				return false;
			}

		}

	}

	/**
	 * E.g. output "/data/P" gives input "/data_results/P/<exp>/genome.parsed.zip". This is a file
	 * inside the output folder of the matching reads_orig batch line, so that line must run first.
	 */
	public static String makeLaunchStringMirGeneDB(String experiment, String miRNA) {

		StringBuilder sb = new StringBuilder();

		File f = new File(GVars.output);
		String inFile = f.getParent() + "_results" + File.separator + f.getName() + File.separator + experiment + File.separator + "genome.parsed.zip";

		String out = f.getParent() + "_results" + File.separator + f.getName() + File.separator + experiment + "_MirGeneDB";

		sb.append(launch + " input=" + inFile + " output=" + out + " " + "microRNA=" + miRNA + " mature=miRGeneDB_mature.fa hairpin=miRGeneDB_pre.fa  dbPath=" + GVars.dbPath + " species="
				+ GVars.species + " ");

		sb.append(" plotMiR=false isoMiR=true ");

		return sb.toString();
	}

	/**
	 * In miRNAqcMode the launch prefix is left out and output is GVars.output itself; otherwise
	 * output goes under "<parent>_results/<name>/<experiment>". Options are appended only when
	 * set.
	 */
	public static String makeLaunchString(String experiment, boolean miRNAqcMode) {

		StringBuilder sb = new StringBuilder();

		File f = new File(GVars.output);
		if (miRNAqcMode) {
			sb.append(" input=" + GVars.input + " output=" + GVars.output + " dbPath=" + GVars.dbPath + " ");
		} else {
			sb.append(launch + " input=" + GVars.input + " output=" + f.getParent() + "_results" + File.separator + f.getName() + File.separator + experiment + " dbPath=" + GVars.dbPath
					+ " ");
		}

		if (GVars.microRNA != null)
			sb.append(" microRNA=" + GVars.microRNA);

		sb.append(" plotMiR=false ");

		if (GVars.species != null) {
			if (GVars.solid)
				sb.append(" solid=true species=" + GVars.species);
			else
				sb.append(" species=" + GVars.species);
		}

		if (GVars.adapter != null)
			sb.append(" adapter=" + GVars.adapter);

		if (GVars.umi != null)
			sb.append(" umi=" + GVars.umi);

		if (GVars.removeBarcode > 0)
			sb.append(" removeBarcode=" + GVars.removeBarcode);

		if (GVars.remove3pBases > 0)
			sb.append(" remove3pBases=" + GVars.remove3pBases);

		if (Vars.libs_2 != null)
			for (String lib : Vars.libs_2)
				sb.append(" libs=" + lib);

		if (GVars.kingdom != null)
			sb.append(" kingdom=" + GVars.kingdom);

		if (Vars.tRNA != null)
			for (String tlib : Vars.tRNA)
				sb.append(" tRNA=" + tlib + ".fa");
		sb.append(" isoMiR=true ");
		sb.append(" maxReadLength=40 ");

		if (GVars.recursiveAdapterTrimming)
			sb.append(" recursiveAdapterTrimming=true ");
		
		// Both strings hold twelve |-separated groups that pair up by position; the single quotes
		// keep the | and ; characters inside one argument.
		sb.append(" 'libsStringTypes=mature#sense;hairpin#sense|yRNA#sense;Y_RNA#sense;small_cytoplasmic_RNA#sense|rRNA#sense;ribosomal_RNA#sense|small_nucleolar_RNA#sense;snoRNA#sense|snoRNA#sense;small_nuclear_RNA#sense|piRNA#sense;piRNA_hsa#sense|hg38_prim_genomic_tRNA#sense;tRNA#sense;hg19-tRNAs#sense|protein_coding#sense;mRNA#sense|protein_coding#antisense;mRNA#antisense|vRNA#sense;vaultRNA#sense;vault_RNA#sense|antisense#sense|lincRNA#sense' 'libsStringNames=microRNA|Y_RNA|rRNA|snRNA|snoRNA|piRNA|tRNA|mRNA_sense|mRNA_antisense|vaultRNA|antisense_lncRNA|lincRNA'");


		return sb.toString();
	}
	
	/**
	 * Same output folder and library options as makeLaunchString, but it reads
	 * <output>/<experiment>/reads_orig.fa.
	 */
	public static String makeLaunchStringReadsOrig(String experiment) {

		StringBuilder sb = new StringBuilder();
		
		String in = GVars.output + File.separator + experiment + File.separator + "reads_orig.fa";
		File f = new File(GVars.output);
		sb.append(launch + " input=" + in + " output=" + f.getParent() + "_results" + File.separator + f.getName() + File.separator + experiment + " dbPath=" + GVars.dbPath
				+ " ");

		if (GVars.microRNA != null)
			sb.append(" microRNA=" + GVars.microRNA);

		sb.append(" plotMiR=false ");

		if (GVars.species != null) {
			if (GVars.solid)
				sb.append(" solid=true species=" + GVars.species);
			else
				sb.append(" species=" + GVars.species);
		}

		if (Vars.libs_2 != null)
			for (String lib : Vars.libs_2)
				sb.append(" libs=" + lib);

		if (GVars.kingdom != null)
			sb.append(" kingdom=" + GVars.kingdom);

		if (Vars.tRNA != null)
			for (String tlib : Vars.tRNA)
				sb.append(" tRNA=" + tlib + ".fa");
		sb.append(" isoMiR=true ");
		sb.append(" maxReadLength=40 ");
		sb.append(" 'libsStringTypes=mature#sense;hairpin#sense|yRNA#sense;Y_RNA#sense;small_cytoplasmic_RNA#sense|rRNA#sense;ribosomal_RNA#sense|small_nucleolar_RNA#sense;snoRNA#sense|snoRNA#sense;small_nuclear_RNA#sense|piRNA#sense;piRNA_hsa#sense|hg38_prim_genomic_tRNA#sense;tRNA#sense;hg19-tRNAs#sense|protein_coding#sense;mRNA#sense|protein_coding#antisense;mRNA#antisense|vRNA#sense;vaultRNA#sense;vault_RNA#sense|antisense#sense|lincRNA#sense' 'libsStringNames=microRNA|Y_RNA|rRNA|snRNA|snoRNA|piRNA|tRNA|mRNA_sense|mRNA_antisense|vaultRNA|antisense_lncRNA|lincRNA'");

		return sb.toString();
	}

	/**
	 * Only the first record decides. Position 1 of its sequence line must be a digit for true,
	 * e.g. "T0123" is true and "TACG" is false; a sequence shorter than two characters gives
	 * false. An empty file or a read error falls through to true.
	 */
	public static boolean isColor(String file) {

		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String seq = reader.readLine();
				if (seq == null || seq.length() <= 1) {
					reader.close();
					return false;
				}

				for (int i = 1; i < seq.length(); i++) { //positon 0 can be [ATCG]. If no color space -> at least positon 1 also [ATCG]
					if (Character.isDigit(seq.charAt(i))) {
						reader.close();
						return true;

					} else {
						reader.close();
						return false;
					}
				}

				reader.readLine();
				reader.readLine();
			}

			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	public static boolean getProtocol(MicroRNA miR) {

		// Clears Preproc counters and any UMI from the last experiment; each stage below resets
		// again so results from one CheckProtocol do not leak into the next.
		Preproc.reset();
		GVars.umi = null;
		boolean adapterDetected = false;
		List<CheckProtocol> list = new ArrayList<CheckProtocol>();

		IO.writeToCommandLineL2("GO for " + GVars.input);
		String input = GVars.input;
		if (GVars.input == null)
			return false;

		boolean checkColor = isColor(GVars.input);	//check for color space files

		CheckProtocol cp = new CheckProtocol(input, null, true, false, miR);
		// Colour-space reads with a numberLength of at least 4 from the adapter-free test are
		// accepted at once, with the colour flags set for mapping.
		if (cp.numberLength >= 4 && checkColor) {
			IO.writeToCommandLineL1("Reads ARE SOLID and already adapter trimmed");
			GVars.colorFlag = "-c";
			GVars.colorIndex = "_C";
			GVars.solid = true;

			// when input is SOLID and already adapter trimmed return true for genome mapping
			return true;

		} else {

			if (cp.isAlreadyAdapterTrimmed()) {
				IO.writeToCommandLineL1("Reads already adapter trimmed");
				return true;
			}
			// The adapter-free test always becomes the first candidate, which keeps
			// getBestAdapter's list non-empty.
			list.add(cp);
			Preproc.reset();
		}

		IO.writeToCommandLineL2("GO for " + GVars.input);
		GVars.adapterTrimmed = false;
		for (String adapter : adapters) {
			cp = new CheckProtocol(input, adapter, false, false, miR);
			if (cp.checkStrict()) {
				IO.writeToCommandLineL1("detected adapter: " + cp.adapter + " - " + GVars.adapter + " without random adapters!" + " miRNAs:" + cp.exactMiR);
				return true;
			}
			list.add(cp);
			Preproc.reset();

			// Any listed adapter trimming over 80% of reads rules out the solidAdapter and
			// guessed-adapter stages below.
			if (cp.percentAdapterTrimmed > 80) {
				adapterDetected = true;
			}
		}
		//qiagen specific hack
		cp = new CheckProtocol(input, qiagenAdapter, false, false, miR);
		GVars.adapterMinLength = qiagenAdapter.length();
		// Accepts a UMI layout only for long reads; GVars.adapterMinLength stays at the adapter's
		// length on this return and is otherwise put back to 10.
		if (cp.percentAdapterTrimmed >= minAdapterTrimmedPerc && maxReadLengthInput >= 60) {
			GVars.umi = "3pA12";
			System.out.println("qiagen with umis detected!" +" "+  GVars.adapter + " " + cp.adapter + " miRNAs:" + cp.exactMiR);
			return true;
		}
		Preproc.reset();
		GVars.adapterMinLength = 10;
		//hack for solid ends
		if (adapterDetected == false) {
			GVars.adapter = solidAdapter;
			GVars.colorFlag = "-c";
			GVars.colorIndex = "_C";
			GVars.solid = true;
			cp = new CheckProtocol(input, solidAdapter, false, false, miR);
			// At least 10% trimmed accepts the colour-space adapter. Between 0 and 10% ends
			// detection with false, leaving the flags set; exactly 0 clears them and continues.
			if (cp.percentAdapterTrimmed >= 10) {
				IO.writeToCommandLineL1("Detected SOLID adapter");
				return true;
			}else if(cp.percentAdapterTrimmed > 0){
				return false;
			}
			GVars.colorFlag = "";
			GVars.colorIndex = "";
			GVars.solid = false;
			Preproc.reset();
		}

		if (adapterDetected == false) {

			cp = new CheckProtocol(input, null, false, true, miR);

			if (cp.checkStrict()) {
				System.out.println("Found adapter by guess adapter: " + GVars.adapter + " " + cp.adapter + " miRNAs:" + cp.exactMiR);
				return true;
			}

			// A guessed adapter containing "XX" is not kept as a candidate.
			if (cp.adapter == null || !cp.adapter.contains("XX"))
				list.add(cp);
			Preproc.reset();
		}

		CheckProtocol bestT = getBestAdapter(list);

		// Retest to initilize all variabels

		CheckProtocol best = new CheckProtocol(input, bestT.adapter, false, false, miR);
		// E.g. 2000 mature entries give a limit of 40, so more than 40 exact miRNAs are needed;
		// with under 50 entries the limit is 0.
		int limit = (int) (0.02 * miR.matureMap.size()); //limit of miRNAs that needs to be found in total

		System.out.println("limit: " + limit + " - exact miRNAs: " + best.exactMiR);
		if (best.exactMiR > limit) {
			GVars.adapter = best.adapter;
			IO.writeToCommandLineL2("Best adapter had: " + best.percentAdapterTrimmed + " adapter trimmed reads and " + best.exactMiR + " exact miRNAs");
			return true;
		} else {
			IO.writeToCommandLineL1("Check random adapters for: " + best.adapter + " GVARS " + GVars.adapter);
			// With no reads left after preprocessing the search stops here, without the resets at
			// the end.
			if (Preproc.reads < 1)
				return false;
			best.randomAdapters(miR, input);

			System.out.println("limit: " + limit + " - exact miRNAs: " + best.exactMiR);
			best.checkIso();
			if (best.exactMiR > limit) {
				System.out.println("after random adapter detection, found: " + best.exactMiR + " exact miRNAs");
				return true;
			}
		}

		IO.warning("Detetion of random adapters failed!!!!");
		// The failure path clears MicroRNA state and Vars.readAnnotation so the next experiment
		// starts empty.
		MicroRNA.reset();
		Vars.readAnnotation = new Hashtable<String, String>();
		return false;

	}

	/**
	 * The first pass moves to a candidate with more exact miRNAs (above 1) only while the current
	 * best has at least one. E.g. [0, 30, 50] never moves, while [5, 30, 50] ends at 50. Without a
	 * move, the highest percentAdapterTrimmed wins, earliest on ties; an empty list throws.
	 */
	public static CheckProtocol getBestAdapter(List<CheckProtocol> list) {
		CheckProtocol best = list.get(0);

		boolean detected = false;
		for (int i = 1; i < list.size(); i++)
			if (list.get(i).exactMiR > best.exactMiR && list.get(i).exactMiR > 1 && best.exactMiR > 0) {
				best = list.get(i);
				detected = true;
			}

		if (detected)
			return best;
		best = list.get(0);
		for (int i = 1; i < list.size(); i++)
			if (list.get(i).percentAdapterTrimmed > best.percentAdapterTrimmed)
				best = list.get(i);
		return best;

	}

	/**
	 * Tries in order: an existing file path, then outdir/<id>.fastq.gz, then each dump tool. A
	 * first-mate file is renamed to the single-end name, and fasterq-dump output is returned as
	 * <id>.fastq or as the gzipped first mate with the second deleted. Null means every attempt
	 * failed.
	 */
	public static String getInputFileName(String id, String outdir) {
		File file = new File(id);
		if (file.exists() && file.isFile()) {
			return id;
		} else {
			String name = outdir + "/" + id + ".fastq.gz";

			if (new File(name).exists()) {
				IO.writeToCommandLineL2(name + " exists!");
				return name;
			}else {
				// IDs with characters other than letters and digits are refused before any
				// download command is built from them.
				if (!isAccession(id)) {
					System.out.println(id + " is not a valid run accession");
					return null;
				}
				Exec.cmd_silent("parallel-fastq-dump --sra-id " + id + "  --threads 20 --outdir " + outdir + " --gzip ");
	
				file = new File(name);
				if (file.exists()) {
					return name;
				}else {
					
					String name1 = outdir + "/" + id + "_1.fastq.gz";
					if (new File(name1).exists()) {
						new File(name1).renameTo(new File(name));
						return name;
						
					}else {
						Exec.cmd("fastq-dump --gzip --outdir " + outdir + " " + id);
						file = new File(name);
						if (file.exists()) {
							return name;
						}
						
						String namenozip = outdir + "/" + id + ".fastq";
						String paired = outdir + "/" + id + "_1.fastq";
						System.out.println("fasterq-dump " + id + " -e 10 -O " + outdir + " ");
						Exec.cmd("cd " + outdir + "; fasterq-dump " + id + "  ");
						file = new File(namenozip);
						if (file.exists()) {
							return namenozip;
						}else if (new File(paired).exists()) {
							Exec.cmd_silent("gzip " + paired);
							new File(outdir + "/" + id + "_2.fastq").delete();
							return paired+".gz";
						}
					}
					
					
				}
			}
			return null;

		}

	}

	/**
	 * Null or empty IDs fail because the pattern needs at least one character.
	 */
	private static boolean isAccession(String id) {
		return id != null && id.matches("[A-Za-z0-9]+");
	}

	public static List<XMLdata> parseXML(String file) {

		List<XMLdata> list = new ArrayList<XMLdata>();
		String xmlString = Read.readFileString(file);
		// Splitting on the closing tag leaves one chunk per package. Only chunks that still
		// contain the tag name are parsed, and those without an experiment ID are dropped.
		String[] f = xmlString.split("</EXPERIMENT_PACKAGE");
		for (int i = 0; i < f.length; i++) {
			if (f[i].contains("EXPERIMENT_PACKAGE")) {
				XMLdata data = new XMLdata(f[i]);
				if (data.experiment != null)
					list.add(data);
			}
		}

		return list;
	}

	/**
	 * Lines are selected by prefix, e.g. for ID "hsa" the line "hsa:libs=x" adds "x" to
	 * Vars.libs_2 unless it mentions genomic_tRNA. Only the text between the first and second "="
	 * is kept, and the lists and kingdom are cleared first.
	 */
	public static void readAnnotations(String annotationFile, String id) {
		Vars.libs_2 = new ArrayList<String>();
		Vars.tRNA = new ArrayList<String>();
		GVars.kingdom = null;
		List<String> list = Read.readFileList(annotationFile, false);

		for (String line : list) {
			if (line.startsWith(id)) {
				if (line.startsWith(id + ":libs=")) {
					if (!line.contains("genomic_tRNA")) {
						String[] f = line.split("=");
						Vars.libs_2.add(f[1]);
					}
				} else if (line.contains(":kingdom")) {
					String[] f = line.split("=");
					GVars.kingdom = f[1];
				}else if(line.contains(":tRNA=")) {
					String[] f = line.split("=");
					Vars.tRNA.add(f[1]);
				}

			}
		}
	}

	/**
	 * Joins the run files with ":", e.g. "a.fastq.gz:b.fastq.gz". One failed run, or no runs at
	 * all, makes the whole experiment null.
	 */
	public static String download(XMLdata data) {
		StringBuffer sb = new StringBuffer();
		for (String srr : data.getSRR()) {
			String fn = getInputFileName(srr, GVars.output);
			if(fn == null) return null;
			sb.append(fn + ":");
		}
		if (sb.length() == 0) return null;
		return sb.toString().substring(0, sb.length() - 1); // clip off last ":"
	}

	public static boolean checkProc(String experiment, Set<String> srrs) {

		// A leftover genome.parsed in either folder is deleted along with genome.txt, and false
		// forces the experiment to be recomputed.
		if (new File(GVars.output + File.separator + experiment + File.separator + "genome.parsed").exists() || new File(GVars.output + File.separator + experiment + "_min" + File.separator
				+ "genome.parsed").exists()) {
			System.out.println("Detected erronous genome.parsed");
			new File(GVars.output + File.separator + experiment + File.separator + "genome.parsed").delete();
			new File(GVars.output + File.separator + experiment + File.separator + "genome.txt").delete();
			new File(GVars.output + File.separator + experiment + "_min" + File.separator + "genome.parsed").delete();
			new File(GVars.output + File.separator + experiment + "_min" + File.separator + "genome.txt").delete();
			return false;
		}

		// True only when both batch maps, both folders' reads_orig.fa and results.txt, both row
		// maps and every run's FASTQC pair are present.
		if (miRBasemap.containsKey(experiment) && miRGeneDBmap.containsKey(experiment)) {
			if (new File(GVars.output + File.separator + experiment + File.separator + "reads_orig.fa").exists() && new File(GVars.output + File.separator + experiment + File.separator
					+ "results.txt").exists() && new File(GVars.output + File.separator + experiment + "_min" + File.separator + "reads_orig.fa").exists() && new File(GVars.output + File.separator + experiment + "_min"
						+ File.separator + "results.txt").exists()) {
				if (sampleInfo.containsKey(experiment) && preprocResults.containsKey(experiment)) {
					boolean check = true;
					for (String srr : srrs) {

						String fastqc1 = GVars.output + File.separator + "fastqc/" + srr + ".fastqc";
						String fastqc2 = GVars.output + File.separator + "fastqc/" + srr + ".summary";

						if (new File(fastqc1).exists() && new File(fastqc2).exists()) {
							continue;
						}

						System.out.println("fastqc are not in place: " + fastqc1 + " " + fastqc2);
						check = false;
					}

					return check;
				}
				System.out.println("preprocessing info was not found or sample info");
				return false;
			}
			System.out.println("preprocessed reads are not there ");
			return false;
		} else {
			System.out.println(experiment + " not found in map ");
		}
		return false;
	}

	/**
	 * The key is the second-to-last input path component cut at its first "_", so
	 * ".../P/E1/reads_orig.fa" and ".../E1/genome.parsed.zip" both give "E1". A later line with
	 * the same key replaces an earlier one, and a line without "input=" throws.
	 */
	public static Map<String, String> hashBatchFile(String file) {

		Map<String, String> back = new Hashtable<String, String>();
		if (!new File(file).exists())
			return back;
		List<String> list = Read.readFileList(file, false);
		if (list == null)
			return new Hashtable<String, String>();

		for (String line : list) {
			String in = line.split("input=")[1].split("\\s+")[0];
			String[] f = in.split("\\/");
			String input = f[f.length - 2].split("_")[0];
			back.put(input, line);
		}

		return back;
	}

	public static void addAdapters() {
		adapters = getAdapters();

	}

	/**
	 * Order matters because getProtocol accepts the first adapter that passes its strict check.
	 */
	public static List<String> getAdapters() {
		List<String> back = new ArrayList<String>();
		back.add("TGGAATTCTCGGGTGCCAAGGG");	 						//3' Illumina adapter
		back.add("AGATCGGAAGAGCACACGTCT");						// NEB small RNA kit 3' adapter
		back.add("TCGTATGCCGTCTTCTGCTTGT");						// Illumina
		return back;
	}

	/**
	 * Old outputs are read into the maps before being deleted, so this run rewrites every file in
	 * full from replayed and new entries. projectID keeps the accession after GVars.input is
	 * repointed.
	 */
	public static void prepareFiles() {

		outBatchMiRBase = GVars.output + File.separator + GVars.input + "_miRBase.batch";
		outBatchMirGeneDB = GVars.output + File.separator + GVars.input + "_miRGeneDB.batch";
		dbSamples = GVars.output + File.separator + GVars.input + "_dbSamples.tsv";
		dbProject = GVars.output + File.separator + GVars.input + "_dbProject.tsv";
		failedExp = GVars.output + File.separator + "failedExperiments.txt";

		fastqcDir = GVars.output + File.separator + "fastqc";
		new File(fastqcDir).mkdir();

		preprocFile = GVars.output + File.separator + "preprocResults.txt";

		miRBasemap = hashBatchFile(outBatchMiRBase);
		miRGeneDBmap = hashBatchFile(outBatchMirGeneDB);
		preprocResults = Read.readFileMapList(preprocFile, 0, false, "\t");
		
		sampleInfo = Read.readFileMapList(dbSamples, 0, false, "\t");

		projectID = GVars.input;

		new File(outBatchMiRBase).delete();
		new File(outBatchMirGeneDB).delete();
		new File(dbSamples).delete();
		new File(dbProject).delete();
		new File(failedExp).delete();
		new File(preprocFile).delete();
		


	}

	/**
	 * Called at the start of each eligible experiment to clear the adapter, UMI and colour
	 * settings of the previous one.
	 */
	public static void setParameters() {
		GVars.mature = "miRGeneDB_mature.fa";
		GVars.hairpin = "miRGeneDB_pre.fa";
		isSmall = true;
		GVars.removeBarcode = 0;
		GVars.remove3pBases = 0;
		GVars.umi = null;
		GVars.solid = false;
		GVars.adapterMinLength = 10;
		GVars.adapterMM = 0;

	}

	/**
	 * checkProc returns true only when all four map entries exist, so the lookups below find
	 * stored lines.
	 */
	public static boolean processAlreadyProcessed(XMLdata data) {
		boolean checkProc = checkProc(data.experiment, data.getSRR());
		if (checkProc) {
			System.out.println(data.experiment + " was processed before!");
			Write.writeString(outBatchMiRBase, miRBasemap.get(data.experiment), true);
			Write.writeString(outBatchMirGeneDB, miRGeneDBmap.get(data.experiment), true);
			Write.writeList(preprocResults.get(data.experiment), true, preprocFile);
			Write.writeList(sampleInfo.get(data.experiment), true, dbSamples);
			experiments.add(projectID + "\t" + data.experiment + "\tParameters found");

			return checkProc;
		}
		return checkProc;
	}

}
