package unnamed;

/**
 * A request: its command code, the session id and the argument lines.
 */
public final class TextBuffer extends CommandCodes {

	/**
	 * The session id is stored as payload. Lines are kept in insertion order.
	 */
	public TextBuffer(
		int code,
		String sessionId) {

		this.code = code;
		this.payload = sessionId;
	}
	
	public final void addLine(String line) {
		arguments.addElement(line);
	}


}
