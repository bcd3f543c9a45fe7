/*
 * Runs the shared preprocessing once for one candidate adapter setup and scores the collapsed
 * reads it leaves. The constructor writes this object's input and adapter into GVars, runs
 * Preproc.preprocessing, then reads back Preproc's static counters and readMap, so every score
 * describes the latest run only. checkStrict and isAlreadyAdapterTrimmed weigh those scores
 * against thresholds held in GetProtocol. randomAdapters reads the same readMap to set the 5' and
 * 3' cuts in GVars, and checkIso reruns with them.
 */
package fenvoTia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import libs.GVars;
import libs.MicroRNA;
import libs.Preproc;

/**
 * one library protocol tried on the input: a run of Preproc and what its processed reads hold
 */
public class CheckProtocol {

	public String	adapter;
	public double	percentAdapterTrimmed;	//100 * reads with adapter / raw reads
	public double	peak21_22;				//percentage of processed reads 21 or 22 long
	public int		numberLength;			//different lengths of the processed reads
	public int		exactMiR;				//mature miRNAs found exactly as a processed read
	String			input;

	public CheckProtocol(String input, String adapter, boolean adapterTrimmed, boolean guessAdapter, MicroRNA miR) {
		this.input = input;
		this.adapter = adapter;
		run(adapterTrimmed, guessAdapter);
	}

	void run(boolean adapterTrimmed, boolean guessAdapter) {
		GVars.input = input;
		GVars.adapter = adapter;
		GVars.adapterTrimmed = adapterTrimmed;
		GVars.guessAdapter = guessAdapter;
		// Preproc's counters are not cleared here, so they add up across runs unless Preproc.reset
		// came first, as in checkIso.
		Preproc.preprocessing();

		// Picks up the guessed adapter when guessAdapter was set and no adapter was given.
		adapter = GVars.adapter;
		// Double arithmetic: 76 of 80 raw reads with adapter gives 95.0; with no raw reads the
		// result is NaN.
		percentAdapterTrimmed = 100.0 * Preproc.readsAdapterFound / Preproc.readsRaw;
		Set<Integer> lengths = new HashSet<Integer>();
		int peakReads = 0;
		for (Map.Entry<String, Integer> e : Preproc.readMap.entrySet()) {
			int length = e.getKey().length();
			lengths.add(length);
			// Weighted by each sequence's count, so a 22-base sequence seen 30 times adds 30.
			if (length == 21 || length == 22)
				peakReads += e.getValue();
		}
		numberLength = lengths.size();
		peak21_22 = 100.0 * peakReads / Preproc.reads;
		exactMiR = 0;
		// Each mature sequence present as a collapsed read counts once, whatever its read count.
		for (String mature : MicroRNA.matureMap.values())
			if (Preproc.readMap.containsKey(mature))
				exactMiR++;
	}

	boolean holdsMiRNAs() {
		// Integer cut: with 2000 mature miRNAs, more than 40 must be found exactly.
		return peak21_22 >= GetProtocol.min21_22_peak && exactMiR > (int) (0.02 * MicroRNA.matureMap.size());
	}

	public boolean checkStrict() {
		return percentAdapterTrimmed >= GetProtocol.minAdapterTrimmedPerc && holdsMiRNAs();
	}

	public boolean isAlreadyAdapterTrimmed() {
		return numberLength >= 4 && holdsMiRNAs();
	}

	/**
	 * random bases beside the insert: the 5' and 3' extra bases most often found around a known mature miRNA in the reads processed with
	 * this.adapter
	 */
	public void randomAdapters(MicroRNA miR, String input) {
		Map<String, Integer> extra = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> e : Preproc.readMap.entrySet())
			for (String mature : MicroRNA.matureMap.values()) {
				int i = e.getKey().indexOf(mature);
				if (i >= 0)
					extra.merge(i + ":" + (e.getKey().length() - i - mature.length()), e.getValue(), Integer::sum);
			}
		String best = extra.isEmpty() ? "0:0" : Preproc.best(extra);
		GVars.removeBarcode = Integer.parseInt(best.split(":")[0]);
		GVars.remove3pBases = Integer.parseInt(best.split(":")[1]);
	}

	/**
	 * reruns the preprocessing with the chosen adapter and cut and recounts exactMiR
	 */
	public void checkIso() {
		Preproc.reset();
		run(false, false);
	}

}
