/*
 * Turns FASTQ reads into counted inserts. preprocessing reads every ':'-separated input file four
 * lines a record and drops reads on quality, missing adapter, length and repeated UMI. It keeps
 * the rest in readMap and reads_orig.fa, and runs guessAdapter first when asked. Counters are
 * static and only grow, so reset must precede each fresh run.
 */
package libs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Preproc {

	public static int					readsRaw, readsAdapterFound, reads, readsMaxLengthInput;
	public static Map<String, Integer>	readMap	= new HashMap<String, Integer>();	//processed reads collapsed: sequence -> count

	public static void reset() {
		readsRaw = 0;
		readsAdapterFound = 0;
		reads = 0;
		readsMaxLengthInput = 0;
		readMap.clear();
	}

	/**
	 * trims and filters the reads of GVars.input and writes reads.fa (collapsed) and reads_orig.fa (each read) to GVars.output
	 */
	public static void preprocessing() {
		if (GVars.guessAdapter && GVars.adapter == null)
			GVars.adapter = guessAdapter();
		int umiLength = GVars.umi == null ? 0 : Integer.parseInt(GVars.umi.substring(GVars.umi.indexOf('A') + 1));	//3pA12: 12 bases after the 3' adapter
		// One set for all input files of this call: a read is dropped when an earlier read had the
		// same insert and UMI.
		Set<String> seen = new HashSet<String>();
		try {
			BufferedWriter orig = new BufferedWriter(new FileWriter(GVars.output + File.separator + "reads_orig.fa"));
			for (String file : GVars.input.split(":")) {
				BufferedReader reader = IO.reader(file);
				String name;
				while ((name = reader.readLine()) != null) {
					String seq = reader.readLine();
					reader.readLine();
					String qual = reader.readLine();
					// Counted before any filter, so readsRaw is the number of records read.
					readsRaw++;
					readsMaxLengthInput = Math.max(readsMaxLengthInput, seq.length());
					// Phred+33: 'I' is 40 and '4' is 19, so with minQ 20 a single '4' drops the
					// read.
					if ("min".equals(GVars.qualityType) && minQuality(qual) < GVars.minQ)
						continue;

					int end = seq.length();
					if (!GVars.adapterTrimmed && GVars.adapter != null) {
						end = findAdapter(seq, GVars.adapter);
						// With trimming on, reads without the adapter are dropped, not kept whole.
						if (end < 0)
							continue;
						readsAdapterFound++;
					}
					// Adapter at 30 with barcode 4 and 3p cut 4 gives substring(4, 26), 22 bases;
					// an empty or negative range becomes "", which the length filter drops.
					String insert = end - GVars.remove3pBases > GVars.removeBarcode ? seq.substring(GVars.removeBarcode, end - GVars.remove3pBases) : "";
					if (insert.length() < GVars.minReadLength || insert.length() > GVars.maxReadLength)
						continue;
					if (umiLength > 0) {
						// Needs GVars.adapter whenever umi is set; the UMI starts right after the
						// whole adapter and is clipped at the read's end.
						int umiStart = Math.min(seq.length(), end + GVars.adapter.length());
						if (!seen.add(insert + "#" + seq.substring(umiStart, Math.min(seq.length(), umiStart + umiLength))))
							continue;
					}
					reads++;
					readMap.merge(insert, 1, Integer::sum);
					orig.write(">" + name.substring(1).split("\\s+")[0] + "\n" + insert + "\n");
				}
				reader.close();
			}
			orig.close();

			BufferedWriter writer = new BufferedWriter(new FileWriter(GVars.output + File.separator + "reads.fa"));
			int i = 0;
			for (Map.Entry<String, Integer> e : readMap.entrySet())
				writer.write(">" + (++i) + "#" + e.getValue() + "\n" + e.getKey() + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static int minQuality(String qual) {
		// An empty quality string yields Integer.MAX_VALUE and so passes any minQ.
		int min = Integer.MAX_VALUE;
		for (char c : qual.toCharArray())
			min = Math.min(min, c - 33);
		return min;
	}

	/**
	 * first position where the read holds the adapter's first adapterMinLength bases with at most adapterMM mismatches; -1 if none
	 */
	static int findAdapter(String seq, String adapter) {
		int n = Math.min(GVars.adapterMinLength, adapter.length());
		// The adapter prefix must fit inside the read, so a partial adapter in the last n-1 bases
		// is not found.
		for (int i = 0; i + n <= seq.length(); i++) {
			int mm = 0;
			// The inner loop stops as soon as mismatches exceed adapterMM.
			for (int j = 0; j < n && mm <= GVars.adapterMM; j++)
				if (seq.charAt(i + j) != adapter.charAt(j))
					mm++;
			if (mm <= GVars.adapterMM)
				return i;
		}
		return -1;
	}

	/**
	 * the sequence that most reads share after their insert: the most frequent adapterMinLength-mer, extended to the 5' while over 90 %
	 * of the reads holding it agree on the base before, so that the guess begins where the adapter begins
	 */
	static String guessAdapter() {
		int k = GVars.adapterMinLength;
		List<String> seqs = new ArrayList<String>();
		Map<String, Integer> kmers = new HashMap<String, Integer>();
		try {
			for (String file : GVars.input.split(":")) {
				BufferedReader reader = IO.reader(file);
				while (reader.readLine() != null) {
					String seq = reader.readLine();
					seqs.add(seq);
					// Every overlapping k-mer of every read is counted, repeats within one read
					// included; all reads stay in memory for the extension step.
					for (int i = 0; i + k <= seq.length(); i++)
						kmers.merge(seq.substring(i, i + k), 1, Integer::sum);
					reader.readLine();
					reader.readLine();
				}
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String guess = best(kmers);
		while (guess != null) {
			Map<String, Integer> before = new HashMap<String, Integer>();
			int n = 0;
			for (String seq : seqs) {
				int i = seq.indexOf(guess);
				if (i < 0)
					continue;
				n++;
				if (i > 0)
					before.merge(seq.substring(i - 1, i), 1, Integer::sum);
			}
			String base = best(before);
			// Needs more than 90 %: with 100 reads holding the guess, 91 sharing the base before
			// extends it, 90 stops; reads with the guess at position 0 count in n but add no base.
			if (base == null || before.get(base) * 10 <= n * 9)
				break;
			guess = base + guess;
		}
		// Null when no read is at least k bases long.
		return guess;
	}

	/**
	 * the key with the highest count; null for none
	 */
	public static String best(Map<String, Integer> counts) {
		String best = null;
		for (Map.Entry<String, Integer> e : counts.entrySet())
			if (best == null || e.getValue() > counts.get(best))
				best = e.getKey();
		return best;
	}

}
