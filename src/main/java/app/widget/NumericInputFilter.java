package app.widget;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class NumericInputFilter implements InputFilter {
    final Pattern pattern;

    /**
     *
     * @param allowSignedNumber signed numbers allowed
     * @param maxIntegerDigits -1 for no limit
     *
     * @param maxDecimalDigits -1 for no limit
     */
    public NumericInputFilter(boolean allowSignedNumber, int maxIntegerDigits, int maxDecimalDigits) {
        super();

        StringBuilder sb = new StringBuilder();

        if (allowSignedNumber) {
            sb.append("^-?\\d");
        } else {
            sb.append("^\\d");
        }

        // A limit still requires at least one integer digit unless signed, so a lone "-" matches;
        // for example, 3 gives \d{1,3}.
        if (maxIntegerDigits != -1) {
            sb.append(allowSignedNumber ? "{0," : "{1,").append(maxIntegerDigits).append("}");
        } else {
            // The signed form allows zero digits, so a lone "-" matches while typing.
            sb.append(allowSignedNumber ? "*" : "+");
        }

        if (maxDecimalDigits != -1) {
            // For example, 2 builds (\.\d{0,2})?, which allows "12." and "12.34" but not "12.345".
            sb.append("(\\.\\d{0,").append(maxDecimalDigits).append("})?");
        } else {
            sb.append("(\\.\\d*)?");
        }

        sb.append("$");

        pattern = Pattern.compile(sb.toString());
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Checks the whole text as it would look after the edit, not only the inserted part.
        CharSequence newString = TextUtils.concat(
                dest.subSequence(0, dstart),
                source.subSequence(start, end),
                dest.subSequence(dend, dest.length())
        );

        if (!pattern.matcher(newString).matches()) {
            // An empty result drops the edit, and null accepts it unchanged.
            return "";
        }
        return null;
    }

}
