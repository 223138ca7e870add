/*
 * Supports JUnit tests that drive a native executable through its standard input and output, and
 * check that program's C sources. startProcess picks the first executable regular file in ./Debug,
 * kills running copies of that name, launches it with the given arguments, and wraps its stdin and
 * stdout in LoggingOutputStream and LoggingInputStream, both given one log file stream under
 * logDirPath. Tests write through processInput and read replies with getLineFromProcess.
 * getLineFromProcess starts run() on a helper thread and polls the shared lineFromProcess field
 * until a line arrives or the timeout fails the test. tearDown calls stopProcess. The static
 * helpers read and write files, list .c/.h files, read text symbols from nm, and count functions
 * and comments, failing through Assert when minimums are not met.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/**
 * Implements Runnable so that getLineFromProcess can hand this instance to a new Thread whose
 * run() reads exactly one line.
 */
public class BasicTester implements Runnable {
	/**
	 * Non-null only between startProcess and stopProcess; stopProcess uses it as the "running"
	 * flag.
	 */
	public Process process;
	public Scanner processOutput;
	public PrintWriter processInput;

	public static String logDirPath = "./testlogs";
	public File logFile;
	public static String newline = System.getProperty("line.separator");
	public static String currentDirectory = System.getProperty("user.dir");
	public static String userName = System.getProperty("user.name");

	public String testDataDir = "sbcctestdata";
	
	public File executableFile = null;
	
	/**
	 * Shared between the polling thread and the reader thread: reset to null before each read, set
	 * to the line read, or to "" when reading fails.
	 */
	public String lineFromProcess = null;
	/**
	 * The message below states the 2 sec figure as text, so changing this value leaves the message
	 * out of step unless both are edited.
	 */
	public long timeout = 2000; // 2 sec.
	public String timeoutMessage =
			"No response from application for over 2 sec."  +
			"  A couple of reasons why this might happen are:" + 
			newline +
			"    1) The app doesn't have setvbuf(stdout, NULL, _IONBF, 0);" +
			" as it's first executable statement." + newline +
			"    2) One or more of the app's responses doesn't end with \\n.";

	protected List<String> programArguments;
	/**
	 * One stream is given to both the input and output wrappers, and stopProcess closes it before
	 * destroying the process.
	 */
	protected FileOutputStream logOutputStream; 

	// Patterns that can be used for processing comments
	protected static String multilineCommentPattern = "/\\*.*?\\*/";

	/**
	 * Without DOTALL the dot stops at a line terminator, so each match runs from // to the end of
	 * that line.
	 */
	protected static String singleLineCommentPattern = "//.*";

	public BasicTester() {
		super();
	}

	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Recursively deletes the log directory and recreates it empty; mkdirs also creates missing
	 * parents.
	 */
	protected static void cleanLogDir() throws IOException {
		File logDirFile = new File(logDirPath);
		removeDirectory(logDirFile);
		logDirFile.mkdirs();
	}

