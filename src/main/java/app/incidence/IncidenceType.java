package app.incidence;

/**
 * Clase que representa un tipo de incidencia.
 */
public class IncidenceType {

    /**
     * Identificador del tipo.
     */
    private final char code;

    /**
     * Texto descriptivo del tipo.
     */
    private final String label;

    /**
     * Constructor de la clase.
     *
     * @param code  Identificador del tipo.
     * @param label Texto descriptivo del tipo.
     */
    public IncidenceType(char code, String label) {
        // Code and label are fixed once built. allTypes pairs each type code with its translated
        // label here.
        this.code = code;
        this.label = label;
    }

    /**
     * Recupera el código del tipo de incidencia.
     *
     * @return Código del tipo de incidencia.
     */
    public char getCode() {
        return code;
    }

    /**
     * Recupera el texto descriptivo del tipo de incidencia.
     *
     * @return Texto descriptivo del tipo de incidencia.
     */
    public String getLabel() {
        return label;
    }
}
