/*
 * Runs shell command lines and copies or deletes files. cmd and cmd_silent share run and differ
 * only in whether the command's output reaches this console or is dropped.
 */
package libs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Exec {

	/**
	 * runs the command line through bash, waits for it and shows its output
	 */
	public static void cmd(String line) {
		run(line, ProcessBuilder.Redirect.INHERIT);
	}

	public static void cmd_silent(String line) {
		run(line, ProcessBuilder.Redirect.DISCARD);
	}

	private static void run(String line, ProcessBuilder.Redirect output) {
		try {
			// Error output is merged into standard output so one redirect governs both; waitFor
			// blocks until the command ends, and its exit status is not checked.
			new ProcessBuilder("bash", "-c", line).redirectErrorStream(true).redirectOutput(output).start().waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void wget(String url, String options, String dir) {
		cmd("cd " + dir + "; wget " + url + options);
	}

	public static void cp(String from, String to) {
		try {
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			IO.warning("could not copy " + from + " to " + to);
		}
	}

	public static void removeDir(String dir) {
		// listFiles gives null for a missing path or a plain file, and then only the final delete
		// is tried.
		File[] files = new File(dir).listFiles();
		if (files != null)
			for (File file : files)
				if (file.isDirectory())
					removeDir(file.getPath());
				else
					file.delete();
		new File(dir).delete();
	}

}
