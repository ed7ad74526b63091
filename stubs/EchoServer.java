// A plain stand-in for the server that UrlSession talks to, which can't be had here: not the real one.
// It listens on the loopback port given on its command line (0 for any free one), a thread for each
// connection, and speaks the session's wire format: a writeUTF packet whose bytes after the 2-byte length
// are XORed with the second length byte, or the first where that is 0. The first packet of a connection
// is the opening message: it is printed and gets no reply. Each later packet is printed, line by line
// with its fields, and echoed back in one packet. Run: java stubs/EchoServer.java PORT
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class EchoServer implements Runnable
{
	private final Socket socket;

	public EchoServer(Socket socket)
	{
		this.socket = socket;
	}

	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("EchoServer listening on 127.0.0.1:" + server.getLocalPort());

		while (true) {
			(new Thread(new EchoServer(server.accept()))).start();
		}
	}

	// Masks or unmasks a whole packet in place, as BaseSession.xor(b, 2) does
	private static byte[] xor(byte[] b)
	{
		byte key = b[1] == 0 ? b[0] : b[1];

		for (int i = 2; i < b.length; ++i) {
			b[i] = (byte)(b[i] ^ key);
		}

		return b;
	}

	public void run()
	{
		try {
			DataInputStream in = new DataInputStream(this.socket.getInputStream());
			OutputStream out = this.socket.getOutputStream();

			for (boolean opening = true; ; opening = false) {
				int length = in.readUnsignedShort();
				byte[] packet = new byte[length + 2];
				packet[0] = (byte)(length >>> 8);
				packet[1] = (byte)length;
				in.readFully(packet, 2, length);
				String text = (new DataInputStream(new ByteArrayInputStream(xor(packet)))).readUTF();
				if (opening) {
					System.out.println("opening: " + text);
					continue;
				}

				for (String line : text.split("\r")) {
					System.out.println("line: " + String.join(" | ", line.split("\u001c", -1)));
				}

				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				(new DataOutputStream(reply)).writeUTF(text);
				out.write(xor(reply.toByteArray()));
				out.flush();
			}
		}
		catch (IOException e) {
			System.out.println("closed: " + e);
		}

		try {
			this.socket.close();
		}
		catch (IOException e) {
			;
		}
	}
}
