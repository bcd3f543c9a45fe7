/*
 * Static settings shared by every stage: callers set them before Preproc.preprocessing, which
 * reads them and may replace adapter with a guess.
 */
package libs;

public class GVars {

	public static String	input, origInput, output, dbPath, stat, logFile;		//input files, output and database folders, log file
	public static String	mature, hairpin, microRNA, species, kingdom;		//database files, miRNA prefix, genome and annotation
	public static String	adapter, umi, qualityType, colorFlag, colorIndex;		//library protocol

	public static int		adapterMM, adapterMinLength = 10;					//mismatches allowed in the first adapterMinLength adapter bases
	public static int		removeBarcode, remove3pBases;						//random bases cut from the 5' and 3' ends
	/**
	 * Read length bounds are inclusive: inserts of exactly 15 or 100 bases pass.
	 */
	public static int		minQ, minReadLength = 15, maxReadLength = 100;

	public static boolean	solid, guessAdapter, adapterTrimmed, recursiveAdapterTrimming;

}
