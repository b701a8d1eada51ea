package app.jobs;

/**
 * Immutable record. type_id is a String here, although Order and Employee look a Section up by
 * int ids.
 */
public class Section {

	private final int position;
	private final String type_id;
	private final int reference_id;

	public Section(int position, String type_id,
                    int reference_id) {
		this.position = position;
		this.reference_id = reference_id;
		this.type_id = type_id;
	}

	public int getPosition() {
		return position;
	}

	public int getReference_id() {
		return reference_id;
	}
	public String getType_id() {
		return type_id;
	}

}
