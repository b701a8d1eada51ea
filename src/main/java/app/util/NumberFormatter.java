/*
 * Formats numbers as text in two styles. formatDecimal and the methods that feed it use
 * DecimalFormat with '.' grouping and ',' decimals, e.g. "1.234,50", while formatDouble and
 * formatFloat use String.format with no grouping and a '.' decimal, e.g. "1234.50". Conversions to
 * BigDecimal go through the value's decimal string, so 0.1 stays exactly 0.1 instead of its binary
 * expansion; rounding is HALF_UP throughout.
 */
package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatter {

    /**
     * Shared by formatDecimal and the scaled conversions: 2.345 to two decimals gives 2.35, and
     * -2.5 to none gives -3.
     */
    public final static RoundingMode roundingMode = RoundingMode.HALF_UP;

    private static Locale spanishLocale() {
        return new Locale("es", "ES");
    }

    /**
     * cantDecimales 2 and 1234.5 give "1.234,50". With quitarDecimales true and a whole number the
     * decimal digits become optional '#', so 1234 gives "1.234"; cantDecimales 0 prints no
     * fraction at all.
     */
    public static String formatDecimal(BigDecimal numero, int cantDecimales, boolean quitarDecimales) {

        // Construye el patrón para el formato.
        StringBuilder pattern = new StringBuilder("###,###,###,###,###,###,###,##0");

        for (int i = 0; i <cantDecimales ; i++) {
            if (i==0) { pattern.append("."); }
            // The whole-number test runs on the unrounded value: 2.999 with two decimals keeps '0'
            // digits and ends as "3,00", not "3".
            if (quitarDecimales && numero.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0) {
                pattern.append("#");
            } else {
                pattern.append("0");
            }
        }

        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(spanishLocale());
        formatSymbols.setGroupingSeparator('.');
        formatSymbols.setDecimalSeparator(',');

        DecimalFormat df = new DecimalFormat(pattern.toString(), formatSymbols);
        df.setRoundingMode(roundingMode);
        df.setGroupingUsed(true);

        // setScale rounds first, so the HALF_UP result is what DecimalFormat prints.
        return df.format(numero.setScale(cantDecimales, roundingMode));
    }

    public static String formatDouble(double numero, int cantDecimales, boolean quitarDecimales) {

        String format;

        if (quitarDecimales) {
            // A whole number prints via Math.round with no decimals regardless of cantDecimales:
            // 5.0 gives "5".
            if (fractionalPart(numero)==0) {
                format = Long.toString(Math.round(numero));
            } else {
                // es_ES writes ',' as the decimal separator and this pattern adds no grouping, so
                // the replace below turns "1234,50" into "1234.50".
                format = String.format(spanishLocale(), "%." + cantDecimales + "f", numero);
            }
        } else {
            format = String.format(spanishLocale(), "%." + cantDecimales + "f", numero);
        }

        // Se reemplaza separador decimal.
        format = format.replace(',','.');

        return format;

    }

    public static String formatDoubleDecimal(double numero, int cantDecimales, boolean quitarDecimales) {
        BigDecimal numeroBigDecimal = new BigDecimal(Double.toString(numero));
        return formatDecimal(numeroBigDecimal, cantDecimales, quitarDecimales);
    }

    public static String formatFloat(float numero, int cantDecimales, boolean quitarDecimales) {

        String format;

        if (quitarDecimales) {
            if (fractionalPartFloat(numero)==0) {
                format = Integer.toString(Math.round(numero));
            } else {
                format = String.format(spanishLocale(), "%." + cantDecimales + "f", numero);
            }
        } else {
            format = String.format(spanishLocale(), "%." + cantDecimales + "f", numero);
        }

        // Se reemplaza separador decimal.
        format = format.replace(',','.');

        return format;
    }

    public static String formatFloatDecimal(float numero, int cantDecimales, boolean quitarDecimales) {
        BigDecimal numeroBigDecimal = new BigDecimal(Float.toString(numero));
        return formatDecimal(numeroBigDecimal, cantDecimales, quitarDecimales);
    }

    /**
     * quitarDecimales true always drops the decimals, since an int has no fraction: 5 gives "5";
     * with false and two decimals it gives "5,00".
     */
    public static String formatInt(int numero, int cantDecimales, boolean quitarDecimales) {
        BigDecimal numeroBigDecimal = new BigDecimal(Integer.toString(numero));
        return formatDecimal(numeroBigDecimal, cantDecimales, quitarDecimales);
    }

    public static BigDecimal doubleToBigDecimal(double numero) {
        return stringToBigDecimal(Double.toString(numero));
    }

    public static BigDecimal floatToBigDecimal(float numero) {
        return stringToBigDecimal(Float.toString(numero));
    }

    public static BigDecimal intToBigDecimal(int numero) {
        return stringToBigDecimal(Integer.toString(numero));
    }

    /**
     * Throws NumberFormatException for text that is not a plain number, which includes the "NaN"
     * and "Infinity" strings of doubles and floats.
     */
    public static BigDecimal stringToBigDecimal(String numero) {
        return new BigDecimal(numero);
    }

    public static BigDecimal doubleToScaledBigDecimal(double numero, int cantidadDecimales) {
        return stringToScaledBigDecimal(Double.toString(numero), cantidadDecimales);
    }

    public static BigDecimal floatToScaledBigDecimal(float numero, int cantidadDecimales) {
        return stringToScaledBigDecimal(Float.toString(numero), cantidadDecimales);
    }

    public static BigDecimal stringToScaledBigDecimal(String numero, int cantidadDecimales) {
        return new BigDecimal(numero).setScale(cantidadDecimales, roundingMode);
    }

    /**
     * The int cast truncates toward zero, so the result keeps the sign: 3.75 gives 0.75 and -2.25
     * gives -0.25.
     */
    public static double fractionalPart(double d) {
        return d - (int) d;
    }

    public static float fractionalPartFloat(float f) {
        return f - (int) f;
    }

}
