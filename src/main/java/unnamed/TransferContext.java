/*
 * Per-transfer state: a cancel flag that CopyingTransport checks after each chunk, and an optional
 * progress listener.
 */
package unnamed;

public final class TransferContext {
	public BatchTransfer handler = null;
	public Thread thread = null;
	public boolean cancelled = false;
	public ProgressForm2 listener = null; 

	public TransferContext(BatchTransfer h, ProgressForm2 ntfyMailProgress, Thread th) {
		handler = h;
		thread = th;
		listener = ntfyMailProgress;
	}
}
