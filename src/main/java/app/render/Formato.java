/*
 * Holds one print format row: the constructor stores all twelve values, and the four getters
 * return only the page width, the page height and the two margins, each under an English name that
 * differs from its field.
 */
package app.render;

/**
 * Print format of a document (row of FORMATOS): page size and margins in millimetres.
 */
public class Formato {

    /**
     * The id, type and description, like the line counts and the two modes below, are stored but
     * no getter in this class returns them.
     */
    private final int id;
    private final char tipo;
    private final String descripcion;
    private final int pagAncho;
    private final int pagAlto;
    private final int pagMgnX;
    private final int pagMgnY;
    private final int numLinsCabecera;
    private final int numLinsDetalle;
    private final int numLinsPie;
    private final int modoImpresion;
    private final char modoTallaje;

    public Formato(int id, char tipo, String descripcion, int pagAncho, int pagAlto, int pagMgnX, int pagMgnY,
                   int numLinsCabecera, int numLinsDetalle, int numLinsPie, int modoImpresion, char modoTallaje) {
        this.id = id;
        this.tipo = tipo;
        this.descripcion = descripcion;
        this.pagAncho = pagAncho;
        this.pagAlto = pagAlto;
        this.pagMgnX = pagMgnX;
        this.pagMgnY = pagMgnY;
        this.numLinsCabecera = numLinsCabecera;
        this.numLinsDetalle = numLinsDetalle;
        this.numLinsPie = numLinsPie;
        this.modoImpresion = modoImpresion;
        this.modoTallaje = modoTallaje;
    }

    public int getWidth() {
        return pagAncho;
    }

    public int getHeight() {
        return pagAlto;
    }

    /**
     * The X margin is returned as the left margin and the Y margin as the top margin.
     */
    public int getMarginLeft() {
        return pagMgnX;
    }

    public int getMarginTop() {
        return pagMgnY;
    }
}
