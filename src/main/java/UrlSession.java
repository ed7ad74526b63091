/*
 * One session runs over a stream connection that the first send opens on a worker thread. Each
 * outgoing line is fields joined by 0x1C and ended by CR, framed with writeUTF and masked. Replies
 * are read the same way and split into fields for the listener. Mode 0 alternates one write and
 * one read until the queue is empty and then closes. Other modes start a writer thread that waits
 * on this object's monitor while run keeps reading, and stop and close clear worker to end the
 * session.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class UrlSession extends BaseSession
{
	private StreamConnection connection;
	private static Hashtable sessions = new Hashtable();

	public UrlSession(int mode, int sessionId, String url, String initialMessage, SessionListener listener)
	{
		this.mode = mode;
		this.sessionId = sessionId;
		this.url = url;
		this.initialMessage = initialMessage;
		this.listener = listener;
		// Registers the session in the shared table by id, replacing any earlier entry with the
		// same id.
		sessions.put(new Integer(sessionId), this);
	}

	protected final void close()
	{
		try {
			Debug.log("CloseSocket");
			// Clearing worker first lets the writer thread leave its loop once the queue is empty,
			// and the notify below wakes it if it is waiting.
			this.worker = null;
			super.close();
			if (this.connection != null) {
				try {
					this.connection.close();
				}
				catch (IOException e) {
					;
				}

				this.connection = null;
			}

			synchronized (this) {
				this.notify();
			}

			this.listener.setStatus(0);
		}
		catch (Exception e) {
			;
		}

	}

	public final void handleError(IOException error)
	{
		this.close();
		if (error instanceof ConnectionNotFoundException) {
			this.listener.onError(0, this.sessionId);
		} else if (error instanceof InterruptedIOException) {
			this.listener.onError(1, this.sessionId);
		} else if (error instanceof EOFException) {
			// An end of stream on session 1 gets its own code 9, while other sessions report code
			// 2.
			if (this.sessionId == 1) {
				this.listener.onError(9, this.sessionId);
			} else {
				this.listener.onError(2, this.sessionId);
			}
		} else if (error instanceof UnsupportedEncodingException) {
			this.listener.onError(3, this.sessionId);
		} else if (error instanceof UTFDataFormatException) {
			this.listener.onError(4, this.sessionId);
		} else {
			this.listener.onError(6, this.sessionId);
		}

	}

	// Reads one length-prefixed, XOR-masked UTF packet and dispatches each CR-terminated line
	private void readResponse() throws IOException
	{
		try {
			int length = this.input.readUnsignedShort();
			// The two length bytes are put back in front so readUTF can parse the frame and xor
			// derives the same key the sender used.
			byte[] packet = new byte[length + 2];
			packet[0] = (byte)(length >>> 8);
			packet[1] = (byte)length;
			this.input.readFully(packet, 2, length);
			DataInputStream packetIn = new DataInputStream(new ByteArrayInputStream(this.xor(packet, 2)));
			String text = DataInputStream.readUTF(packetIn);
			this.listener.setStatus(4);

			int lineEnd;
			// Only CR-terminated lines are handled, and lines shorter than three characters and
			// any text after the last CR are dropped.
			while ((lineEnd = text.indexOf('\r')) >= 0) {
				String line = text.substring(0, lineEnd);
				text = text.substring(lineEnd + 1);
				if (line.length() >= 3) {
					String command = line.substring(0, 3);
					if (!command.equals("IDL")) {
						Debug.log((new StringBuffer()).append(">>>").append(line).toString());
					}

					// The first three characters are the command, and fields start at index 4,
					// skipping the character that follows it.
					this.listener.onMessage(split(command, line.substring(Math.min(4, line.length())), '\u001c'));
				}
			}

			if (this.sendQueue.isEmpty()) {
				this.listener.setStatus(0);
			}
		}
		catch (RuntimeException e) {
			;
		}

	}

	public final void run()
	{
		try {
			Debug.log((new StringBuffer()).append("URL:").append(this.url).toString());
			this.connection = (StreamConnection)Connector.open(this.url, Connector.READ_WRITE, true);
			this.input = this.connection.openDataInputStream();
			this.output = this.connection.openOutputStream();
			this.byteBuffer.reset();
			this.listener.setStatus(2);
			this.dataOut.writeUTF(this.initialMessage);
			Debug.log((new StringBuffer()).append("<<<").append(this.initialMessage).toString());
			this.output.write(this.xor(this.byteBuffer.toByteArray(), 2));
			this.output.flush();
			if (this.mode == 0) {
				while (!this.sendQueue.isEmpty()) {
					this.writeNext();
					this.readResponse();
				}

				this.close();
			} else {
				(new Thread() {
					public final void run() {
						// Keeps running while the session is live or messages remain, so after
						// stop the queue is still flushed before closing.
						while (UrlSession.this.worker != null || !UrlSession.this.sendQueue.isEmpty()) {
							synchronized (UrlSession.this) {
								if (UrlSession.this.sendQueue.isEmpty()) {
									try {
										UrlSession.this.wait();
									}
									catch (InterruptedException e) {
										;
									}
								}
							}

							try {
								while (!UrlSession.this.sendQueue.isEmpty()) {
									UrlSession.this.writeNext();
								}
							}
							catch (IOException e) {
								UrlSession.this.handleError(e);
								break;
							}
						}

						UrlSession.this.close();
					}
				}).start();

				// close sets connection to null, which ends this read loop.
				while (this.connection != null) {
					this.readResponse();
				}
			}
		}
		catch (IOException e) {
			// An error that arrives after stop or close has cleared worker is not reported.
			if (this.worker != null) {
				this.handleError(e);
			}
		}
		catch (SecurityException e) {
			this.listener.onError(7, this.sessionId);
		}
		catch (Exception e) {
			this.listener.onError(6, this.sessionId);
		}

	}

	// Writes the first queued message and removes it from the queue
	private void writeNext() throws IOException
	{
		try {
			// The message is removed only after a successful write, so on an IOException it stays
			// at the head of the queue. An empty queue throws a RuntimeException that is swallowed
			// below.
			String message = (String)this.sendQueue.firstElement();
			this.byteBuffer.reset();
			this.listener.setStatus(2);
			this.dataOut.writeUTF(message);
			this.output.write(this.xor(this.byteBuffer.toByteArray(), 2));
			this.output.flush();
			this.sendQueue.removeElementAt(0);
			System.out.println((new StringBuffer()).append("<<<").append(message).toString());
		}
		catch (RuntimeException e) {
			;
		}

	}

	public final boolean send(String[] fields)
	{
		try {
			boolean queued = false;

			for (int i = 0; i < fields.length - 1; ++i) {
				this.lineBuffer.append(fields[i]).append('\u001c');
			}

			String line = this.lineBuffer.append(fields[fields.length - 1]).append('\r').toString();
			long now = System.currentTimeMillis();
			// A repeat of the last message is only sent again after more than a second
			if (!line.equals(this.lastMessage) || now - this.lastSendTime > 1000L) {
				if (line.length() > 5 && !line.substring(0, 5).equals("CHT 1")) {
					this.listener.setStatus(1);
				}

				this.sendQueue.addElement(line);
				this.lastMessage = line;
				queued = true;
				// The first send starts run on a new thread, and later sends only enqueue.
				if (this.worker == null) {
					(this.worker = new Thread(this)).start();
				}

				// In mode 1 this wakes the writer thread waiting on the monitor.
				if (this.mode == 1) {
					synchronized (this) {
						this.notify();
					}
				}
			}

			this.lineBuffer.setLength(0);
			// lastSendTime moves on every call, even a suppressed one. The same line sent at 0,
			// 800 and 1700 ms is queued only at 0, because each gap is under 1000 ms.
			this.lastSendTime = now;
			return queued;
		}
		catch (Exception e) {
			return false;
		}
	}

	public final void stop()
	{
		this.worker = null;
		synchronized (this) {
			this.notify();
		}
	}

	public final void cancel()
	{
		// The queue is cleared after close, so the writer thread finds an empty queue and a null
		// worker and exits.
		this.close();
		this.sendQueue.removeAllElements();
	}
}
