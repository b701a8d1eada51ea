package records;

/**
 * An immutable item record. The key is stored, but this class offers no getter for it.
 */
public class MainButton
{
    private final int iconId;
    private final String name;
    private final int menuId;
    private final String key;


    public MainButton(int iconId, String name, int menuId, String key) {
        this.iconId = iconId;
        this.name = name;
        this.menuId = menuId;
        this.key = key;
    }


    public int getIconId() {
        return iconId;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getName() {
        return name;
    }
}