	@SuppressWarnings({ "unused", "resource" })
	protected void startProcess(String logFilename, List<String> arguments) 
			throws IOException, InterruptedException {
		// Default to .txt extension.
		if (!logFilename.endsWith(".txt")) {
			// For example "run1" becomes "run1.txt", while "run1.txt" is left as is.
			logFilename = logFilename + ".txt";
		}
		logFile = new File(logDirPath, logFilename);
		
		File debugDir = new File("./Debug");
		// listFiles returns null when ./Debug is missing or unreadable; its order is unspecified,
		// so with several executables which one is chosen is not defined.
		File[] files = debugDir.listFiles();
		executableFile = null;
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory() && file.canExecute()) {
					executableFile = file;
					break;
				}
			}	 
		}
		else {
			Assert.fail("Could not locate the executable in the Debug directory.");
		}
		if (executableFile != null) {
			// Any copies still running under the same file name are killed and awaited before
			// launch; on an OS matching none of the checks nothing is killed.
			ProcessBuilder killPb = null;
			if (isWindows()) {
				killPb = new ProcessBuilder("cmd", "/c", 
						"taskkill /F /IM " + executableFile.getName());
			}
			else if (isMac()) {
				killPb = new ProcessBuilder("killall", executableFile.getName());
			}
			else if (isUnix()) {
				killPb = new ProcessBuilder("killall", executableFile.getName());
			}
			if (killPb != null) {
				Process killP = killPb.start();
				killP.waitFor();
			}
			// The absolute path comes first so that ProcessBuilder treats it as the command,
			// followed by any extra arguments.
			programArguments = new ArrayList<String>();
			programArguments.add(executableFile.getAbsolutePath());
			if (arguments != null) {
				programArguments.addAll(arguments);
			}
			process = new ProcessBuilder(programArguments).start();
			// Creates or truncates the log file on each start.
			logOutputStream = new FileOutputStream(logFile);
			// This PrintWriter has no autoflush, so text reaches the process only after callers
			// flush it.
			processInput = new PrintWriter(
					new BufferedWriter(
						new OutputStreamWriter(
							new LoggingOutputStream(
								process.getOutputStream(),
								logOutputStream
							)
						)
					)
			);
			processOutput = new Scanner(
					new InputStreamReader(
						new LoggingInputStream(
							process.getInputStream(),
							logOutputStream
						)
					)
			);	
		}
		else {
			Assert.fail("Could not locate the executable in the Debug directory.");
		}
	}

	@After
	public void tearDown() throws Exception {
		stopProcess();
	}

	/**
	 * A second call, or a call before startProcess, does nothing because process is null.
	 */
	public void stopProcess() {
		if (process != null) {
			try {
				logOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			process.destroy();
			process = null;
		}
	}

	public static String executeSystemCommand(String commandLine) 
			throws IOException, InterruptedException {
		// exec splits the command line on whitespace. Only stdout is collected, and each line is
		// re-joined with the platform line separator.
		Process p = Runtime.getRuntime().exec(commandLine);
		p.waitFor();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuffer sb = new StringBuffer();
		String line = reader.readLine();
		while (line != null) {
			sb.append(line).append(newline);
			line = reader.readLine();
		}
		return sb.toString();
	}

	public static String readFileAsString(String filePath) throws IOException {
		// The buffer is sized to the file's length and filled by one read call; the bytes are
		// decoded with the platform default charset.
		byte[] buffer = new byte[(int) new File(filePath).length()];
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(filePath));
			f.read(buffer);
		} finally {
			if (f != null) {
				try { f.close(); } catch (IOException ignored) { }
			}
		}
		return new String(buffer);
	}

	public static void writeStringToFile(String text, String filePath) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(filePath));
		out.write(text);
		out.close();
	}

	public static void writeToFile(int[] data, String filePath, boolean firstLineIsLength)
			throws IOException {
		// Initial capacity assumes about ten characters per value.
		StringBuilder sb = new StringBuilder(data.length * 10);
		if (firstLineIsLength) {
			// For example, {5, 7} with firstLineIsLength gives "2", "5", "7", each followed by the
			// line separator.
			sb.append(Integer.toString(data.length)).append(newline);	
		}
		for (int ndx = 0; ndx < data.length; ndx++) {
			sb.append(Integer.toString(data[ndx])).append(newline);
		}
		writeStringToFile(sb.toString(), filePath);
	}

	public static String readUrlAsString(String url)
			throws IOException {
	    URL test = new URL(url);
	    URLConnection uc = test.openConnection();
	    // readLine drops line terminators and the lines are appended with nothing between them, so
	    // the result is one line.
	    BufferedReader in = new BufferedReader(
	                          new InputStreamReader(
	                          uc.getInputStream()));
	    StringBuilder sb = new StringBuilder();
	    String inputLine;
	    while ((inputLine = in.readLine()) != null) {
	        sb.append(inputLine);
	    }
	    in.close();
	    return sb.toString();
	}

	/**
	 * Not recursive; returns bare file names without the directory, and an empty list when srcPath
	 * cannot be listed.
	 */
	public static ArrayList<String> getSourceCodeFileNames(String srcPath) {
		ArrayList<String> sourceCodeFileNames = new ArrayList<String>();
		File srcDir = new File(srcPath);
		File[] files = srcDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory()) {
					if (file.getName().endsWith(".c") ||
						file.getName().endsWith(".h")) {
						sourceCodeFileNames.add(file.getName());
					}
				}
			}	 
		}
		return sourceCodeFileNames;
	}

	public static int[] getSourceCodeFileTypeCounts(
			ArrayList<String> sourceCodeFileNames) {
		// Index 0 counts .c names and index 1 counts .h names; for example, ["a.c", "b.c", "a.h"]
		// gives {2, 1}.
		int[] sourceCodeFileTypeCounts = new int[2];
		
		for (String filename : sourceCodeFileNames) {
			if (filename.endsWith(".c")) {
				sourceCodeFileTypeCounts[0]++;
			}
			else if (filename.endsWith(".h")) {
				sourceCodeFileTypeCounts[1]++;
			}
		}
		return sourceCodeFileTypeCounts;
	}

	public static String getAllSourceCodeAsSingleString(String srcDir,
			ArrayList<String> sourceCodeFileNames) throws IOException {
		StringBuilder allSourceCode = new StringBuilder();

		for (String filename : sourceCodeFileNames) {
			// A "\n" follows each file so that the last line of one file never joins the first
			// line of the next.
			allSourceCode.append(
					readFileAsString(srcDir + File.separator + filename))
					.append("\n"); 

		}
		return allSourceCode.toString();
	}

	public static ArrayList<String> getUserFunctionNames(String binaryPath,
			ArrayList<String> sourceCodeFilenames) throws IOException, InterruptedException {
		ArrayList<String> userFunctionNames = new ArrayList<String>();
		for (String filename : sourceCodeFilenames) {
			// Ignore header files:
			if (filename.endsWith(".c")) {
				// Removing the last two characters maps "list.c" to binaryPath/list.o.
				String objectPath = binaryPath + File.separator +
						filename.substring(0, filename.length() - 2) + ".o"; 
				String output = executeSystemCommand("nm " + objectPath);
				String[] lines = output.split(newline);
				for (String line : lines) {
					// An nm line such as "0000 T _foo" splits into two parts only when it holds "
					// T "; leading underscores are then stripped, giving "foo".
					String[] parts = line.split(" T ");
					if (parts.length == 2) {
						String functionName = parts[1];
						while(functionName.startsWith("_")) {
							functionName = functionName.substring(1);
						}
						userFunctionNames.add(functionName);
					}
				}
			}
		}
		return userFunctionNames;
	}

	/**
	 * split treats functionName as a regex, and String.split drops trailing empty strings.
	 * Reaching 4 parts needs at least three occurrences, for example declaration, definition and
	 * call. Any substring match counts, including inside longer names.
	 */
	public static boolean isFunctionValid(String source, String functionName) {
		boolean isValid = true; 
		String[] srcParts = source.split(functionName);
		if (!functionName.equals("main")) {
			// Make sure that the function, other than main() is declared,
			// defined and called in the source code.
			if (srcParts.length < 4) {
				isValid = false;
			}
		}
		return isValid;
	}

	public static void verifyFunctionAndCommentCounts(
			int minimumFunctionCount, 
			int minimumNumberOfWordsInComment, 
			int minimumNumberOfValidComments,
			String sourceCodeBaseFilename) 
					throws IOException, InterruptedException {
		String srcPath = "./src/" + sourceCodeBaseFilename + ".c";
		File srcFile = new File(srcPath);
		if (!srcFile.exists()) {
			Assert.fail(formatMessage("Did not find the file " + srcPath + newline + 
					"Possible cause:  Your main source code file has not " +
					"been renamed to " + sourceCodeBaseFilename + ".c."));
		}
		String src = readFileAsString(srcPath);
		// The object path is relative to the working directory and is built from the same base
		// name as the source file.
		String output = executeSystemCommand("nm Debug/src/" + sourceCodeBaseFilename + ".o");
		String[] lines = output.split(newline);
		int validFunctionCount = 0;
		if (lines.length == 0) {
			Assert.fail(formatMessage("Couldn't find your main object file at Debug/src/" +
					sourceCodeBaseFilename + ".o"));
		}
		else if (!lines[0].startsWith("nm: can't open file:")) {
			// If the 'nm Debug' command output didn't produce an error, then 
			// evaluate the function definitions in the command's output.
			for (String line : lines) {
				String[] parts = line.split(" T ");
				if (parts.length == 2) {
					String functionName = parts[1];
					while(functionName.startsWith("_")) {
						functionName = functionName.substring(1);
					}
					// Applies the same three-occurrence rule as isFunctionValid, but fails the
					// test at the first function that misses it.
					String[] srcParts = src.split(functionName);
					if (!functionName.equals("main")) {
						// Make sure that the function, other than main() is declared,
						// defined and called in the source code.
						if (srcParts.length < 4) {
							Assert.fail(formatMessage("The program does not appear to have " +
									"a declaration, definition, and invocation of " +
									functionName + "."));
						}
						else {
							validFunctionCount++;
						}
					}
					else {
						// If main is defined, then count it as valid function
						validFunctionCount++;
					}
				}
			}
			if (validFunctionCount < minimumFunctionCount) {
				Assert.fail(formatMessage("Your source code appears to have only " + 
					validFunctionCount + " fully-implemented functions " +
					"(declaration, definition, invocation) in it, " + 
						"but it needs to have at least " + 
					minimumFunctionCount + " fully-implemented functions in it, including main."));
			}
		}
		else {
			Assert.fail(formatMessage(lines[0]));
		}

		// Reached only if the function checks above did not already fail the test.
		int validCommentCount = getValidCommentCount(
				minimumNumberOfWordsInComment, src);
		if (validCommentCount < minimumNumberOfValidComments) { 
			Assert.fail(formatMessage("Your source code only had " +
					validCommentCount + " valid comments.  " +
					"The source code must have at least " +
					minimumNumberOfValidComments + " good comments.  " + 
					"Each comment must have at least " +
					minimumNumberOfWordsInComment + " words."));
		}
	}

	public static int getValidCommentCount(int minimumNumberOfWordsInComment,
			String src) {
		int validCommentCount = 0;

		// Need to +1 in the comparison below, because the "//" marker
		// is split off as a token of its own.
		Pattern p = Pattern.compile(singleLineCommentPattern);
		Matcher m = p.matcher(src);
		while (m.find()) {
			// Splitting on single whitespace characters means "// add two numbers" yields 4
			// tokens, so with a minimum of 3 words it counts as valid.
			String[] words = m.group().split("\\s");
			if (words.length >= minimumNumberOfWordsInComment+1) {
				validCommentCount++;
			}
		}
		
		// Need to +2 in the case of block comments, because the opening
		// and closing markers are each split off as tokens of their own.
		p = Pattern.compile(multilineCommentPattern, Pattern.DOTALL);
		m = p.matcher(src);
		while (m.find()) {
			String[] words = m.group().split("\\s");
			if (words.length >= minimumNumberOfWordsInComment+2) {
				validCommentCount++;
			}
		}
		return validCommentCount;
	}

	public static String generateTimeStampedFilename(String prefix, String extension) {
		StringBuilder sb = new StringBuilder(prefix);
		Date d = new Date();
		// The name is the prefix, then year, month and day, then underscore-separated hours,
		// minutes, seconds and milliseconds, then the extension; a dot is added only if the
		// extension lacks one.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS");
		sb.append(formatter.format(d));
		if (!extension.startsWith(".")) {
			sb.append(".");
		}
		sb.append(extension);
		return sb.toString();
	}

	public static boolean isWindows() {
		 
		// A case-insensitive substring test on os.name; startProcess checks Windows first, then
		// Mac, then Unix.
		String os = System.getProperty("os.name").toLowerCase();
		//windows
	    if (os.indexOf("win") >= 0) {
	    	return true;
	    }
	    return false;
	}
 
	public static boolean isMac() {
		 
		String os = System.getProperty("os.name").toLowerCase();
	    //mac
	    if (os.indexOf("mac") >= 0) {
	    	return true;
	    }
	    return false;
	}
 
	public static boolean isUnix() {
	 
		String os = System.getProperty("os.name").toLowerCase();
		//linux
		if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each call starts a new reader thread and checks every 100 ms. The timeout can therefore be
	 * overrun by up to about one sleep interval before Assert.fail throws. The parameter shadows
	 * the timeoutMessage field.
	 */
	public String getLineFromProcess(long timeoutInMs, String timeoutMessage) {
		lineFromProcess = null;
		
		long waitStartTime = System.currentTimeMillis();
		new Thread(this).start();
		boolean done = false;
		while (!done) {
			if (lineFromProcess != null) {
				done = true;
			}
			else {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - waitStartTime) > timeoutInMs) {
					Assert.fail(formatMessage(timeoutMessage));
				}
				try {
					Thread.sleep(100);
				}
				catch (Exception ex) {
					// Nothing to do here, just continue
				}
			}
		}
		return lineFromProcess;
	}
	/**
	 * Every failure message in this class passes through here unchanged, which gives one place to
	 * change their format.
	 */
	public static String formatMessage(String message) {
		return message;
	}

	@Override
	public void run() {
		try {
			// nextLine blocks until a full line arrives; at end of stream it throws, and the ""
			// set below ends the polling loop at once, with no timeout.
			lineFromProcess = processOutput.nextLine();
		}
		catch (Exception ex) {
			// We'll handle the timeout with the timeout assert.
			lineFromProcess = "";
		}
	}

	/**
	 * Returns true when the directory does not exist, and false for null or for a plain file. It
	 * deletes depth-first and stops at the first entry that cannot be deleted, which can leave
	 * part of the tree in place.
	 */
	public static boolean removeDirectory(File directory) {
	    if (directory == null)
	        return false;
	    if (!directory.exists())
	        return true;
	    if (!directory.isDirectory())
	        return false;
	 
	    String[] list = directory.list();
	 
	    // File.list() returns null if the directory can't be read.
	    if (list != null) {
	        for (int i = 0; i < list.length; i++) {
	            File entry = new File(directory, list[i]);
	            if (entry.isDirectory())
	            {
	                if (!removeDirectory(entry))
	                    return false;
	            }
	            else
	            {
	                if (!entry.delete())
	                    return false;
	            }
	        }
	    }
	    return directory.delete();
	}


}
