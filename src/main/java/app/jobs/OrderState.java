/*
 * Immutable pair of a one-character code and a name, returned by Order.getSymbolCode.
 */
package app.jobs;

public class OrderState {
	private final char code;
	private final String id_name;

	public OrderState(char code, String id_name) {
		this.code = code;
		this.id_name = id_name;
	}

	public char getCode() {
		return code;
	}

	public String getId_name() {
		return id_name;
	}
}
