/*
 * Loads mature miRNA sequences from the FASTA file under GVars.dbPath into one static map that
 * CheckProtocol and the tests read directly.
 */
package libs;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class MicroRNA {

	public static Map<String, String> matureMap = new Hashtable<String, String>();	//name -> mature sequence (U read as T)

	/**
	 * loads the mature miRNAs of GVars.mature whose names start with prefix-
	 */
	public MicroRNA(String prefix, String type) {
		// The map is static, so loading a second prefix replaces the first set.
		reset();
		String name = null;
		for (String line : Read.readFileList(GVars.dbPath + File.separator + GVars.mature, false)) {
			if (line.startsWith(">"))
				name = line.substring(1).split("\\s+")[0];
			else if (name != null && name.startsWith(prefix + "-"))
				matureMap.merge(name, line.trim().toUpperCase().replace('U', 'T'), String::concat);
		}
	}

	public boolean hasMiRNAs() {
		return !matureMap.isEmpty();
	}

	public static void reset() {
		matureMap.clear();
	}

}
