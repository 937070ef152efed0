/*
 * Tests start-up: the running instance's title and fresh database, a second process on the same
 * profile being turned away, and a jar run creating its profile files. Child JVMs are launched by
 * `sepr` with the current java, a class path and a working folder, with output and errors merged
 * into a file the test reads.
 */
package biz.sydefen.sepr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest extends SeprUi {

	@Test
	void startsOnTheCheckedDefaultDatabase() throws Exception {
		assertEquals("sepr - default", get(Sepr.sepr::getTitle));
		assertEquals("0", query("select count(*) from fileIndex"));
		// A fresh start must leave no settings row with id databaseCheck.
		assertEquals("0", query("select count(*) from settings where id = 'databaseCheck'"));
	}

	@Test
	void aSecondStartOfTheProfileIsRefused(@TempDir File dir) throws Exception {
		File out = new File(dir, "out.txt");
		// The child runs in the current folder with this JVM's class path, so it meets the default
		// profile this JVM already holds; it must exit with 0 and print the refusal.
		Process second = sepr(new File("."), System.getProperty("java.class.path"), out);
		assertEquals(0, second.waitFor());
		assertTrue(Files.readString(out.toPath()).contains("already run! profile->default"));
	}

	@Test
	void fromAJarTheProfileLivesBesideIt(@TempDir File dir) throws Exception {
		// the program's classes as a jar, its libraries on the class path
		Path classes = new File(Sepr.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		File jar = new File(dir, "sepr.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Path p : Files.walk(classes).filter(Files::isRegularFile).toList()) {
				out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, out);
			}
		}
		String classPath = jar.toString();
		// The class path is rebuilt with the jar in place of the classes folder, keeping every
		// library entry.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!classes.equals(Path.of(entry))) {
				classPath += File.pathSeparator + entry;
			}
		}
		File workOut = new File(dir, "work.txt");
		File badOut = new File(dir, "bad.txt");
		Process work = sepr(dir, classPath, workOut, "-p", "work");
		Process bad = sepr(dir, classPath, badOut, "-p", "bad-name!");
		try {
			// Both children run with dir as their working folder, and both must print "->ok."
			// before their files are checked.
			waitFor(() -> Files.readString(workOut.toPath()).contains("->ok.") && Files.readString(badOut.toPath()).contains("->ok."));
			assertTrue(new File(dir, "work.db").exists() && new File(dir, "work.lock").exists());
			assertTrue(Files.readString(badOut.toPath()).contains("invalid profile name. use default."));
			assertTrue(new File(dir, "default.db").exists());
		} finally {
			// The children keep running, so they are destroyed and awaited even when an assertion
			// fails.
			work.destroy();
			bad.destroy();
			work.waitFor();
			bad.waitFor();
		}
	}

	private static Process sepr(File dir, String classPath, File out, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "biz.sydefen.sepr.Sepr"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}
}
