/*
 * Reads text files into a string, a list of lines or maps keyed on one column; every reader turns
 * an I/O failure into empty output instead of an exception.
 */
package libs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Read {

	public static String readFileString(String file) {
		try {
			// Bytes are decoded with the platform default charset.
			return new String(Files.readAllBytes(Paths.get(file)));
		} catch (IOException e) {
			return "";
		}
	}

	public static List<String> readFileList(String file, boolean header) {
		List<String> back = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// When header is true the first line is read and dropped.
			String line = header ? reader.readLine() : null;
			while ((line = reader.readLine()) != null)
				back.add(line);
			reader.close();
		} catch (IOException e) {
			// a missing file reads as empty
		}
		return back;
	}

	public static Map<String, String> readFileMap(String file, int col, boolean header, String sep) {
		Map<String, String> back = new Hashtable<String, String>();
		for (String line : readFileList(file, header)) {
			// sep is a regular expression; lines with col or fewer fields are skipped, and a later
			// line with the same key replaces an earlier one.
			String[] f = line.split(sep);
			if (f.length > col)
				back.put(f[col], line);
		}
		return back;
	}

	public static Map<String, List<String>> readFileMapList(String file, int col, boolean header, String sep) {
		Map<String, List<String>> back = new Hashtable<String, List<String>>();
		for (String line : readFileList(file, header)) {
			String[] f = line.split(sep);
			if (f.length > col)
				back.computeIfAbsent(f[col], k -> new ArrayList<String>()).add(line);
		}
		return back;
	}

}
