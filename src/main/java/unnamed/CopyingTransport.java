/*
 * Streams a MailAttachment's payload over the poller's connection in buffer-sized chunks,
 * reporting progress and checking for cancellation after each chunk.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class CopyingTransport extends MailTransport {
	/**
	 * Gives no poller; send needs one obtained elsewhere.
	 */
	public final MailPoller connect(Attachment attachObj, boolean willSend) {
		return null;
	}

	public final void send(Attachment attachObj, MailPoller connector, TransferContext operation) 
		throws MailException, ProtocolException, InterruptedException {

		// Anything other than a MailAttachment is rejected with Err params.
		if (attachObj instanceof MailAttachment) {
			if (connector instanceof MailPoller) {
				try {
					// An IOException from sendMessage becomes ProtocolException; any other
					// Throwable becomes MailException.
					connector.connection.sendMessage((MailAttachment) attachObj);
				} catch(IOException e ) {
					throw new ProtocolException(e.getMessage());
				} catch(Throwable e) {
					throw new MailException(e.getMessage());
				}
			}
			int bytesRead;
			long transmitted = 0;

			DataInputStream input = new DataInputStream(new ByteArrayInputStream(((MailAttachment) attachObj).payload));
			try{
				// With a 1000-byte buffer, a 2500-byte payload goes as reads of 1000, 1000 and
				// 500, reporting progress of 1000, 2000 and 2500.
				byte[] buffer = new byte[ImageAssets.maxImageSize];
				while ((bytesRead = input.read(buffer)) != -1) {

					try{
						// busy tells whether the transfer is open. The first chunk goes by
						// sendChunk with file name and total size. busy then flips to true, so
						// later chunks use sendData.
						if (connector.busy){
							connector.connection.sendData(buffer, 0, bytesRead);
						} else{
							// the first chunk opens the transfer
							connector.connection.fullChunkSize = ImageAssets.maxImageSize;
							connector.connection.sendChunk(connector.fileName, connector.totalSize, buffer, 0, bytesRead);
							connector.busy = !connector.busy;
						}
					}catch(IOException e) {
						throw new ProtocolException(e.getMessage());
					}

					transmitted += bytesRead;						
					// Cancellation is seen only after a chunk is sent, so up to one more buffer
					// goes out before the stop.
					if (operation.cancelled) {
						throw new InterruptedException();
					}
					if (operation.listener != null) {
						operation.listener.updateProgress(transmitted);
						// The 1 ms sleep happens only when a listener is set and gives other
						// threads a turn.
						Thread.sleep(1);
					}
				}
			}catch(IOException e) {
				throw new ProtocolException(e.getMessage());
			}finally{
				try{
					input.close();
				} catch (IOException e){}
			}
		} else {
			throw new ProtocolException("Err params");
		}
	}
}
