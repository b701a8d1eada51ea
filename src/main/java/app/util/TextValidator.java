package app.util;

import app.mac.MacAddressMatcher;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextValidator {

    // Patrón para validar MAC address
    private final static String macPatternString = "([0-9A-F]{2}[:-]){5}([0-9A-F]{2})";
    /**
     * Only uppercase hex is accepted, so callers uppercase the input first. Each separator may be
     * ':' or '-' independently, so "AA:BB-CC:DD-EE:FF" matches.
     */
    private final static Pattern macPattern = Pattern.compile(macPatternString);

    // Verifica el email
    public static boolean isValidEmail(CharSequence email) {
        // Null gives false instead of throwing.
        return (email != null) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Verifica la MAC
    public static boolean isValidMacAddress(String macAddress) {
        // A null address throws NullPointerException here. The whole string must match, with no
        // surrounding spaces.
        Matcher m = macPattern.matcher(macAddress.toUpperCase());
        return m.matches();
    }

    // Busca coincidencias en el texto pasado a mayusculas
    public static boolean containsMacAddress(String text) {
        // Text must not be null. It is uppercased first, so lowercase hex is found too.
        String upperText = text.toUpperCase();
        MacAddressMatcher matcher = new MacAddressMatcher();
        // Returns true only when match returns a value above zero.
        return matcher.match(upperText)>0;
    }

}
