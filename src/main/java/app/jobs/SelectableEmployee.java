/*
 * Employee that also carries selected and enabled flags, which go into the parcel after the base
 * fields.
 */
package app.jobs;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectableEmployee extends Employee {
	private boolean selected;
	/**
	 * Shadows Employee.CREATOR so the Parcelable framework builds this subtype through the private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<SelectableEmployee> CREATOR =
			new Parcelable.Creator<SelectableEmployee>() {
				public SelectableEmployee createFromParcel(Parcel parcel) {
					return new SelectableEmployee(parcel);
				}

				public SelectableEmployee[] newArray(int size) {
					return new SelectableEmployee[size];
				}
			};
	/**
	 * New instances start enabled, since the public constructor only takes selected.
	 */
	private boolean enabled = true;


	/**
	 * Reads the base fields first, then selected and enabled as ints where only 1 means true,
	 * matching writeToParcel.
	 */
	@Override
	public void readFromParcel(final Parcel parcel) {
		super.readFromParcel(parcel);
		selected = (parcel.readInt() == 1);
		enabled = (parcel.readInt() == 1);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setEnabled(final boolean b) {
		enabled = b;
	}

	public void setSelected(final boolean b) {
		selected = b;
	}

	/**
	 * Writes the flags as 1 or 0 after the seven base values, in the same order readFromParcel
	 * reads them.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(selected ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
	}

	public SelectableEmployee(int id, String event_name,
                            String description, float amount, int type_id, String id_info, int reference_id,
							boolean selected) {
		super(id, event_name, description, amount, type_id,
				id_info, reference_id);
		this.selected = selected;
	}

	private SelectableEmployee(Parcel parcel) {
		super(parcel);
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
