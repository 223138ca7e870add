/*
 * Runs BasicTester as a teacher's test would, from a scratch C project. A one-time setup copies
 * squares.c and compiles it with gcc. Each test then drives one group of helpers: some talk to the
 * built program over its standard input and output, others work on files and strings the test
 * writes itself. All tests share the working directory, so Debug/, src/undeclared.c and the log
 * directory stay in place between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs BasicTester as a teacher's test class does, from a C project that
 * the pom's working directory (target/ctest) holds: the example's
 * squares.c in src/, built by gcc into Debug/.
 */
public class BasicTesterTest extends BasicTester {

	/**
	 * Runs once before any test. The object file goes under Debug/src because
	 * testSourceFolderStock reads the user function names from that folder.
	 */
	@BeforeClass
	public static void buildProject() throws Exception {
		cleanLogDir();
		new File("src").mkdirs();
		new File("Debug/src").mkdirs();
		writeStringToFile(readFileAsString("../../example/src/squares.c"), "src/squares.c");
		executeSystemCommand("gcc -c src/squares.c -o Debug/src/squares.o");
		executeSystemCommand("gcc Debug/src/squares.o -o Debug/squares");
	}

	/**
	 * Returns the message of the AssertionError that the job must throw; if the job throws
	 * nothing, assertThrows fails the calling test.
	 */
	private static String failure(org.junit.function.ThrowingRunnable job) {
		return assertThrows(AssertionError.class, job).getMessage();
	}

	@Test
	public void testConversationIsLoggedInOrder() throws Exception {
		startProcess("talk", Arrays.asList("-x"));
		// The recorded arguments start with the absolute path of the executable, followed by the
		// extra arguments in the order given.
		assertEquals(Arrays.asList(executableFile.getAbsolutePath(), "-x"), programArguments);
		processInput.println("3");
		processInput.flush();
		assertEquals("3 squared is 9", getLineFromProcess(timeout, timeoutMessage));
		processInput.println("12");
		processInput.flush();
		assertEquals("12 squared is 144", getLineFromProcess(timeout, timeoutMessage));
		stopProcess();
		// The log interleaves what the test sent with what the program printed, in the order they
		// were exchanged: the "3" line comes before its reply.
		assertEquals("3\n3 squared is 9\n12\n12 squared is 144\n",
				readFileAsString(logDirPath + "/talk.txt"));
	}

	@Test
	public void testSilentProgramFailsWithTheGivenMessage() throws Exception {
		startProcess("silent", null);
		// Nothing is sent to the program, so no line arrives and getLineFromProcess must fail with
		// exactly the message it was given.
		assertEquals("no reply", failure(() -> getLineFromProcess(300, "no reply")));
	}

	@Test
	public void testMissingExecutableFails() throws Exception {
		String message = "Could not locate the executable in the Debug directory.";
		File debug = new File("Debug");
		File hidden = new File("Debug.hidden");
		assertTrue(debug.renameTo(hidden));
		try {
			assertEquals(message, failure(() -> startProcess("none", null)));
			debug.mkdir();
			// A Debug folder that holds only a makefile must still count as having no executable.
			writeStringToFile("all:\n", "Debug/makefile");
			assertEquals(message, failure(() -> startProcess("none", null)));
		} finally {
			// The finally block puts Debug back even when an assertion above fails, so other tests
			// still find the built program.
			removeDirectory(debug);
			assertTrue(hidden.renameTo(debug));
		}
	}

	@Test
	public void testVerifyFunctionAndCommentCounts() throws Exception {
		verifyFunctionAndCommentCounts(2, 6, 3, "squares");
		assertTrue(failure(() -> verifyFunctionAndCommentCounts(3, 6, 3, "squares"))
				.startsWith("Your source code appears to have only 2 fully-implemented functions"));
		assertTrue(failure(() -> verifyFunctionAndCommentCounts(2, 6, 4, "squares"))
				.startsWith("Your source code only had 3 valid comments."));
		assertTrue(failure(() -> verifyFunctionAndCommentCounts(1, 1, 0, "missing"))
				.startsWith("Did not find the file ./src/missing.c"));
		// twice is defined and called, but never declared
		writeStringToFile("int twice(int n) { return 2 * n; }\n"
				+ "int main(void) { return twice(1); }\n", "src/undeclared.c");
		// Only the object file is built. The check of twice fails because the source defines and
		// calls twice but has no separate declaration of it.
		executeSystemCommand("gcc -c src/undeclared.c -o Debug/src/undeclared.o");
		assertEquals("The program does not appear to have a declaration, definition, "
				+ "and invocation of twice.",
				failure(() -> verifyFunctionAndCommentCounts(1, 1, 0, "undeclared")));
	}

	@Test
	public void testValidCommentCountNeedsEnoughWords() {
		String src = "// one two three\n// one two\n/* one two three */ /* one\ntwo */ x = 1;";
		assertEquals(2, getValidCommentCount(3, src));
		assertEquals(4, getValidCommentCount(2, src));
	}

	@Test
	public void testSourceFolderStock() throws Exception {
		removeDirectory(new File("stock"));
		new File("stock").mkdir();
		writeStringToFile("int a;", "stock/a.c");
		writeStringToFile("int b;", "stock/b.h");
		writeStringToFile("notes", "stock/notes.txt");
		ArrayList<String> names = getSourceCodeFileNames("stock");
		Collections.sort(names);
		assertEquals(Arrays.asList("a.c", "b.h"), names);
		// The counts mean one .c file and one .h file.
		assertArrayEquals(new int[] { 1, 1 }, getSourceCodeFileTypeCounts(names));
		assertEquals("int a;\nint b;\n", getAllSourceCodeAsSingleString("stock", names));
		ArrayList<String> sources = new ArrayList<String>(Arrays.asList("squares.c", "squares.h"));
		assertEquals(Arrays.asList("main", "square"), getUserFunctionNames("Debug/src", sources));
		String src = readFileAsString("src/squares.c");
		assertTrue(isFunctionValid(src, "square"));
		assertTrue(isFunctionValid(src, "main"));
		assertFalse(isFunctionValid(src, "printf"));
	}

	@Test
	public void testDataFilesAndLogs() throws Exception {
		writeStringToFile("old", logDirPath + "/old.txt");
		new File(logDirPath + "/sub").mkdir();
		cleanLogDir();
		assertEquals(0, new File(logDirPath).list().length);
		// With true, the number of values (2) is written before the values.
		writeToFile(new int[] { 5, 7 }, "data.txt", true);
		assertEquals("2\n5\n7\n", readFileAsString("data.txt"));
		writeToFile(new int[] { 5, 7 }, "data.txt", false);
		assertEquals("5\n7\n", readFileAsString("data.txt"));
		assertTrue(generateTimeStampedFilename("run_", "txt")
				.matches("run_\\d{8}_\\d\\d_\\d\\d_\\d\\d_\\d{3}\\.txt"));
		// A dot given at the start of the extension must not be doubled.
		assertFalse(generateTimeStampedFilename("run_", ".txt").contains(".."));
	}

	@Test
	public void testReadUrlAsString() throws Exception {
		writeStringToFile("one\ntwo\n", "page.txt");
		assertEquals("onetwo", readUrlAsString(new File("page.txt").toURI().toString()));
	}

	@Test
	public void testExecuteSystemCommand() throws Exception {
		// The command's output ends with the line separator held in newline.
		assertEquals("hello" + newline, executeSystemCommand("echo hello"));
	}

	@Test
	public void testPlatform() {
		// This test assumes the suite runs on a Unix system.
		assertTrue(isUnix());
		assertFalse(isWindows() || isMac());
	}
}
