/*
 * Keeps a copy of the last preprocessing counters and writes them as three tab-separated lines,
 * replacing the file.
 */
package sRNAbench;

import libs.Preproc;
import libs.Write;

public class Results {

	public static int	rawReads, adapterFound, reads;	//counters of the last preprocessing

	/**
	 * Reads the live counters, so it belongs after Preproc.preprocessing.
	 */
	public static void setPreproc() {
		rawReads = Preproc.readsRaw;
		adapterFound = Preproc.readsAdapterFound;
		reads = Preproc.reads;
	}

	public static void writePreprocResults(String file) {
		Write.writeString(file, "rawReads\t" + rawReads + "\nadapterFound\t" + adapterFound + "\nreads\t" + reads, false);
	}

}
