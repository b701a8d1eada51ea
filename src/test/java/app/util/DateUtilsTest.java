package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

/** The dates the server sends ("yyyyMMdd[HHmmss]") and the forms the screens and files show them in. */
public class DateUtilsTest {

    @Test
    public void parsesServerDatesAndRejectsMalformedOnes() {
        Calendar c = DateUtils.parseDateTime("20160104140509", true);
        assertEquals("04/01/2016 14:05:09", DateUtils.formatNumericDate(c, true, true, true));
        assertEquals("20160104140509", DateUtils.formatNumericDate(c, true, false, false));
        // Without hours the time is midnight, whatever follows the date.
        assertEquals("2016/01/04 00:00:00",
                DateUtils.formatNumericDate(DateUtils.parseDateTime("20160104140509", false), true, true, false));
        assertEquals(c.getTimeInMillis(), DateUtils.parseDateTimeMillis("20160104140509", true));

        assertNull(DateUtils.parseDateTime("2016ENE4", false));
        assertNull(DateUtils.parseDateTime("201601041405", true));
        assertEquals(0, DateUtils.parseDateTimeMillis("", false));
    }
}
