/*
 * Checks NumberFormatter's two formats on fixed values: formatDecimal uses Spanish grouping and a
 * comma, and formatDouble uses a point with no grouping.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import org.junit.Test;

/** The amounts that documents, charges and reports print: Spanish grouping, HALF_UP rounding. */
public class NumberFormatterTest {

    @Test
    public void formatDecimalGroupsAndRoundsHalfUp() {
        assertEquals("1.234,50", NumberFormatter.formatDecimal(new BigDecimal("1234.5"), 2, true));
        assertEquals("1.234", NumberFormatter.formatDecimal(new BigDecimal("1234"), 2, true));
        // 2.345 to two decimals rounds up to 2,35.
        assertEquals("2,35", NumberFormatter.formatDecimal(new BigDecimal("2.345"), 2, false));
        // HALF_UP rounds the half away from zero, so -2.5 becomes -3.
        assertEquals("-3", NumberFormatter.formatDecimal(new BigDecimal("-2.5"), 0, false));
    }

    @Test
    public void formatDoubleUsesPointAndDropsWholeDecimals() {
        assertEquals("12", NumberFormatter.formatDouble(12.0, 2, true));
        assertEquals("1234.50", NumberFormatter.formatDouble(1234.5, 2, true));
    }
}
