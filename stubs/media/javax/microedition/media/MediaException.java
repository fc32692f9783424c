/*
 * Stand-in for the phone's camera (Mobile Media API), which no registry serves.
 */
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
