/*
 * Holds one article's columns as plain values, set once by a constructor; no method changes a
 * field afterwards. The 32-argument constructor fills every field, while the two-argument one
 * fills only the id and the server link. Most getters are aliases, so several names read the same
 * field. Only a few methods compute anything: size pricing comes from the pvptall char, and the
 * picture's file name comes from the URL column.
 */
package app.document.model;

/**
 * An article (ARTICULOS row), as ArticleDao reads it.
 */
public class Article {

    /**
     * The article's id, returned unchanged by getAutonum, getId and getArticleId.
     */
    private int autonum;
    private String codigo;
    private String descripcion;
    /**
     * The name is spelt this way here and in getDescricpcioneningles; getDescripcionIngles returns
     * the same field.
     */
    private String descricpcioneningles;
    private String familia;
    private String marca;
    private String temporada;
    private int serie;
    private int proveedor;
    private String nomProveedor;
    private String iva;
    private String tipoagrupacion;
    private boolean tallado;
    private boolean colores;
    private boolean desfasado;
    private String mensajeAviso;
    private float dtoMaximo;
    private char pvptall;
    private String observaciones;
    private char estado;
    private String url;
    private String bitmap;
    private String etiqueta;
    /**
     * getAviso, getNotice and getNoticeText all return this field.
     */
    private String referencia;
    private String campoT1;
    private float campoF1;
    private float campoF2;
    private long fechaModificacion;
    /**
     * Server link, also returned by getQlink and getQlinkId.
     */
    private int articuloQuerylink;
    private boolean tieneLlamada;
    private String textoLlamada;
    private boolean stockControl;

    /**
     * Arguments are stored in declaration order. Neighbouring parameters share a type (tallado,
     * colores, desfasado; campoF1, campoF2; url, bitmap, etiqueta, referencia), so two swapped
     * arguments still compile and land in the wrong fields.
     */
    public Article(int autonum, String codigo, String descripcion, String descricpcioneningles, String familia, String marca, String temporada, int serie, int proveedor, String nomProveedor, String iva, String tipoagrupacion, boolean tallado, boolean colores, boolean desfasado, String mensajeAviso, float dtoMaximo, char pvptall, String observaciones, char estado, String url, String bitmap, String etiqueta, String referencia, String campoT1, float campoF1, float campoF2, long fechaModificacion, int articuloQuerylink, boolean tieneLlamada, String textoLlamada, boolean stockControl) {
        this.autonum = autonum;
        this.codigo = codigo;
        this.descripcion = descripcion;
        this.descricpcioneningles = descricpcioneningles;
        this.familia = familia;
        this.marca = marca;
        this.temporada = temporada;
        this.serie = serie;
        this.proveedor = proveedor;
        this.nomProveedor = nomProveedor;
        this.iva = iva;
        this.tipoagrupacion = tipoagrupacion;
        this.tallado = tallado;
        this.colores = colores;
        this.desfasado = desfasado;
        this.mensajeAviso = mensajeAviso;
        this.dtoMaximo = dtoMaximo;
        this.pvptall = pvptall;
        this.observaciones = observaciones;
        this.estado = estado;
        this.url = url;
        this.bitmap = bitmap;
        this.etiqueta = etiqueta;
        this.referencia = referencia;
        this.campoT1 = campoT1;
        this.campoF1 = campoF1;
        this.campoF2 = campoF2;
        this.fechaModificacion = fechaModificacion;
        this.articuloQuerylink = articuloQuerylink;
        this.tieneLlamada = tieneLlamada;
        this.textoLlamada = textoLlamada;
        this.stockControl = stockControl;
    }

    /**
     * Only the id and the server link, as ArticleDao lists the rows not yet synchronised.
     */
    public Article(int autonum, int articuloQuerylink) {
        this.autonum = autonum;
        this.articuloQuerylink = articuloQuerylink;
    }

