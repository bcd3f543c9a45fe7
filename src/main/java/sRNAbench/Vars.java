/*
 * Parses command-line key=value arguments into GVars and Vars and sets up the output folder and
 * log path.
 */
package sRNAbench;

import java.io.File;
import java.util.List;
import java.util.Map;

import libs.GVars;

public class Vars {

	public static boolean				reanalyse	= false;	//process experiments whose library is not small RNA too
	public static List<String>			libs_2;					//annotation libraries of the species
	public static List<String>			tRNA;					//tRNA libraries of the species
	public static Map<String, String>	readAnnotation;

	/**
	 * sets the parameters from key=value arguments and creates the output folder
	 */
	public static void getParameters(String[] args) {
		for (String arg : args) {
			// Limit 2 keeps any '=' inside the value; arguments without '=' and unknown keys are
			// ignored.
			String[] f = arg.split("=", 2);
			if (f.length < 2)
				continue;
			switch (f[0]) {
			case "input" -> GVars.input = f[1];
			case "output" -> GVars.output = f[1];
			case "dbPath" -> GVars.dbPath = f[1];
			case "reanalyse" -> reanalyse = Boolean.parseBoolean(f[1]);
			}
		}
		// origInput keeps the given input even if GVars.input is changed later.
		GVars.origInput = GVars.input;
		GVars.logFile = GVars.output + File.separator + "logFile.txt";
		new File(GVars.output).mkdirs();
	}

}
