/*
 * Immutable layout record for one text box: position, character, text, font settings, box size,
 * line spacing, two colour strings, stroke width, rotation and alignment. Its two draw methods
 * paint the box rectangle on an Android Canvas at offsets the caller supplies, not at the stored x
 * and y. They are separate calls, and drawing the fill before the outline keeps the outline
 * visible.
 */
package app.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class FormatRecord {
    private final char character;
    private final String text;
    private final String fontName;
    private final String borderColor;
    private final String fillColor;
    private final int textSize;
    private final int fontStyle;
    private final int strokeWidth;
    private final int rotation;
    private final int width;
    private final int height;
    private final int y;
    private final int x;
    private final int lineSpacing;
    private final int alignment;


    public FormatRecord(int x, int y, char character, String text, String fontName, int textSize, int fontStyle, int width, int height, int lineSpacing, String borderColor, String fillColor, int strokeWidth, int rotation, int alignment) {
        this.x = x;
        this.y = y;
        this.character = character;
        this.text = text;
        this.fontName = fontName;
        this.textSize = textSize;
        this.fontStyle = fontStyle;
        this.width = width;
        this.height = height;
        this.lineSpacing = lineSpacing;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.strokeWidth = strokeWidth;
        this.rotation = rotation;
        this.alignment = alignment;
    }

    /**
     * Takes offsetY before offsetX and colours the outline from fillColor; a null or empty string
     * sets colour 0, which is fully transparent, and Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse.
     */
    public void drawStrokedRect(Canvas canvas, int offsetY, int offsetX) {
        Paint strokePaint = new Paint();
        if (fillColor != null && !fillColor.equals("")) {
            strokePaint.setColor(android.graphics.Color.parseColor(fillColor));
        } else {
            strokePaint.setColor(0);
        }
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Example: offsetY 100 and height 20 give top 92 and bottom 112, since the box starts 8
        // above offsetY.
        canvas.drawRect(offsetX, offsetY-8, offsetX + width, offsetY -8+ height, strokePaint);
    }

    /**
     * Uses borderColor with the same empty-to-transparent fallback; a new Paint defaults to FILL
     * style, so the whole rectangle is painted.
     */
    public void drawFilledRect(Canvas canvas, int offsetY, int offsetX) {
        Paint filledPaint = new Paint();
        if (borderColor != null && !borderColor.equals("")) {
            filledPaint.setColor(Color.parseColor(borderColor));
        } else {
            filledPaint.setColor(0);
        }

        canvas.drawRect(offsetX, offsetY-8, offsetX + width, offsetY-8 + height, filledPaint);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getY() {
        return  y ;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }
    public int getTextSize() {
        return textSize;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public String getText() {
        return text;
    }
}
