package reader;

/** Stand-in for the Honeywell AIDC reader status (see ReaderConnection). */
public class ReaderStatus {
    private final boolean ready;

    public ReaderStatus(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
