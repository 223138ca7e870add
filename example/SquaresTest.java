import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A teacher's test class for the program in src/squares.c, run from this
 * folder once the program is built into Debug/ (see ./run).
 */
public class SquaresTest extends BasicTester {

	/**
	 * Runs once before the tests so the log folder holds only this run's conversations.
	 */
	@BeforeClass
	public static void setUpClass() throws IOException {
		cleanLogDir();
	}

	@Test
	public void testSquares() throws Exception {
		startProcess("testSquares", null);
		processInput.println("3");
		// Without the flush the line may stay buffered, so the program never answers and the read
		// fails with timeoutMessage.
		processInput.flush();
		assertEquals("3 squared is 9", getLineFromProcess(timeout, timeoutMessage));
		processInput.println("12");
		processInput.flush();
		assertEquals("12 squared is 144", getLineFromProcess(timeout, timeoutMessage));
	}

	@Test
	public void testFunctionsAndComments() throws Exception {
		// main and square, and three comments of at least six words
		verifyFunctionAndCommentCounts(2, 6, 3, "squares");
	}
}
