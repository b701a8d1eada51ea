/*
 * Holds a menu entry's id, title and icon resource; MenuItemAdapter sets all three on a button,
 * and nothing here changes them after construction.
 */
package app.menu;

public class MenuOption {

	private int id;
	private String title;
	private int iconRes;

	public MenuOption(final int id, final String title, final int iconRes) {
		this.id = id;
		this.title = title;
		this.iconRes = iconRes;
	}

	public int getId() {
		return this.id;
	}

	public int getIconRes() {
		return this.iconRes;
	}

	public String getTitle() {
		return this.title;
	}
}
