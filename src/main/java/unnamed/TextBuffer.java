package unnamed;

/**
 * Collects lines of text under a sequence number.
 */
public final class TextBuffer extends CommandCodes {

	/**
	 * The path name is stored as payload. Lines are kept in insertion order.
	 */
	public TextBuffer(
		int sequence,
		String pathName) {

		this.sequenceNo = sequence;
		this.payload = pathName;
	}
	
	public final void addLine(String line) {
		pendingCommands.addElement(line);
	}


}
