/*
 * Wraps a ResponseWaiter built for a screen and hands it out in MailPoller objects; sending does
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class DisplayHandler extends MailTransport {

	private ResponseWaiter engine = null;
	private Displayable screen;

	/**
	 * Any failure creating the ResponseWaiter is rethrown as ProtocolException with its message.
	 */
	public DisplayHandler (Displayable f) throws ProtocolException {
		screen = f;
		engine = null;

		try {
			engine = new ResponseWaiter(screen);
		} catch (Exception ex) {
			throw new ProtocolException(ex.getMessage());
		}
	}

	public final MailPoller connect (Attachment attachObj, boolean willSend) throws ProtocolException, MailException {
		// Each call builds a new MailPoller sharing the one engine, named after the attachment.
		return new MailPoller(engine, attachObj.name);
	}

	/**
	 * Empty: nothing is sent and no exception is thrown.
	 */
	public final void send(Attachment att, MailPoller connector, TransferContext operation) throws MailException, ProtocolException, InterruptedException {
	}
}
