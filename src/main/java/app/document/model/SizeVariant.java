package app.document.model;

/**
 * A size of an article and colour (TALLASART row), as SizeDao reads it.
 */
public class SizeVariant {

    private int autonum;
    private String color;
    private int size;
    private String descripcion;
    private String detalle;
    private float peso;
    private float largo;
    private float alto;
    private float anchura;
    private float alturaTeorica;
    private float volumen;
    private long fechaMod;
    private String codigoBarras;

    public SizeVariant(int autonum, String color, int size, String descripcion, String detalle, float peso, float largo, float alto, float anchura, float alturaTeorica, float volumen, long fechaMod, String codigoBarras) {
        this.autonum = autonum;
        this.color = color;
        this.size = size;
        this.descripcion = descripcion;
        this.detalle = detalle;
        this.peso = peso;
        this.largo = largo;
        this.alto = alto;
        this.anchura = anchura;
        this.alturaTeorica = alturaTeorica;
        this.volumen = volumen;
        this.fechaMod = fechaMod;
        this.codigoBarras = codigoBarras;
    }

    public int getAutonum() {
        return autonum;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getDetalle() {
        return detalle;
    }

    public float getPeso() {
        return peso;
    }

    public float getLargo() {
        return largo;
    }

    public float getAlto() {
        return alto;
    }

    public float getAnchura() {
        return anchura;
    }

    public float getAlturaTeorica() {
        return alturaTeorica;
    }

    public float getVolumen() {
        return volumen;
    }

    public long getFechaMod() {
        return fechaMod;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public int getArticleId() {
        return autonum;
    }

    public int getId() {
        return size;
    }

    public int getSizeId() {
        return size;
    }

    public String getSizeCode() {
        return String.valueOf(size);
    }

    public String getColorCode() {
        return color;
    }

    public String getBarcode() {
        return codigoBarras;
    }

    public String getName() {
        return descripcion;
    }

    public String getSizeName() {
        return descripcion;
    }

    public String getSizeLabel() {
        return descripcion;
    }

    public String getDescription() {
        return descripcion;
    }

    public float getAncho() {
        return anchura;
    }
}
