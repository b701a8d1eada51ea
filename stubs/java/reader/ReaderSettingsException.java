package reader;

/** Stand-in for the Honeywell AIDC SDK's ReaderSettingsException (see ReaderConnection). */
public class ReaderSettingsException extends Exception {
    public ReaderSettingsException(String message) {
        super(message);
    }
}
