import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands on every byte that the program under test prints, and writes the
 * same bytes to the log as they are read.  The log is closed by
 * BasicTester.stopProcess().
 */
public class LoggingInputStream extends FilterInputStream {
	protected FileOutputStream logOutputStream;

	public LoggingInputStream(InputStream in, FileOutputStream logOutputStream) {
		super(in);
		this.logOutputStream = logOutputStream;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		// -1 marks end of stream and is not a byte, so nothing is logged for it.
		if (b != -1) {
			logOutputStream.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		// count is -1 at end of stream and may be 0 when len is 0; only bytes actually read are
		// logged.
		if (count > 0) {
			logOutputStream.write(b, off, count);
		}
		return count;
	}
}