    public int getAutonum() {
        return autonum;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getDescricpcioneningles() {
        return descricpcioneningles;
    }

    public String getFamilia() {
        return familia;
    }

    public String getMarca() {
        return marca;
    }

    public String getTemporada() {
        return temporada;
    }

    public int getSerie() {
        return serie;
    }

    public int getProveedor() {
        return proveedor;
    }

    public String getNomProveedor() {
        return nomProveedor;
    }

    public String getIva() {
        return iva;
    }

    public String getTipoagrupacion() {
        return tipoagrupacion;
    }

    public boolean isTallado() {
        return tallado;
    }

    public boolean isColores() {
        return colores;
    }

    public boolean isDesfasado() {
        return desfasado;
    }

    public String getMensajeAviso() {
        return mensajeAviso;
    }

    public float getDtoMaximo() {
        return dtoMaximo;
    }

    public char getPvptall() {
        return pvptall;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public char getEstado() {
        return estado;
    }

    public String getUrl() {
        return url;
    }

    public String getBitmap() {
        return bitmap;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getCampoT1() {
        return campoT1;
    }

    public float getCampoF1() {
        return campoF1;
    }

    public float getCampoF2() {
        return campoF2;
    }

    public long getFechaModificacion() {
        return fechaModificacion;
    }

    public int getArticuloQuerylink() {
        return articuloQuerylink;
    }

    public boolean isTieneLlamada() {
        return tieneLlamada;
    }

    public String getTextoLlamada() {
        return textoLlamada;
    }

    public boolean isStockControl() {
        return stockControl;
    }

    public int getId() {
        return autonum;
    }

    public int getArticleId() {
        return autonum;
    }

    public String getCode() {
        return codigo;
    }

    /**
     * getName, getNombre, getDescription and getTitle all return descripcion.
     */
    public String getName() {
        return descripcion;
    }

    public String getNombre() {
        return descripcion;
    }

    public String getDescription() {
        return descripcion;
    }

    public String getTitle() {
        return descripcion;
    }

    public String getDescripcionIngles() {
        return descricpcioneningles;
    }

    public String getFamily() {
        return familia;
    }

    public String getBrand() {
        return marca;
    }

    /**
     * Returns the same marca string as getBrand; nothing is looked up.
     */
    public String getBrandCode() {
        return marca;
    }

    public String getSeasonCode() {
        return temporada;
    }

    public String getAviso() {
        return mensajeAviso;
    }

    public String getNotice() {
        return mensajeAviso;
    }

    public String getNoticeText() {
        return mensajeAviso;
    }

    public float getMaxDiscount() {
        return dtoMaximo;
    }

    public char getPvpTall() {
        return pvptall;
    }

    public String getNote() {
        return observaciones;
    }

    public String getTexto() {
        return observaciones;
    }

    public String getImageUrl() {
        return url;
    }

    /**
     * The name of the picture's file: the images import keeps its path in the URL column, and the
     * callers look for that name in the pictures and thumbnails folders.
     */
    public String getImageName() {
        // File.getName keeps only the text after the last separator and does not touch the disk.
        // For example, "pics/items/A12.jpg" gives "A12.jpg", a URL with no separator comes back
        // whole, and an empty URL gives an empty name.
        return url == null ? null : new java.io.File(url).getName();
    }

    public String getImageFileName() {
        return getImageName();
    }

    /**
     * The article photo (URL column), as ArticleColor.getPhotoPath gives a colour's; callers look
     * for its file name in the items pictures folder when the path itself is missing.
     */
    public String getPhotoPath(android.content.Context context) {
        // The context is not used; the URL column is returned exactly as stored, even when it is
        // null.
        return url;
    }

    public String getReference() {
        return referencia;
    }

    public String getCatalogReference() {
        return referencia;
    }

    /**
     * The EAN comes from etiqueta, not from referencia, which getReference and getCatalogReference
     * return.
     */
    public String getEanCode() {
        return etiqueta;
    }

    public int getQlink() {
        return articuloQuerylink;
    }

    public int getQlinkId() {
        return articuloQuerylink;
    }

    public String getCallText() {
        return textoLlamada;
    }

    public String getTipoAgrupacion() {
        return tipoagrupacion;
    }

    public String getAssortmentKey() {
        return tipoagrupacion;
    }

    /**
     * hasSizes and usaTallas both return tallado; hasColors and usaColores return colores.
     */
    public boolean hasSizes() {
        return tallado;
    }

    public boolean usaTallas() {
        return tallado;
    }

    public boolean hasColors() {
        return colores;
    }

    public boolean usaColores() {
        return colores;
    }

    /**
     * isOutdated and isDiscontinued both read desfasado.
     */
    public boolean isOutdated() {
        return desfasado;
    }

    public boolean isDiscontinued() {
        return desfasado;
    }

    public boolean isStockTracked() {
        return stockControl;
    }

    public float getFirstExtra() {
        return campoF1;
    }

    public float getSecondExtra() {
        return campoF2;
    }

    /**
     * getCharacteristics returns the text extra column campoT1, while getFirstExtra and
     * getSecondExtra return the float columns.
     */
    public String getCharacteristics() {
        return campoT1;
    }

    public boolean hasSizePrices() {
        // The comparison is case-sensitive, so a lowercase 's' returns false.
        return pvptall == 'S';
    }

    public boolean usesSizePricing() {
        return pvptall == 'S';
    }

    public boolean ignoresScale() {
        return !usesSizePricing();
    }










}
