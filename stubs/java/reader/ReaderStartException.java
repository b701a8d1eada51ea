package reader;

/** Stand-in for the Honeywell AIDC SDK's ReaderStartException (see ReaderConnection). */
public class ReaderStartException extends Exception {
    public ReaderStartException(String message) {
        super(message);
    }
}
