/*
 * Stand-in for the phone's camera (Mobile Media API), which no registry serves.
 */
package javax.microedition.media;

public interface Player {
    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    Control getControl(String controlType);
}
