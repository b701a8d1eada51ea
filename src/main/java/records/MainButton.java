package records;

/**
 * An immutable item record. The code is stored, but this class offers no getter for it.
 */
public class MainButton
{
    private final int index;
    private final String name;
    private final int count;
    private final String code;


    public MainButton(int index, String name, int count, String code) {
        this.index = index;
        this.name = name;
        this.count = count;
        this.code = code;
    }


    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }
}
