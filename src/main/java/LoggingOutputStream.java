import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands every byte that the test sends on to the program under test, and
 * writes the same bytes to the log first, so that the log keeps the order
 * of the conversation.  The log is closed by BasicTester.stopProcess().
 */
public class LoggingOutputStream extends FilterOutputStream {
	protected FileOutputStream logOutputStream;

	public LoggingOutputStream(OutputStream out, FileOutputStream logOutputStream) {
		super(out);
		this.logOutputStream = logOutputStream;
	}

	@Override
	public void write(int b) throws IOException {
		logOutputStream.write(b);
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Overridden so a block goes out in one call; FilterOutputStream's own version forwards
		// byte by byte through write(int).
		logOutputStream.write(b, off, len);
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// The log is flushed too, so it stays as current as what the program has been sent.
		logOutputStream.flush();
		out.flush();
	}
}
