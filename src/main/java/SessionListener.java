// Handed in by the session's caller: told the status, each error and each received message
public interface SessionListener
{
	// 0 idle or closed, 1 queued, 2 sending, 4 received
	public void setStatus(int status);

	// code indexes BaseSession.messages where it has a text
	public void onError(int code, int sessionId);

	// The fields of one received line, its command first
	public void onMessage(String[] fields);
}
