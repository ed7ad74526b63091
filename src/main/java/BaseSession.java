/*
 * Shared state and helpers for a network session that runs on its own thread. Outgoing messages
 * are queued as strings, encoded through dataOut into byteBuffer, masked with xor and written to
 * output, while replies are read from input. Subclasses supply send, stop and cancel, close
 * releases both streams, and split turns a received line into fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public abstract class BaseSession implements Runnable
{
	protected ByteArrayOutputStream byteBuffer;
	protected Vector sendQueue;
	protected String initialMessage;
	protected StringBuffer lineBuffer;
	protected DataInputStream input;
	protected OutputStream output;
	protected DataOutputStream dataOut;
	protected int sessionId;
	protected String lastMessage;
	protected SessionListener listener;
	protected String url;
	protected long lastSendTime = System.currentTimeMillis();
	public int mode;
	protected volatile Thread worker;
	public static String[] messages = {
		"指定的网络路径没有找到", //0
		"连接中断", //1
		"读取的数据不完整", //2
		"发现无法显示的字符", //3
		"读取的字符编码有误", //4
		"网络繁忙,请稍候再试", //5
		"您的网络信号微弱，请重新尝试", //6
		"您取消了网络连接", //7
		"收到错误的响应" //8
	};

	public BaseSession()
	{
		lastMessage = "";
		sendQueue = new Vector();
		lineBuffer = new StringBuffer();
		byteBuffer = new ByteArrayOutputStream();
		// dataOut writes into byteBuffer, so resetting byteBuffer before each writeUTF leaves
		// exactly one length-prefixed frame to send.
		dataOut = new DataOutputStream(byteBuffer);
	}

	protected void close()
	{
		if (input != null) {
			try {
				input.close();
			}
			catch (IOException e) {
				;
			}

			input = null;
		}

		if (output != null) {
			try {
				output.close();
			}
			catch (IOException e) {
				;
			}

			output = null;
		}

	}

	// XORs the bytes from offset on with the second header byte, or the first one when the second is zero
	protected final byte[] xor(byte[] b, int offset)
	{
		// In a writeUTF frame b[0] and b[1] hold the big-endian length, so the key is its low
		// byte: length 0x0105 gives key 0x05, and length 0x0200 falls back to 0x02. Starting at
		// offset 2 keeps the header unmasked.
		byte key = b[1] == 0 ? b[0] : b[1];

		for (int i = offset; i < b.length; ++i) {
			b[i] = (byte)(b[i] ^ key);
		}

		return b;
	}

	public abstract boolean send(String[] fields);

	public abstract void stop();

	public abstract void cancel();

	// Splits text at separator; a non-empty head becomes the first element
	public static final String[] split(String head, String text, char separator)
	{
		// The extra trailing separator makes the last field end like the others, so every field is
		// counted and cut the same way: head "ABC" with text "x", separator, "y" gives count 2
		// plus 1 and the result {"ABC", "x", "y"}.
		String joined = (new StringBuffer()).append(text).append(separator).toString();
		int count = 0;

		int pos;
		for (pos = joined.indexOf(separator); pos >= 0; pos = joined.indexOf(separator, pos + 1)) {
			++count;
		}

		int index;
		String[] parts;
		if (head.length() == 0) {
			parts = new String[count];
			index = 0;
		} else {
			++count;
			parts = new String[count];
			parts[0] = head;
			index = 1;
		}

		for (int start = 0; (pos = joined.indexOf(separator, start)) >= 0; start = pos + 1) {
			parts[index++] = joined.substring(start, pos);
		}

		return parts;
	}

}
