package adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable filter values carried through a Parcel.
 */
public class MenuDialogOption implements Parcelable {

    private final int clientId;
    private final String costCenter;
    private final String sortOrder;
    private final int type;

    public MenuDialogOption(int clientId, String costCenter, String sortOrder, int type) {
        this.clientId = clientId;
        this.costCenter = costCenter;
        this.sortOrder = sortOrder;
        this.type = type;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public int getClientId() {
        return clientId;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public int getType() {
        return type;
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
        dest.writeInt(this.clientId);
        dest.writeString(this.costCenter);
        dest.writeString(this.sortOrder);
        dest.writeInt(this.type);
    }

    protected MenuDialogOption(Parcel in) {
        this.clientId = in.readInt();
        this.costCenter = in.readString();
        this.sortOrder = in.readString();
        this.type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
