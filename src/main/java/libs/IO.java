/*
 * Console, log and FASTQ input helpers; reader is the one place reads files are opened, choosing
 * gzip decoding by file name, and makeSubFastq uses it to copy a leading subset.
 */
package libs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class IO {

	public static void writeToCommandLineL1(String msg) {
		System.out.println(msg);
	}

	public static void writeToCommandLineL2(String msg) {
		System.out.println("\t" + msg);
	}

	public static void warning(String msg) {
		System.err.println("WARNING: " + msg);
	}

	public static void log(String file, int level, String msg, boolean append) {
		Write.writeString(file, "[" + level + "]\t" + msg, append);
	}

	/**
	 * opens a FASTQ file, gzipped where the name ends in .gz
	 */
	public static BufferedReader reader(String file) throws IOException {
		InputStream in = new FileInputStream(file.trim());
		// The name is trimmed for both the open and the .gz test, so trailing whitespace in a file
		// list does no harm.
		return new BufferedReader(new InputStreamReader(file.trim().endsWith(".gz") ? new GZIPInputStream(in) : in));
	}

	/**
	 * writes the first n reads of the ':'-separated FASTQ files to out and returns the longest read length
	 */
	public static int makeSubFastq(String files, String out, int n) {
		// count runs over all files together: with n = 100 and 60 reads in the first file, 40 are
		// taken from the second.
		int maxLength = 0, count = 0;
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(out));
			for (String file : files.split(":")) {
				BufferedReader reader = reader(file);
				String line;
				while (count < n && (line = reader.readLine()) != null) {
					// Each record is read as exactly four lines; the returned length covers only
					// the copied reads.
					String seq = reader.readLine();
					writer.write(line + "\n" + seq + "\n" + reader.readLine() + "\n" + reader.readLine() + "\n");
					maxLength = Math.max(maxLength, seq.length());
					count++;
				}
				reader.close();
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return maxLength;
	}

}
