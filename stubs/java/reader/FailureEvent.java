package reader;

/** Stand-in for the Honeywell AIDC failed-read event (see ReaderConnection). */
public class FailureEvent {
}
