package app.menu;

/**
 * Only the constructor sets id, title and icon resource, and there are no setters.
 */
public class MenuItem2 {

	private int id;
	private String title;
	private int iconRes;

	public MenuItem2(final int id, final String title, final int iconRes) {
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
