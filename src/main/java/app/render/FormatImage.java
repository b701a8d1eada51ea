/*
 * Immutable record of a character and text at an x, y position; only the character and text have
 * getters.
 */
package app.render;

public class FormatImage {
    private final int x;
    private final int y;
    private final char character;
    private final String text;

    public FormatImage(int x, int y, char character, String text) {
        this.x = x;
        this.y = y;
        this.character = character;
        this.text = text;
    }

    public char getCharacter() {
        return character;
    }

    public String getText() {
        return text;
    }


}
