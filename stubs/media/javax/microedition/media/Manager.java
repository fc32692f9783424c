/*
 * Stand-in for the phone's camera (Mobile Media API), which no registry serves. Its only device is
 * a camera whose picture is the image file named by the system property camera.snapshot.file;
 * with none set there is no camera and createPlayer throws.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws java.io.IOException, MediaException {
        final String file = System.getProperty("camera.snapshot.file");
        if (!locator.startsWith("capture://") || file == null) {
            throw new MediaException("no camera for " + locator);
        }
        return new Camera(new File(file));
    }

    private static final class Camera implements Player, VideoControl {
        private final File picture;
        private boolean realized;
        private boolean started;

        Camera(File picture) {
            this.picture = picture;
        }

        public void realize() {
            realized = true;
        }

        /**
         * Unlike MMAPI, where start on an unrealized player realizes it implicitly, this stub
         * throws MediaException instead.
         */
        public void start() throws MediaException {
            if (!realized) {
                throw new MediaException("not realized");
            }
            started = true;
        }

        public void stop() {
            started = false;
        }

        public void close() {
            realized = false;
            started = false;
        }

        /**
         * Real MMAPI throws IllegalStateException when called before realize or after close; this
         * stub returns null.
         */
        public Control getControl(String controlType) {
            return realized && controlType.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return new StringItem("", "[" + picture.getName() + "]");
        }

        public void setVisible(boolean visible) {
        }

        /**
         * The imageType argument is ignored; the file's bytes come back unconverted.
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            if (!started) {
                throw new MediaException("camera not started");
            }
            try {
                return Files.readAllBytes(picture.toPath());
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }
    }
}
