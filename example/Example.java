// The library's start, the caller's part: a listener that prints what it is told, and one mode-0
// session that sends one message. Run: java -cp CLASSPATH example/Example.java URL OPENING FIELD...
public final class Example implements SessionListener
{
	public void setStatus(int status)
	{
		System.out.println("status " + status);
	}

	public void onError(int code, int sessionId)
	{
		String text = code < BaseSession.messages.length ? BaseSession.messages[code] : "";
		System.out.println("error " + code + " on session " + sessionId + ": " + text);
	}

	public void onMessage(String[] fields)
	{
		System.out.println("message " + String.join(" | ", fields));
	}

	// The session's thread keeps the program running until the session closes
	public static void main(String[] args)
	{
		String[] fields = new String[args.length - 2];
		System.arraycopy(args, 2, fields, 0, fields.length);
		(new UrlSession(0, 2, args[0], args[1], new Example())).send(fields);
	}
}
