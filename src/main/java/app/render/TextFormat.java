/*
 * Holds one piece of text to draw: its position, a character, the string, and the font size, name,
 * style and alignment, all fixed at construction; buildPaint turns the font settings into an
 * Android Paint while the text and character are read through getters.
 */
package app.render;

import android.graphics.Paint;

import app.pdf.PdfDrawUtils;

public class TextFormat {
    private final int x;
    private final int y;
    private final char character;
    private final String text;
    private final int textSize;
    private final String fontName;
    private final String fontStyle;
    private final char align;

    /**
     * Values are stored without checks, so a null text or font name reaches callers and
     * createPaint as given.
     */
    public TextFormat(int x, int y, char character, String text, int textSize, String fontName, String fontStyle, char align) {
        this.x = x;
        this.y = y;
        this.character = character;
        this.text = text;
        this.textSize = textSize;
        this.fontName = fontName;
        this.fontStyle = fontStyle;
        this.align = align;
    }

    /**
     * Delegates entirely to PdfDrawUtils.createPaint; align is a char here, unlike the int
     * alignment codes used by other render classes.
     */
    public Paint buildPaint() {
        return PdfDrawUtils.createPaint(textSize, fontName, fontStyle, align);
    }

    public char getCharacter() {
        return character;
    }

    public String getText() {
        return text;
    }



}
