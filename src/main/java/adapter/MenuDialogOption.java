/*
 * Holds one dialog option's icon resource, title, code and colour resource, and sends them through
 * a Parcel as an int, two strings, then an int. writeToParcel and the Parcel constructor must keep
 * that same order, because values are read by position; CREATOR rebuilds single instances and
 * arrays from it.
 */
package adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable filter values carried through a Parcel.
 */
public class MenuDialogOption implements Parcelable {

    private final int iconRes;
    private final String title;
    private final String code;
    private final int colorRes;

    public MenuDialogOption(int iconRes, String title, String code, int colorRes) {
        this.iconRes = iconRes;
        this.title = title;
        this.code = code;
        this.colorRes = colorRes;
    }

    public String getCode() {
        return code;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getColorRes() {
        return colorRes;
    }

    public static final Parcelable.Creator<MenuDialogOption> CREATOR = new Parcelable.Creator<MenuDialogOption>() {
        public MenuDialogOption createFromParcel(Parcel in) {
            return new MenuDialogOption(in);
        }

        public MenuDialogOption[] newArray(int size) {
            return new MenuDialogOption[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconRes);
        dest.writeString(this.title);
        dest.writeString(this.code);
        dest.writeInt(this.colorRes);
    }

    /**
     * Fields are read in the order writeToParcel writes them; a title or code written as null
     * comes back as null.
     */
    protected MenuDialogOption(Parcel in) {
        this.iconRes = in.readInt();
        this.title = in.readString();
        this.code = in.readString();
        this.colorRes = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
