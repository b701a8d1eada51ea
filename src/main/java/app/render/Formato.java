package app.render;

/**
 * A print format (FORMATOS row), as FormatoDao reads it.
 */
public class Formato {

    private int id;
    private char tipo;
    private String descripcion;
    private int pagAncho;
    private int pagAlto;
    private int pagMgnX;
    private int pagMgnY;
    private int numLinsCabecera;
    private int numLinsDetalle;
    private int numLinsPie;
    private int modoImpresion;
    private char modoTallaje;

    public Formato(int id, char tipo, String descripcion, int pagAncho, int pagAlto, int pagMgnX, int pagMgnY, int numLinsCabecera, int numLinsDetalle, int numLinsPie, int modoImpresion, char modoTallaje) {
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

    public int getId() {
        return id;
    }

    public char getTipo() {
        return tipo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getPagAncho() {
        return pagAncho;
    }

    public int getPagAlto() {
        return pagAlto;
    }

    public int getPagMgnX() {
        return pagMgnX;
    }

    public int getPagMgnY() {
        return pagMgnY;
    }

    public int getNumLinsCabecera() {
        return numLinsCabecera;
    }

    public int getNumLinsDetalle() {
        return numLinsDetalle;
    }

    public int getNumLinsPie() {
        return numLinsPie;
    }

    public int getModoImpresion() {
        return modoImpresion;
    }

    public char getModoTallaje() {
        return modoTallaje;
    }
}
