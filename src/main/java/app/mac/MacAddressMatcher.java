package app.mac;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts the MAC addresses (six uppercase hex pairs separated by ':' or '-') found in a text.
 */
public class MacAddressMatcher {

	private static final Pattern MAC = Pattern.compile("([0-9A-F]{2}[:-]){5}([0-9A-F]{2})");

	public int match(String text) {
		int count = 0;
		Matcher m = MAC.matcher(text);
		while (m.find()) count++;
		return count;
	}
}
