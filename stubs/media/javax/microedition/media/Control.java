/*
 * Stand-in for the phone's camera (Mobile Media API), which no registry serves. It lives on the
 * emulator's class path, never in the MIDlet's jar.
 */
package javax.microedition.media;

public interface Control {
}
