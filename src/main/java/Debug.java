public final class Debug
{
	// Prints one line of the session's trace to standard output
	public static final void log(String line)
	{
		System.out.println(line);
	}
}
