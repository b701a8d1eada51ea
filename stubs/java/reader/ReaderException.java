package reader;

/** Stand-in for the Honeywell AIDC SDK's ReaderException (see ReaderConnection). */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
