package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Stand-in for the agent's utility class, which is not part of this project: only the members
 * that the upgrade helper calls.
 */
public class EgUtilities {
    public static EgUtilities createInstance() {
	return new EgUtilities();
    }

    /**
     * Runs the program at the given path (the helper hands it a script's path, which may hold
     * spaces), returns the lines that it printed on standard output once it has ended. A program
     * that cannot be started throws.
     */
    public ArrayList<String> getCommandOutputLines(String cmd) throws Exception {
	ArrayList<String> lines = new ArrayList<String>();
	Process proc = Runtime.getRuntime().exec(new String[] { cmd });
	BufferedReader stdInput = new BufferedReader(new InputStreamReader(
		proc.getInputStream()));
	String line;
	while ((line = stdInput.readLine()) != null) {
	    lines.add(line);
	}
	stdInput.close();
	proc.waitFor();
	return lines;
    }
}
