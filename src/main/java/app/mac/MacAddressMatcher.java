package app.mac;

/**
 * Checks a Spanish tax identifier, as its one caller (TextValidator.containsMacAddress, the client's
 * CIF/NIF field) uses it: match() gives 1 for a valid NIF, 2 for a valid CIF, 3 for a valid NIE and 0
 * for anything else. The text comes uppercased.
 */
public class MacAddressMatcher {

	private static final String NIF_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";
	private static final String CIF_LETTERS = "JABCDEFGHI";

	public int match(String text) {
		String id = text.replaceAll("[\\s-]", "");
		if (id.matches("[0-9]{8}[A-Z]")) {
			return nifLetter(id.substring(0, 8)) == id.charAt(8) ? 1 : 0;
		}
		if (id.matches("[XYZ][0-9]{7}[A-Z]")) {
			return nifLetter("XYZ".indexOf(id.charAt(0)) + id.substring(1, 8)) == id.charAt(8) ? 3 : 0;
		}
		if (id.matches("[ABCDEFGHJNPQRSUVW][0-9]{7}[0-9A-J]")) {
			int sum = 0;
			for (int i = 1; i <= 7; i++) {
				int digit = id.charAt(i) - '0';
				sum += i % 2 == 0 ? digit : (digit * 2) / 10 + (digit * 2) % 10;
			}
			int control = (10 - sum % 10) % 10;
			char last = id.charAt(8);
			return last == (char) ('0' + control) || last == CIF_LETTERS.charAt(control) ? 2 : 0;
		}
		return 0;
	}

	private static char nifLetter(String digits) {
		return NIF_LETTERS.charAt(Integer.parseInt(digits) % 23);
	}
}
