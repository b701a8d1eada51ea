package imaging;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device base class of the line printer SDK (the printer is a device, not
 * rebuilt here). It opens no connection: its peer keeps, in order, every command the app sends to
 * the printer, so that a run can read what would have been printed.
 */
public abstract class ImageBase {

    /** Commands received by every device, in the order they came. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static class BaseOptions {
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }
    }

    protected Peer peer;
    private ImageListener statusListener;

    protected void init(String aType, String aName, String aQuality, BaseOptions aOptions) throws ImageBaseException {
        if (aType == null || aName == null) {
            throw createError("Device type and name are required.", ImageConstants.ERROR_INVALID_PARAMETER);
        }
        peer = new Peer();
        RECEIVED.add("open " + aType + " " + aName + (aQuality != null ? " " + aQuality : ""));
    }

    protected abstract ImageBaseException translateError(ImageBaseException e);

    protected abstract ImageBaseException createError(String aMessage, int aCode);

    public void setStatusListener(ImageListener aListener) {
        statusListener = aListener;
    }

    public void connect() throws ImageBaseException {
        peer.receive("connect");
    }

    public void write(String aText) throws ImageBaseException {
        write(aText.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void write(byte[] aData) throws ImageBaseException {
        peer.receive("write " + new String(aData, StandardCharsets.ISO_8859_1));
    }

    public void disconnect() throws ImageBaseException {
        peer.receive("disconnect");
    }

    public void close() throws ImageBaseException {
        peer.receive("close");
    }

    /** Receives the device commands; each one is kept and reported to the status listener. */
    protected class Peer {
        private void receive(String command) {
            RECEIVED.add(command);
            if (statusListener != null) {
                statusListener.onImageEvent(new ImageEvent(ImageBase.this, 1));
            }
        }

        public void setFlipped(boolean aValue) throws ImageBaseException {
            receive("flipped " + aValue);
        }

        public void setLocked(boolean aValue) throws ImageBaseException {
            receive("locked " + aValue);
        }

        public void setTransparent(boolean aValue) throws ImageBaseException {
            receive("transparent " + aValue);
        }

        public void setCompressed(boolean aValue) throws ImageBaseException {
            receive("compressed " + aValue);
        }

        public void setEnabled(boolean aValue) throws ImageBaseException {
            receive("enabled " + aValue);
        }

        public void loadGraphicFile(String aPath, int aX, int aY, int aWidth, int aHeight) throws ImageBaseException {
            receive("graphic " + aPath + " " + aX + "," + aY + " " + aWidth + "x" + aHeight);
        }

        public void loadImageData(String aData, int aX, int aY, int aWidth, int aHeight) throws ImageBaseException {
            receive("image " + aData.length() + " " + aX + "," + aY + " " + aWidth + "x" + aHeight);
        }
    }
}
