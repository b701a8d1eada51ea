package reader;

/** Stand-in for the Honeywell AIDC read event (see ReaderConnection): the code read. */
public class ReadEvent {
    private final String data;

    public ReadEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
