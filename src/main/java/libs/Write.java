/*
 * Writes text files whole or appended, opening and closing the file on each call.
 */
package libs;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class Write {

	public static void writeString(String file, String text, boolean append) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, append));
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeList(List<String> list, boolean append, String file) {
		// writeString adds one newline, so the file ends with a line break and an empty list
		// writes a single empty line.
		writeString(file, String.join("\n", list), append);
	}

}
