package document;

/**
 * The key of a document or load to fetch from the server: year, type and number.
 */
public class DocumentRef {

    private final int year;
    private final char type;
    private final int number;

    public DocumentRef(int year, char type, int number) {
        this.year = year;
        this.type = type;
        this.number = number;
    }

    public int getYear() {
        return year;
    }

    public char getType() {
        return type;
    }

    public int getNumber() {
        return number;
    }

    public int getExercise() {
        return year;
    }

    public int getEjercicio() {
        return year;
    }

    public char getTipo() {
        return type;
    }

    public int getNumero() {
        return number;
    }
}
