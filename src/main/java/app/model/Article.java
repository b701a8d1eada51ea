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

    public int getIntAutonum() {
        return intAutonum;
    }

    public String getStrCodigo() {
        return strCodigo;
    }

    public String getStrNombre() {
        return strNombre;
    }

    public String getStrNombreIngles() {
        return strNombreIngles;
    }

    public String getStrFamiliaArticulo() {
        return strFamiliaArticulo;
    }

    public String getStrFamiliaDesc() {
        return strFamiliaDesc;
    }

    public String getStrMarcaArticulo() {
        return strMarcaArticulo;
    }

    public String getStrMarcaDesc() {
        return strMarcaDesc;
    }

    public String getStrTemporadaArticulo() {
        return strTemporadaArticulo;
    }

    public String getStrTemporadaDesc() {
        return strTemporadaDesc;
    }

    public String getStrURLFoto() {
        return strURLFoto;
    }

    public String getStrTextoLlamada() {
        return strTextoLlamada;
    }

    public float getFloatPVPMIN() {
        return floatPVPMIN;
    }

    public float getFloatPVPMAX() {
        return floatPVPMAX;
    }

    public float getFloatSTOCK() {
        return floatSTOCK;
    }

    public float getFloatSTOCKDISPONIBLE() {
        return floatSTOCKDISPONIBLE;
    }

    public boolean isBlnSTOCKNEGATIVO() {
        return blnSTOCKNEGATIVO;
    }

    public boolean isBlnFavorito() {
        return blnFavorito;
    }

    public int getIntENOFERTASIMPLE() {
        return intENOFERTASIMPLE;
    }

    public int getIntENOFERTACOMPLEJA() {
        return intENOFERTACOMPLEJA;
    }

    public boolean isBlnDesfasado() {
        return blnDesfasado;
    }

    public char getESTADO() {
        return eSTADO;
    }

    public String getStrReferencia() {
        return strReferencia;
    }
}
