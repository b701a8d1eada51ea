package app.render;

import java.io.File;

/**
 * Image of a work-report format (field code LOGO): the image file, its position and size on the
 * page, rotation and alignment.
 */
public class ElementoImagen {

    private final File file;
    private final int x;
    private final int y;
    private final int height;
    private final int width;
    private final int rotation;
    private final int align;

    public ElementoImagen(File file, int x, int y, int height, int width, int rotation, int align) {
        this.file = file;
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.rotation = rotation;
        this.align = align;
    }

    public File getFile() {
        return file;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getRotation() {
        return rotation;
    }

    public int getAlign() {
        return align;
    }
}
