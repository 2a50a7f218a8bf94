/*
 * Decides, after the agent's files are installed, whether to keep the replacement JRE in jre_new.
 * postInstallProcessing makes it executable and runs its java -version twice: once to read the
 * version and once inside isValidVersion. It also compares its 32/64-bit label with the current
 * jre through getJreInfo, and runs jreupgrade.sh only when all checks pass. Otherwise it removes
 * jre_new, and afterwards it deletes the helper's own class file. Each step appends a line to
 * autoupgrade.log through writeToAgentAutoUpgradeLog; the three other hook methods are empty.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ega_lin_ppc64_725_1I implements UpgradeHelper {
    EgUtilities egu;

    // Use egInstallDir for absolute directory
    private String egInstallDir = null;

    /**
     * Full path of the append-mode log, set once in the constructor and used by every log write.
     */
    private String egAgentAutoUpgradeOut = null;

    public static final String fileSeparator = System.getProperty("file.separator");

    public boolean isNotCoruptJRE = false;

    public boolean isCurrentJRE13 = false;

    ArrayList jreErrorList = new ArrayList();

    public ega_lin_ppc64_725_1I(String absoluteAgentInstallDir) {
	egu = EgUtilities.createInstance();

	this.egInstallDir = absoluteAgentInstallDir;

	// egInstallDir is joined without a separator, so the caller's path must already end with one;
	// /opt/eg/ gives /opt/eg/agent/logs/autoupgrade.log.
	egAgentAutoUpgradeOut = egInstallDir + "agent" + fileSeparator
		+ "logs" + fileSeparator + "autoupgrade.log";
    }

    public void preInstallProcessing() {
    }

    public void filePreProcessing(String toBePreProcessedDirAndFileName) {
    }

    public void filePostProcessing(String toBePostProcessedDirAndFileName) {
    }

    public void postInstallProcessing() {
	boolean doNotKeepJRE = false;

	try {
	    // executeCommand starts chmod without waiting for it, so the fixed ten-second pause gives
	    // the recursive chmod time to finish before the new java binary is launched.
	    executeCommand(new String[] { "chmod", "-R", "+x", egInstallDir + "jre_new" });
	    Thread.sleep(10000);
	    executeCommand(new String[] { "chmod", "+x", egInstallDir + "jreupgrade.sh" });
	    // Validate JRE before for upgrading
	    // Phase-1: Check java version on new JRE is successful or not
	    // Phase-2: Check bit verson compability..like 32-bit or 64-bit
	    String strJrePath = egInstallDir + "jre_new";
	    // A null or empty result means java -version of the new JRE printed no version line or
	    // could not be run.
	    String strJreVersion = this.getJDKVersion(egInstallDir + "jre_new");
	    writeToAgentAutoUpgradeLog(
		    "",
		    "",
		    new String("postInstallProcessing -------- strJreVersion    ----- "
			    + strJreVersion));
	    if ((strJreVersion != null && strJreVersion.length() > 0)) {
		if (this.isValidVersion(strJrePath)) {
		    // The upgrade also requires matching bitness: isSameJRE compares the 32bit/64bit
		    // labels of the current jre and jre_new.
		    if (this.isSameJRE(egInstallDir + "jre", strJrePath)) {
			writeToAgentAutoUpgradeLog("", "",
				new String("Going to execute " + egInstallDir
					+ "jreupgrade.sh"));
			// jreupgrade.sh runs through the utility class, which returns its output lines for the
			// log.
			ArrayList commadOutLines = egu
				.getCommandOutputLines(egInstallDir
					+ "jreupgrade.sh");
			writeToAgentAutoUpgradeLog("", "", new String(
				"Commad Execute ..." + commadOutLines));
			doNotKeepJRE = false;
		    } else {
			doNotKeepJRE = true;
		    }
		} else {
		    doNotKeepJRE = true;
		}
	    } else {
		// This JRE is not compatible for this box
		doNotKeepJRE = true;
	    }
	} catch (Exception fre) {
	    // An exception leaves doNotKeepJRE false, so the branch below keeps jre_new and removes
	    // the helper JRE directory.
	    writeToAgentAutoUpgradeLog("", "",
		    new String("postInstallProcessing ----------- Exception = "
			    + fre));
	}
	writeToAgentAutoUpgradeLog("", "",
		new String("postInstallProcessing ----------- flag = "
			+ doNotKeepJRE));
	// A rejected jre_new is deleted recursively; an accepted one stays, and the
	// jre_ega_lin_ppc64_725_1I directory is removed instead.
	if (doNotKeepJRE) {

	    File jreNewDir = new File(egInstallDir + "jre_new");
	    writeToAgentAutoUpgradeLog("", "",
		    new String("This JRE is not compatible for this box"));
	    // Delete Upgraded java dir
	    if (jreNewDir != null && jreNewDir.exists()) {
		deleteDir(jreNewDir);
	    }

	} else {
	    File helperJreDir = new File(egInstallDir + "jre_ega_lin_ppc64_725_1I");
	    if (helperJreDir != null && helperJreDir.exists()) {
		deleteDir(helperJreDir);
	    }
	}
	writeToAgentAutoUpgradeLog("", "",
		new String("Deleting the helper class ega_lin_ppc64_725_1I.class"));
	// The class file is removed whatever the outcome of the JRE checks.
	File helperClassFile = new File(egInstallDir
		+ "ega_lin_ppc64_725_1I.class");
	if (helperClassFile != null && helperClassFile.exists()) {
	    helperClassFile.delete();
	}

	writeToAgentAutoUpgradeLog("", "",
		new String("Deleted helper class ega_lin_ppc64_725_1I.class"));
    }

    /**
     * Starts cmd and returns its streams in a three-slot array: index 1 is stdout, index 2 is
     * stderr, index 0 stays null. Stdin is closed at once so the child never waits for input. On
     * an exec failure it returns null, so callers fail on stdAll[2] and fall into their catch. The
     * process is not waited for.
     */
    public static BufferedReader[] executeCmd(String[] cmd) {
	Runtime rt = Runtime.getRuntime();
	BufferedReader[] readers = new BufferedReader[3];
	try {
	    Process proc = rt.exec(cmd);
	    proc.getOutputStream().close();

	    BufferedReader stdInput = new BufferedReader(
		    new InputStreamReader(proc.getInputStream()));

	    BufferedReader stdError = new BufferedReader(
		    new InputStreamReader(proc.getErrorStream()));

	    readers[1] = stdInput;
	    readers[2] = stdError;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	return readers;
    }

    /**
     * Closes each non-null reader and ignores close errors, so it accepts a null array or the
     * partly filled one from executeCmd.
     */
    private static void closeReaders(BufferedReader[] readers) {
	for (int i = 0; readers != null && i < readers.length; i++) {
	    try {
		if (readers[i] != null) {
		    readers[i].close();
		}
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Deletes depth-first, children before their directory; the first failed delete stops the
     * walk, returns false and leaves the rest in place. A plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
	if (dir.isDirectory()) {
	    String[] children = dir.list();
	    for (int i = 0; i < children.length; i++) {
		boolean success = deleteDir(new File(dir, children[i]));
		if (!success) {
		    return false;
		}
	    }
	}
	return dir.delete();
    }

    /**
     * Returns the java version reported by "java -version" of the given JRE,
     * or null if it cannot be determined.
     */
    public String getJDKVersion(String strJrePath) {
	String returnValue = null;
	BufferedReader stdAll[] = null;
	try {

	    String[] cmd = { strJrePath + File.separator + "bin" + File.separator
		    + "java", "-version" };
	    writeToAgentAutoUpgradeLog("", "", new String(
		    "getJDKVersion ----cmd ------  " + cmd[0] + " " + cmd[1]));
	    stdAll = this.executeCmd(cmd);

	    String tmpString = "";
	    // java -version writes to stderr, hence slot 2. For the line java version "1.8.0_181", the
	    // text between the first and last quote, 1.8.0_181, is kept. If several lines match, the
	    // last one wins; if none matches, the result stays null.
	    while (((tmpString = stdAll[2].readLine()) != null)) {
		if ((tmpString.startsWith("java version") || tmpString
			.startsWith("openjdk version")))
		{
		    if (tmpString.indexOf("\"") > -1) {
			returnValue = tmpString.substring(
				tmpString.indexOf("\"") + 1,
				tmpString.lastIndexOf("\""));
		    }
		}
	    }
	} catch (Exception e) {

	    // Any failure, including a null array from executeCmd, yields null, and the finally block
	    // still closes the streams.
	    return null;
	} finally {
	    /** Close the output and error streams of the process **/
	    closeReaders(stdAll);
	}
	writeToAgentAutoUpgradeLog("", "", new String(
		"getJDKVersion ----returnValue ------  " + returnValue));
	return returnValue;
    }

    /**
     * Returns true only when the JRE at strJrePath reports a non-empty version; the old version is
     * fetched and logged but not compared.
     */
    public boolean isValidVersion(String strJrePath) {
	boolean flag = false;
	// Starts empty, so output with no matching line fails the length test below.
	String newJDKVersion = "";
	String oldJDKVersion = "";
	BufferedReader stdAll[] = null;

	try {
	    oldJDKVersion = this.getJDKVersion(egInstallDir + "jre");
	    writeToAgentAutoUpgradeLog("", "", new String(
		    "isValidVersion ------- oldJDKVersion    ----- "
			    + oldJDKVersion));

	    String[] cmd = { strJrePath + File.separator + "bin" + File.separator
		    + "java", "-version" };

	    writeToAgentAutoUpgradeLog("", "", new String(
		    "isValidVersion ------- cmd    ----- " + cmd[0] + " " + cmd[1]));

	    stdAll = this.executeCmd(cmd);

	    String tmpString = "";
	    while (((tmpString = stdAll[2].readLine()) != null)) {
		if ((tmpString.startsWith("java version") || tmpString
			.startsWith("openjdk version")))
		{
		    if (tmpString.indexOf("\"") > -1) {
			newJDKVersion = tmpString.substring(
				tmpString.indexOf("\"") + 1,
				tmpString.lastIndexOf("\""));
		    }
		}
	    }
	} catch (Exception e) {
	    // Returns false because flag has not been set yet.
	    return flag;
	} finally {
	    /** Close the output and error streams of the process **/
	    closeReaders(stdAll);
	}

	writeToAgentAutoUpgradeLog("", "", new String(
		"isValidVersion -------- newJDKVersion    ----- "
			+ newJDKVersion));

	// Phase-1: Check java version on new JRE is successful or not
	if ((newJDKVersion != null && newJDKVersion.length() > 0)) {
	    flag = true;
	}

	return flag;

    }

    public boolean isSameJRE(String oldstrJrePath, String newstrJrePath) {
	boolean flag = false;
	String strinfo_old = null;
	String strinfo_new = null;

	strinfo_old = getJreInfo(oldstrJrePath);
	writeToAgentAutoUpgradeLog("", "", new String(
		"isSameJRE ------------ strinfo_old    ----- " + strinfo_old));

	strinfo_new = getJreInfo(newstrJrePath);
	writeToAgentAutoUpgradeLog("", "", new String(
		"isSameJRE ------- strinfo_new    ----- " + strinfo_new));

	// getJreInfo always returns 32bit or 64bit, so strinfo_old is never null here, and two JREs
	// that both lack the 64-Bit marker compare as equal.
	if (strinfo_old.equalsIgnoreCase(strinfo_new)) {
	    flag = true;
	}
	return flag;
    }

    public String getJreInfo(String ajreDir) {
	// 32bit is the default for a JRE that shows no 64-Bit marker or cannot be started.
	String returnValue = "32bit";
	Runtime r = null;
	Process java = null;
	BufferedReader result = null;
	try {

	    r = Runtime.getRuntime();
	    // Builds the path with a literal forward slash, unlike the File.separator paths in
	    // getJDKVersion.
	    java = r.exec(new String[] { ajreDir + "/bin/java", "-version" });
	    result = new BufferedReader(new InputStreamReader(
		    java.getErrorStream()));

	    String line = null;
	    while (((line = result.readLine()) != null)) {
		// Only banner lines starting with Java HotSpot or OpenJDK are checked for the 64-Bit
		// marker, and the first match ends the scan.
		if ((line.startsWith("Java HotSpot") && line
			.indexOf("64-Bit") > -1)
			|| (line.startsWith("OpenJDK") && line
				.indexOf("64-Bit") > -1)) {
		    returnValue = "64bit";
		    break;
		}
	    }

	} catch (Exception e) {
	    returnValue = "32bit";
	} finally {
	    try {
		if (result != null) {
		    result.close();
		}

		if (java != null) {
		    java.getInputStream().close();
		    java.getOutputStream().close();
		    // Waits for the java process to exit once its streams are closed, which the executeCmd
		    // callers do not do.
		    java.waitFor();
		    java = null;
		}
		if (r != null) {
		    r = null;
		}

	    } catch (Exception e) {
	    }
	}

	writeToAgentAutoUpgradeLog(
		"",
		"",
		new String(
			"getJreInfo ------- returnValue    ----- "
				+ returnValue));

	return returnValue;
    }

    private void executeCommand(String[] cmd) {
	Runtime r = Runtime.getRuntime();
	try {
	    // The process is started but neither waited for nor read, so the command may still be
	    // running when this returns.
	    r.exec(cmd);
	} catch (Exception e) {
	    e.printStackTrace();
	    // A start failure is logged with ERROR severity and this method's name as the description.
	    writeToAgentAutoUpgradeLog("ERROR",
		    "ega_lin_ppc64_725_1I:executeCommand()", e.toString());
	    return;
	}

    }

    /**
     * Synchronized so that calls on the same instance do not interleave lines. The file is opened
     * in append mode and closed on every call. If it cannot be opened, a fixed notice goes to
     * stderr and the message is dropped.
     */
    private synchronized void writeToAgentAutoUpgradeLog(String severity,
	    String desc, String error) {
	PrintWriter pw = null;
	EgDateInfo egDateTime = new EgDateInfo();
	egDateTime.egetDate();
	EgConfigInfo egConfigInfo = new EgConfigInfo("agent");

	try {
	    pw = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
	} catch (Exception e) {
	    System.err
		    .println("writeToAgentAutoUpgradeLog: Cannot open log file ");
	    return;
	}
	// Severity and desc are joined by one space with none before the message, so the usual empty
	// arguments produce a line starting with a single space.
	pw.println(new String(severity + " " + desc + error));
	pw.close();
    }
}
