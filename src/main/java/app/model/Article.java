/*
 * Holds one catalogue row as a plain value: the constructor takes every field in a fixed order,
 * and the getters hand a subset of them back. setFavorite is the only setter, so the favourite
 * flag is the only value that can change after construction.
 */
package app.model;

/**
 * A row of the catalogue list, as CatalogQueries reads it.
 */
public class Article {

    private int intAutonum;
    private String strCodigo;
    private String strNombre;
    private String strNombreIngles;
    private String strFamiliaArticulo;
    private String strFamiliaDesc;
    private String strMarcaArticulo;
    private String strMarcaDesc;
    private String strTemporadaArticulo;
    private String strTemporadaDesc;
    private String strURLFoto;
    private String strTextoLlamada;
    private float floatPVPMIN;
    private float floatPVPMAX;
    private float floatSTOCK;
    private float floatSTOCKDISPONIBLE;
    private boolean blnSTOCKNEGATIVO;
    private boolean blnFavorito;
    private int intENOFERTASIMPLE;
    private int intENOFERTACOMPLEJA;
    private boolean blnDesfasado;
    private char eSTADO;
    private String strReferencia;

    /**
     * Arguments are positional and many share a type (twelve Strings, four floats), so swapping
     * two of them still compiles. Callers must keep this exact order.
     */
    public Article(int intAutonum, String strCodigo, String strNombre, String strNombreIngles, String strFamiliaArticulo, String strFamiliaDesc, String strMarcaArticulo, String strMarcaDesc, String strTemporadaArticulo, String strTemporadaDesc, String strURLFoto, String strTextoLlamada, float floatPVPMIN, float floatPVPMAX, float floatSTOCK, float floatSTOCKDISPONIBLE, boolean blnSTOCKNEGATIVO, boolean blnFavorito, int intENOFERTASIMPLE, int intENOFERTACOMPLEJA, boolean blnDesfasado, char eSTADO, String strReferencia) {
        this.intAutonum = intAutonum;
        this.strCodigo = strCodigo;
        this.strNombre = strNombre;
        this.strNombreIngles = strNombreIngles;
        this.strFamiliaArticulo = strFamiliaArticulo;
        this.strFamiliaDesc = strFamiliaDesc;
        this.strMarcaArticulo = strMarcaArticulo;
        this.strMarcaDesc = strMarcaDesc;
        this.strTemporadaArticulo = strTemporadaArticulo;
        this.strTemporadaDesc = strTemporadaDesc;
        this.strURLFoto = strURLFoto;
        this.strTextoLlamada = strTextoLlamada;
        this.floatPVPMIN = floatPVPMIN;
        this.floatPVPMAX = floatPVPMAX;
        this.floatSTOCK = floatSTOCK;
        this.floatSTOCKDISPONIBLE = floatSTOCKDISPONIBLE;
        this.blnSTOCKNEGATIVO = blnSTOCKNEGATIVO;
        this.blnFavorito = blnFavorito;
        this.intENOFERTASIMPLE = intENOFERTASIMPLE;
        this.intENOFERTACOMPLEJA = intENOFERTACOMPLEJA;
        this.blnDesfasado = blnDesfasado;
        this.eSTADO = eSTADO;
        this.strReferencia = strReferencia;
    }

    public int getId() {
        return intAutonum;
    }

    public String getCode() {
        return strCodigo;
    }

    public String getName() {
        return strNombre;
    }

    /**
     * Returns strNombreIngles. There is no separate description field.
     */
    public String getDescription() {
        return strNombreIngles;
    }

    /**
     * Returns the family description (strFamiliaDesc), not the family code held in
     * strFamiliaArticulo.
     */
    public String getFamily() {
        return strFamiliaDesc;
    }

    /**
     * Returns the brand description (strMarcaDesc), not the brand code held in strMarcaArticulo.
     */
    public String getBrand() {
        return strMarcaDesc;
    }

    public String getImagePath() {
        return strURLFoto;
    }

    public String getCallText() {
        return strTextoLlamada;
    }

    /**
     * Both prices are returned exactly as the constructor received them, with no rounding or
     * ordering applied here.
     */
    public float getPriceMin() {
        return floatPVPMIN;
    }

    public float getPriceMax() {
        return floatPVPMAX;
    }

    public float getStock() {
        return floatSTOCK;
    }

    /**
     * Reads floatSTOCKDISPONIBLE, a field separate from the floatSTOCK value that getStock
     * returns.
     */
    public float getAvailableStock() {
        return floatSTOCKDISPONIBLE;
    }

    public boolean isFavorite() {
        return blnFavorito;
    }

    /**
     * Changes only this object; nothing here writes the flag back to storage.
     */
    public void setFavorite(boolean favorite) {
        this.blnFavorito = favorite;
    }

    public int getSimpleOffers() {
        return intENOFERTASIMPLE;
    }

    public int getComplexOffers() {
        return intENOFERTACOMPLEJA;
    }

    /**
     * Returns strReferencia.
     */
    public String getEanCode() {
        return strReferencia;
    }
}
