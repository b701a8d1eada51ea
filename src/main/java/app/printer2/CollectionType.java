package app.printer2;

/**
 * An immutable pattern with start and end characters, as returned by
 * CompletedCollection.findFormat.
 */
public class CollectionType
{
    private final char startChar;
    private final String pattern;
    private final char endChar;


    public CollectionType(char startChar, String pattern, char endChar) {
        this.startChar = startChar;
        this.pattern = pattern;
        this.endChar = endChar;
    }


    public char getStartChar() {
        return startChar;
    }

    public String getPattern() {
        return pattern;
    }

    public char getEndChar() {
        return endChar;
    }
}
