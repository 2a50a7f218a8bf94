/*
 * Tests the helper's post-install step against fake JREs laid in a temporary folder. layBundle
 * writes a 64-bit jre/, an upgrade script that touches an "upgraded" marker, the helper's class
 * file and a release file. Two tests then add a candidate jre_new and call postInstall, which
 * builds the helper on the folder path and runs postInstallProcessing. They check the marker, the
 * autoupgrade log and which files remain, while the third test calls the version and bitness
 * probes directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lays an install directory with fake JREs: each bin/java is a sh script that prints the given
 * lines to stderr, as "java -version" does. No link to a real JDK: deleteDir follows links.
 */
public class ega_lin_ppc64_725_1ITest {
    static final String OPENJDK_64 = "OpenJDK 64-Bit Server VM (build 17.0.15+6, mixed mode)";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String installDir() {
	// The trailing separator lets callers append a bare name, as in installDir() + "jre".
	return tmp.getRoot().getAbsolutePath() + File.separator;
    }

    File file(String name) {
	return new File(tmp.getRoot(), name);
    }

    void write(String name, String text) throws Exception {
	File f = file(name);
	f.getParentFile().mkdirs();
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
	// The fake bin/java and jreupgrade.sh must be executable to be run as programs.
	f.setExecutable(true);
    }

    void fakeJava(String jreDir, String... lines) throws Exception {
	StringBuilder script = new StringBuilder("#!/bin/sh\n");
	for (String line : lines) {
	    // Single quotes keep the double quotes in version strings literal for sh.
	    script.append("echo '").append(line).append("' >&2\n");
	}
	write(jreDir + "/bin/java", script.toString());
    }

    /** The bundle as the upgrader lays it, with the current 64-bit jre/. */
    void layBundle() throws Exception {
	// The bundle's own JRE reports 11.0.2 and is 64-bit.
	fakeJava("jre", "openjdk version \"11.0.2\" 2019-01-15", OPENJDK_64);
	write("jreupgrade.sh", "#!/bin/sh\necho upgrade-ran\ntouch '"
		+ installDir() + "upgraded'\n");
	write("ega_lin_ppc64_725_1I.class", "");
	write("jre_ega_lin_ppc64_725_1I/release", "");
	file("agent/logs").mkdirs();
    }

    String log() throws Exception {
	return new String(Files.readAllBytes(file("agent/logs/autoupgrade.log").toPath()), "UTF-8");
    }

    void postInstall() {
	UpgradeHelper helper = new ega_lin_ppc64_725_1I(installDir());
	helper.postInstallProcessing();
    }

    @Test
    public void fittingJreIsTaken() throws Exception {
	layBundle();
	// The candidate is also 64-bit, so the helper is expected to run the upgrade script, remove
	// the bundled jre_ directory, keep jre_new and delete its class file.
	fakeJava("jre_new", "openjdk version \"17.0.15\" 2025-04-15", OPENJDK_64);

	postInstall();

	assertTrue(file("upgraded").exists());
	assertTrue(log().contains("Commad Execute ...[upgrade-ran]"));
	assertFalse(file("jre_ega_lin_ppc64_725_1I").exists());
	assertTrue(file("jre_new/bin/java").exists());
	assertFalse(file("ega_lin_ppc64_725_1I.class").exists());
    }

    @Test
    public void unfitJreIsRefused() throws Exception {
	layBundle();
	// In the first refusal case, jre_new holds only a release file and no bin/java.
	write("jre_new/release", "");
	postInstall();
	assertRefused();

	// In the second case the candidate is a 32-bit 1.8 JRE. The class file is rewritten because
	// the first run deleted it, and the log is cleared so the check sees only this run's text.
	fakeJava("jre_new", "java version \"1.8.0_292\"",
		"Java HotSpot(TM) Server VM (build 25.292-b10, mixed mode)");
	write("ega_lin_ppc64_725_1I.class", "");
	file("agent/logs/autoupgrade.log").delete();
	postInstall();
	assertRefused();
    }

    void assertRefused() throws Exception {
	assertFalse(file("jre_new").exists());
	assertFalse(file("upgraded").exists());
	assertTrue(log().contains("This JRE is not compatible for this box"));
	assertFalse(file("ega_lin_ppc64_725_1I.class").exists());
    }

    @Test
    public void jreChecksFollowJavaVersionOutput() throws Exception {
	ega_lin_ppc64_725_1I helper = new ega_lin_ppc64_725_1I(installDir());
	file("agent/logs").mkdirs();
	fakeJava("jre", "java version \"1.8.0_292\"",
		"Java HotSpot(TM) 64-Bit Server VM (build 25.292-b10, mixed mode)");
	fakeJava("open64", "openjdk version \"17.0.15\" 2025-04-15", OPENJDK_64);
	fakeJava("open32", "openjdk version \"1.8.0_292\"",
		"OpenJDK Server VM (build 25.292-b10, mixed mode)");
	// This output has no "java version" or "openjdk version" prefix. It yields a null version and
	// "32bit", even though "64-Bit" appears in it.
	fakeJava("other", "version \"9\"", "Other 64-Bit VM");
	String missing = installDir() + "missing";

	assertEquals("1.8.0_292", helper.getJDKVersion(installDir() + "jre"));
	assertEquals("17.0.15", helper.getJDKVersion(installDir() + "open64"));
	assertNull(helper.getJDKVersion(installDir() + "other"));
	assertNull(helper.getJDKVersion(missing));

	assertEquals("64bit", helper.getJreInfo(installDir() + "jre"));
	assertEquals("64bit", helper.getJreInfo(installDir() + "open64"));
	assertEquals("32bit", helper.getJreInfo(installDir() + "open32"));
	assertEquals("32bit", helper.getJreInfo(installDir() + "other"));
	assertEquals("32bit", helper.getJreInfo(missing));

	// The pair 1.8 and 17 counts as the same because both are 64-bit, while 17 against 32-bit 1.8
	// does not.
	assertTrue(helper.isSameJRE(installDir() + "jre", installDir() + "open64"));
	assertFalse(helper.isSameJRE(installDir() + "open64", installDir() + "open32"));

	// A 32-bit 1.8 JRE passes this check, while output with no parsable version fails.
	assertTrue(helper.isValidVersion(installDir() + "open32"));
	assertFalse(helper.isValidVersion(installDir() + "other"));
    }
}
