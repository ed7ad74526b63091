/*
 * Starts EchoServer once on a free loopback port, then drives UrlSession through send, stop and
 * cancel and checks what each session reports to a Recorder. Session callbacks arrive on other
 * threads, so Recorder records under its own lock and wakes await, which polls with a deadline.
 * Errors are recorded as "code on sessionId" strings, so one list can hold the reports of several
 * sessions. handleError and BaseSession.split are also called directly, without a connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

// Drives UrlSession as its caller does, against the stand-in server from stubs/ on a loopback port
public class UrlSessionTest
{
	/**
	 * Set once by startServer before any test runs, and shared by every test that needs a live
	 * server.
	 */
	private static String url;

	// Records what the session tells its caller
	static final class Recorder implements SessionListener
	{
		final Vector<Integer> statuses = new Vector<Integer>();
		final Vector<String> errors = new Vector<String>();
		final Vector<String> messages = new Vector<String>();

		public synchronized void setStatus(int status)
		{
			this.statuses.addElement(status);
			// Wakes await so it rechecks its condition now rather than at the end of its 50 ms
			// wait.
			this.notifyAll();
		}

		public synchronized void onError(int code, int sessionId)
		{
			this.errors.addElement(code + " on " + sessionId);
			this.notifyAll();
		}

		public synchronized void onMessage(String[] fields)
		{
			this.messages.addElement(String.join("|", fields));
			this.notifyAll();
		}

		// Waits at most ten seconds for done, then fails if it still doesn't hold
		synchronized void await(BooleanSupplier done) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 10000L;
			// wait releases the lock, letting callbacks record. The 50 ms bound rechecks the
			// deadline even if no callback comes.
			while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
				this.wait(50);
			}

			// The failure text carries everything recorded so far, which shows how far the session
			// got.
			assertTrue("timed out; statuses " + this.statuses + ", errors " + this.errors + ", messages " + this.messages, done.getAsBoolean());
		}

		// Waits for a status 0 after the first count statuses
		void awaitClosed(int count) throws InterruptedException
		{
			// Only statuses after index count are checked, so a 0 reported by an earlier close
			// can't end the wait. For example, with count 5, a 0 at index 3 is ignored.
			this.await(() -> this.statuses.subList(count, this.statuses.size()).contains(0));
		}
	}

	private static int freePort() throws IOException
	{
		// Port 0 lets the system choose. Closing the socket frees the port, and the tests also use
		// this to get an address where nothing listens.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		final int port = freePort();
		Thread server = new Thread()
		{
			public void run()
			{
				try {
					// EchoServer.main loops until accept fails, and that failure ends this thread
					// quietly.
					EchoServer.main(new String[] { String.valueOf(port) });
				}
				catch (IOException e) {
					;
				}
			}
		};
		// A daemon thread lets the JVM exit when the tests finish, even though the server loop
		// never returns.
		server.setDaemon(true);
		server.start();
		url = "socket://127.0.0.1:" + port;

		// Tries to connect up to 201 times, 50 ms apart, about ten seconds in all, then rethrows
		// the last failure.
		for (int tries = 0; ; ++tries) {
			try {
				(new Socket("127.0.0.1", port)).close();
				return;
			}
			catch (IOException e) {
				if (tries == 200) {
					throw e;
				}

				Thread.sleep(50);
			}
		}
	}

	@Test
	public void modeZeroSendsEachMessageAndReadsItsReply() throws Exception
	{
		Recorder listener = new Recorder();
		UrlSession session = new UrlSession(0, 2, url, "LOGIN test", listener);
		assertTrue(session.send(new String[] { "CHT 2", "hello" }));
		assertTrue(session.send(new String[] { "CHT 3", "", "world" }));
		assertTrue(session.send(new String[] { "IDL" }));
		// A last status of 0 means the session closed after all three replies came back.
		listener.await(() -> listener.messages.size() == 3 && listener.statuses.lastElement() == 0);
		// The IDL reply arrives as two fields, the second of them empty.
		assertEquals(Arrays.asList("CHT|2|hello", "CHT|3||world", "IDL|"), listener.messages);
		// 1, 2 and 4 are queued, sending and received, as SessionListener lists them.
		assertTrue(listener.statuses.containsAll(Arrays.asList(1, 2, 4)));
	}

	@Test
	public void chtOneMessageIsNotMarkedQueued() throws Exception
	{
		Recorder listener = new Recorder();
		assertTrue((new UrlSession(0, 2, url, "LOGIN test", listener)).send(new String[] { "CHT 1", "hi" }));
		listener.await(() -> listener.messages.size() == 1 && listener.statuses.lastElement() == 0);
		assertFalse(listener.statuses.contains(1));
	}

	@Test
	public void modeOneKeepsTheConnectionUntilStopped() throws Exception
	{
		Recorder listener = new Recorder();
		UrlSession session = new UrlSession(1, 2, url, "LOGIN test", listener);
		assertTrue(session.send(new String[] { "MSG", "first" }));
		listener.await(() -> listener.messages.size() == 1);
		assertTrue(session.send(new String[] { "MSG", "second" }));
		listener.await(() -> listener.messages.size() == 2);
		assertEquals(Arrays.asList("MSG|first", "MSG|second"), listener.messages);
		// In mode 1 the input stays open between sends, and stop sets it to null.
		assertTrue(session.input != null);
		int count = listener.statuses.size();
		session.stop();
		listener.awaitClosed(count);
		assertTrue(session.input == null);

		// a read that fails is reported, and the session closes
		UrlSession dropped = new UrlSession(1, 3, url, "LOGIN test", listener);
		dropped.send(new String[] { "MSG", "third" });
		listener.await(() -> listener.messages.size() == 3);
		// Closing the stream from the test thread makes the session's pending read fail. That
		// failure is expected as code 6 on session 3.
		dropped.input.close();
		listener.await(() -> listener.errors.size() == 1);
		assertEquals("6 on 3", listener.errors.firstElement());
	}

	@Test
	public void cancelClosesAndDropsTheQueue() throws Exception
	{
		Recorder listener = new Recorder();
		UrlSession session = new UrlSession(1, 2, url, "LOGIN test", listener);
		session.send(new String[] { "MSG", "first" });
		listener.await(() -> listener.messages.size() == 1);
		int count = listener.statuses.size();
		session.cancel();
		listener.awaitClosed(count);
		assertTrue(session.input == null);

		// a session that could not open keeps its message queued until cancelled
		Recorder failed = new Recorder();
		UrlSession unsent = new UrlSession(1, 4, "socket://127.0.0.1:" + freePort(), "LOGIN test", failed);
		unsent.send(new String[] { "MSG", "unsent" });
		failed.await(() -> failed.errors.size() == 1);
		// After a failed open the message stays in sendQueue, and cancel empties the queue.
		assertEquals(1, unsent.sendQueue.size());
		unsent.cancel();
		assertTrue(unsent.sendQueue.isEmpty());
	}

	@Test
	public void failuresAreReportedOnce() throws Exception
	{
		Recorder listener = new Recorder();
		(new UrlSession(0, 5, "socket://127.0.0.1:" + freePort(), "LOGIN test", listener)).send(new String[] { "MSG", "x" });
		(new UrlSession(0, 6, "nosuch://127.0.0.1:1", "LOGIN test", listener)).send(new String[] { "MSG", "x" });
		char[] tooLong = new char[70000];
		Arrays.fill(tooLong, 'a');
		(new UrlSession(0, 7, url, new String(tooLong), listener)).send(new String[] { "MSG", "x" });
		(new UrlSession(0, 8, url, "LOGIN test", listener)).send(new String[] { "MSG", new String(tooLong) });
		(new UrlSession(1, 9, url, "LOGIN test", listener)).send(new String[] { "MSG", new String(tooLong) });
		listener.await(() -> listener.errors.size() >= 5);
		// Once five errors have arrived, waits a little longer so that a late duplicate report
		// would push the count past five.
		Thread.sleep(200);
		assertEquals(5, listener.errors.size());
		// 6 is a refused port and 0 an unknown scheme. 70000 characters exceed the 65535-byte
		// limit of a writeUTF string, and 4 is the code the next test expects for
		// UTFDataFormatException.
		assertTrue(listener.errors.containsAll(Arrays.asList("6 on 5", "0 on 6", "4 on 7", "4 on 8", "4 on 9")));
		assertTrue(listener.messages.isEmpty());
	}

	@Test
	public void handleErrorMapsEachFailureToItsCode()
	{
		Recorder listener = new Recorder();
		(new UrlSession(0, 1, url, "", listener)).handleError(new EOFException());
		UrlSession session = new UrlSession(0, 3, url, "", listener);
		session.handleError(new EOFException());
		session.handleError(new InterruptedIOException());
		session.handleError(new UnsupportedEncodingException());
		session.handleError(new UTFDataFormatException());
		session.handleError(new IOException());
		assertEquals(Arrays.asList("9 on 1", "2 on 3", "1 on 3", "3 on 3", "4 on 3", "6 on 3"), listener.errors);
	}

	@Test
	public void repeatWithinOneSecondIsNotQueued() throws Exception
	{
		Recorder listener = new Recorder();
		UrlSession session = new UrlSession(0, 2, url, "LOGIN test", listener);
		assertTrue(session.send(new String[] { "MSG", "same" }));
		// Repeating identical fields at once returns false and adds nothing, while different
		// fields are still accepted.
		assertFalse(session.send(new String[] { "MSG", "same" }));
		assertTrue(session.send(new String[] { "MSG", "other" }));
		listener.await(() -> listener.messages.size() == 2 && listener.statuses.lastElement() == 0);
		assertEquals(Arrays.asList("MSG|same", "MSG|other"), listener.messages);
	}

	@Test
	public void splitKeepsEmptyFieldsAndPutsTheHeadFirst()
	{
		assertEquals(Arrays.asList("CHT", "2", "", "hi"), Arrays.asList(BaseSession.split("CHT", "2\u001c\u001chi", '\u001c')));
		// An empty head is left out of the result, and a trailing separator yields a trailing
		// empty field.
		assertEquals(Arrays.asList("a", ""), Arrays.asList(BaseSession.split("", "a\u001c", '\u001c')));
	}
}
