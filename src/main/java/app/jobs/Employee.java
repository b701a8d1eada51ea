/*
 * Parcelable employee entry that moves between Android components through CREATOR, writeToParcel
 * and readFromParcel. It resolves its reference_id to an Article and its type_id to a Section
 * through DatabaseFacade. Several getters are alternative names for the same fields.
 */
package app.jobs;

import android.os.Parcel;
import android.os.Parcelable;

import app.database.DatabaseFacade;
import app.document.model.Article;

public class Employee implements Parcelable {
	private int type_id;
	private int id;
	private int reference_id;
    private float amount;
	private String event_name;
    private String message;
    private String id_info;

    /**
     * Rebuilds instances through the protected Parcel constructor, which delegates to
     * readFromParcel.
     */
    public static final Parcelable.Creator<Employee> CREATOR =
            new Parcelable.Creator<Employee>() {
                public Employee createFromParcel(Parcel parcel) {
                    return new Employee(parcel);
                }
                public Employee[] newArray(int size) {
                    return new Employee[size];
                }
            };

	public Employee(int id, String event_name,
                    String message,float amount, int type_id,
		String id_info, int reference_id) {
		this.id = id;
		this.type_id = type_id;
		this.reference_id = reference_id;
		this.event_name = event_name;
		this.message = message;
		this.id_info = id_info;
		this.amount = amount;
	}
    public String getMessage() {
        return message;
    }
	public int getReference_id() {
		return reference_id;
	}
	/**
	 * Looks reference_id up with db.findCategory; the result type is Article.
	 */
	public Article getReference(final DatabaseFacade db) {
		return db.findCategory(reference_id);
	}

	public int getId() {
		return id;
	}
	public String getId_info() {
		return id_info;
	}

	public String getEvent_name() {
		return event_name;
	}

    public float getAmount(){
        return amount;
    }
	public int getType_id() {
		return type_id;
	}

	public Section getType(DatabaseFacade db) {
        return db.getLabel(this.type_id);
	}

	/**
	 * Reconstruct object from parcel.
	 *
	 * @param parcel
	 *            Parcel package
	 */
	public void readFromParcel(final Parcel parcel) {
		// Fields are read in exactly the order writeToParcel writes them: id, event_name, message,
		// amount, type_id, id_info, reference_id. Adding or moving a field on one side without the
		// other misaligns every later value.
		id = parcel.readInt();
		event_name = parcel.readString();
		message = parcel.readString();
		amount = parcel.readFloat();
		type_id = parcel.readInt();
		id_info = parcel.readString();
		reference_id = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * SelectableEmployee appends its own values after these seven, so this order is also the
	 * prefix it relies on.
	 */
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(getId());
		dest.writeString(getEvent_name());
		dest.writeString(getMessage());
		dest.writeFloat(getAmount());
		dest.writeInt(getType_id());
		dest.writeString(getId_info());
		dest.writeInt(getReference_id());
	}

	protected Employee(Parcel parcel) {
		readFromParcel(parcel);
	}

    /**
     * From here down, getters return the same fields under other names: catalog id is
     * reference_id, code is id, description is message, name is event_name, remark is id_info,
     * typeId is type_id and weight is amount.
     */
    public int getCatalogId() {
        return reference_id;
    }

    public int getCode() {
        return id;
    }

    public String getDescription() {
        return message;
    }

    public String getName() {
        return event_name;
    }

    public String getRemark() {
        return id_info;
    }

    public int getTypeId() {
        return type_id;
    }

    public float getWeight() {
        return amount;
    }
}
