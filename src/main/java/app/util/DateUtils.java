/*
 * Parses compact digit strings of the form yyyyMMdd, optionally followed by HHmmss, into Calendar
 * values or epoch milliseconds. It also formats Calendars back into zero-padded numeric codes,
 * times of day and readable labels, taking day and month names from Android string resources
 * through the given Context. The readable labels are fixed patterns joined with " de ", and the
 * relative and short forms change shape depending on whether the date is today, in the current
 * year or in another year. Further helpers compare dates with or without their time, count
 * weekdays, measure hour and second gaps, and pack preset date ranges into a Bundle. All members
 * are static and share no state beyond the default time zone read by Calendar.getInstance(), and
 * methods that adjust a Calendar argument work on a clone of it.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import es.brasalor.mobile.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Método que devuelve un Calendar desde una cadena con el formato 'yyyyMMdd'.
     *
     * @param date String con el formato 'yyyyMMdd'
     * @param loadHours true si queremos cargar la hora; false en otro caso.
     *
     * @return Calendar
     */
    public static Calendar parseDateTime(String date, boolean loadHours) {

        // Null or empty input skips parsing and returns null. A string that is too short or holds
        // non-digits throws inside the try (StringIndexOutOfBoundsException or
        // NumberFormatException), which also ends at null after the stack trace is printed.
        if (date != null && !date.isEmpty()) {
            try {
                // Fields are read by fixed position: characters 0-3 are the year, 4-5 the month
                // and 6-7 the day, so "20160104" gives 2016, 1, 4. With loadHours false anything
                // after index 8 is ignored. With loadHours true the string needs at least 14
                // characters, as in "20160104140509", which gives 14:05:09.
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));

                int hh = 0;
                int mm = 0;
                int ss = 0;

                if (loadHours) {

                    hh = Integer.parseInt(date.substring(8, 10));
                    mm = Integer.parseInt(date.substring(10, 12));
                    ss = Integer.parseInt(date.substring(12, 14));
                }

                // Starts from the current instant in the default time zone, then overwrites every
                // field from year down to millisecond. Out-of-range values such as month 13 or day
                // 32 are not rejected: the default lenient calendar rolls them into the next year
                // or month.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                // Calendar months are zero-based, so the text month 01 becomes 0 (JANUARY).
                c.set(Calendar.MONTH, month - 1);
                c.set(Calendar.DATE, day);

                c.set(Calendar.HOUR_OF_DAY, hh);
                c.set(Calendar.MINUTE, mm);
                c.set(Calendar.SECOND, ss);
                // Clearing milliseconds keeps the result repeatable. Without it, two parses of the
                // same string would differ by the milliseconds of the moment each one ran.
                c.set(Calendar.MILLISECOND, 0);

                return c;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Método que devuelve una fecha en milisegundos desde una cadena con el formato 'yyyyMMdd'.
     *
     * @param date String con el formato 'yyyyMMdd'
     * @param loadHours true si queremos cargar la hora; false en otro caso.
     *
     * @return long
     */
    public static long parseDateTimeMillis(String date, boolean loadHours) {

        // Repeats parseDateTime step for step but returns the epoch milliseconds of the result.
        // Null, empty, too short or non-numeric input gives 0 instead of null.
        if (date != null && !date.isEmpty()) {
            try {
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));

                int hh = 0;
                int mm = 0;
                int ss = 0;

                if (loadHours) {

                    hh = Integer.parseInt(date.substring(8, 10));
                    mm = Integer.parseInt(date.substring(10, 12));
                    ss = Integer.parseInt(date.substring(12, 14));
                }

                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month - 1);
                c.set(Calendar.DATE, day);

                c.set(Calendar.HOUR_OF_DAY, hh);
                c.set(Calendar.MINUTE, mm);
                c.set(Calendar.SECOND, ss);
                c.set(Calendar.MILLISECOND, 0);

                // For "20160104" with loadHours false this is local midnight of 4 January 2016, so
                // the number depends on the device's default time zone.
                return c.getTimeInMillis();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Formatea una fecha como 'Lunes, 4 de Enero de 2016' o como 'Hoy' para la fecha actual.
     *
     * @param context Contexto de Android
     * @param date Fecha a formatear
     * @param showHour true si queremos mostrar la hora; false en otro caso.
     *
     * @return Fecha formateada
     */
    public static String formatRelativeDateTime(Context context, Calendar date, boolean showHour) {

        // date must be non-null. Only day, month, year, hour and minute are read, so seconds never
        // appear in the label.
        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);

        int hh = date.get(Calendar.HOUR_OF_DAY);
        int mm = date.get(Calendar.MINUTE);

        String time;

        // A date counts as today only when its day, month and year all match the current date; the
        // time of day plays no part in this check.
        if (     Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day
                && Calendar.getInstance().get(Calendar.MONTH) == month
                && Calendar.getInstance().get(Calendar.YEAR) == year) {

            // Fecha actual

            if (showHour) {

                // For today the label is only the time, zero-padded to HH:mm, so 9:05 becomes
                // "09:05". When showHour is false the dia_hoy resource string is used instead.
                time = "";

                if (hh < 10)
                    time += "0";

                time += hh + ":";

                if (mm < 10)
                    time += "0";

                time += String.valueOf(mm);

            } else
                time = context.getString(R.string.dia_hoy);

        } else {

            // Within the current year the year is left out. 4 January 2016 viewed during 2016
            // gives the day-name resource, then ", 4 de ", then the month-name resource, plus "
            // 09:05" when showHour is set.
            if (Calendar.getInstance().get(Calendar.YEAR) == year) {

                // Mismo año

                time = getDayName(context, date) + ", " + day + " de " + getMonthName(context, date);

                if (showHour) {
                    time += " ";

                    if (hh < 10)
                        time += "0";

                    time += hh + ":";

                    if (mm < 10)
                        time += "0";

                    time += String.valueOf(mm);
                }

            } else {

                // Diferente año

                time = getDayName(context, date) + ", " + day + " de " + getMonthName(context, date) + " de " + year;

                // Dates in other years also get " de " and the full year, for example ", 4 de
                // <month> de 2015". The time suffix is built the same way as in the same-year
                // branch.
                if (showHour) {
                    time += " ";

                    if (hh < 10)
                        time += "0";

                    time += hh + ":";

                    if (mm < 10)
                        time += "0";

                    time += String.valueOf(mm);
                }

            }
        }

        return time;
    }

    /**
     * Formatea una fecha de forma numérica, con separadores ('/' y ':') o sin ellos,
     * empezando por el día o por el año.
     */
    public static String formatNumericDate(Calendar date, boolean showSeconds, boolean withSeparators, boolean dayFirst) {

        // A null date returns null instead of throwing, unlike formatRelativeDateTime and
        // formatShortDate.
        if (date == null)
            return null;

        // ss stays null unless showSeconds is set, and only the showSeconds branches below read
        // it.
        String month, day, year, hh, mm, ss = null;

        // The month is shifted from zero-based to 1-12, and every part except the year is
        // zero-padded to two digits. The year is written as is, so years before 1000 have fewer
        // than four digits.
        if (date.get(Calendar.MONTH)+1 < 10)
            month = "0" + (date.get(Calendar.MONTH) + 1);
        else
            month = Integer.toString(date.get(Calendar.MONTH) + 1);

        if (date.get(Calendar.DAY_OF_MONTH) < 10)
            day = "0" + date.get(Calendar.DAY_OF_MONTH);
        else
            day = Integer.toString(date.get(Calendar.DAY_OF_MONTH));

        year = Integer.toString(date.get(Calendar.YEAR));

        if (date.get(Calendar.HOUR_OF_DAY) < 10)
            hh = "0" + date.get(Calendar.HOUR_OF_DAY);
        else
            hh = Integer.toString(date.get(Calendar.HOUR_OF_DAY));

        if (date.get(Calendar.MINUTE) < 10)
            mm = "0" + date.get(Calendar.MINUTE);
        else
            mm = Integer.toString(date.get(Calendar.MINUTE));

        if (showSeconds) {
            if (date.get(Calendar.SECOND) < 10)
                ss = "0" + date.get(Calendar.SECOND);
            else
                ss = Integer.toString(date.get(Calendar.SECOND));
        }

        // withSeparators adds '/' and ':' separators. dayFirst puts the day first, and otherwise the
        // year comes first. For 4 Jan 2016 14:05:09 with seconds, the results are "04/01/2016
        // 14:05:09", "2016/01/04 14:05:09", "04012016140509" or "20160104140509".
        if (withSeparators) {

            if (dayFirst) {

                if (showSeconds) {

                    return day + "/" + month + "/" + year + " " + hh + ":" + mm + ":" + ss;

                } else {

                    // Without showSeconds no time part is written at all, only the date, for
                    // example "04/01/2016".
                    return day + "/" + month + "/" + year;

                }
            } else {

                if (showSeconds) {

                    return year + "/" + month + "/" + day + " " + hh + ":" + mm + ":" + ss;

                } else {

                    return year + "/" + month + "/" + day;

                }
            }
        } else {

            if (dayFirst) {

                if (showSeconds) {

                    return day + month + year + hh + mm + ss;

                } else {

                    return day + month + year;

                }
            } else {

                if (showSeconds) {

                    return year + month + day + hh + mm + ss;

                } else {

                    return year + month + day;

                }
            }
        }
    }

    /**
     * Builds a compact label with three shapes. Today gives HH:mm or the dia_hoy string. The
     * current year gives "4 de " plus the first three characters of the month name. Other years
     * give "4/1/2015" with unpadded day and month. The first two shapes are covered above; any
     * shape can take a zero-padded " HH:mm" suffix when showHour is set.
     */
    public static String formatShortDate(Context context, Calendar date, boolean showHour) {

        int day = date.get(Calendar.DAY_OF_MONTH);
        // month here is 1-12. The today check below subtracts one again to compare it with
        // Calendar.MONTH, while getMonthNameFromNumber receives it unchanged.
        int month = date.get(Calendar.MONTH) + 1;
        int year = date.get(Calendar.YEAR);

        int hh = date.get(Calendar.HOUR_OF_DAY);
        int mm = date.get(Calendar.MINUTE);

        String time;

        if (     Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day
                && Calendar.getInstance().get(Calendar.MONTH) == month-1
                && Calendar.getInstance().get(Calendar.YEAR) == year) {

            // Fecha actual

            if (showHour) {

                time = "";

                if (hh < 10)
                    time += "0";

                time += hh + ":";

                if (mm < 10)
                    time += "0";

                time += String.valueOf(mm);

            } else
                time = context.getString(R.string.dia_hoy);

        } else {

            // The month name is cut to its first three characters, so each month-name resource
            // must be at least three characters long or substring throws.
            if (Calendar.getInstance().get(Calendar.YEAR) == year) {

                // Mismo año

                time = day + " de " + DateUtils.getMonthNameFromNumber(context, month).substring(0, 3);

                if (showHour) {
                    time += " ";

                    if (hh < 10)
                        time += "0";

                    time += hh + ":";

                    if (mm < 10)
                        time += "0";

                    time += String.valueOf(mm);
                }

            } else {

                // Diferente año

                time = day + "/" + month + "/" + year;

                // Other years use day/month/year without padding, so 4 January 2015 becomes
                // "4/1/2015", with " HH:mm" appended when showHour is set.
                if (showHour) {
                    time += " ";

                    if (hh < 10)
                        time += "0";

                    time += hh + ":";

                    if (mm < 10)
                        time += "0";

                    time += String.valueOf(mm);
                }

            }
        }

        return time;
    }

    /**
     * Formatea la hora de una fecha, con o sin separadores ':' y en orden normal o inverso.
     */
    public static String formatTimeOfDay(Calendar date, boolean showSeconds, boolean separators, boolean invert) {

        // A null date returns null. Hours, minutes and seconds are each zero-padded to two digits.
        if (date == null)
            return null;

        String hh, mm, ss = null;

        if (date.get(Calendar.HOUR_OF_DAY) < 10)
            hh = "0" + date.get(Calendar.HOUR_OF_DAY);
        else
            hh = Integer.toString(date.get(Calendar.HOUR_OF_DAY));

        if (date.get(Calendar.MINUTE) < 10)
            mm = "0" + date.get(Calendar.MINUTE);
        else
            mm = Integer.toString(date.get(Calendar.MINUTE));


        if (showSeconds) {
            if (date.get(Calendar.SECOND) < 10)
                ss = "0" + date.get(Calendar.SECOND);
            else
                ss = Integer.toString(date.get(Calendar.SECOND));
        }

        // invert reverses the order of the parts, not their digits. For 14:05:09 it gives
        // "09:05:14" with separators and seconds, and "0514" with neither.
        if (invert) {

            if (separators) {

                if (showSeconds) {

                    return ss + ":" + mm + ":" + hh;

                } else {

                    return mm + ":" + hh;

                }
            } else {

                if (showSeconds) {

                    return ss + mm + hh;

                } else {

                    return mm + hh;

                }
            }
        } else {

            if (separators) {

                if (showSeconds) {

                    return hh + ":" + mm + ":" + ss;

                } else {

                    return hh + ":" + mm;

                }
            } else {

                if (showSeconds) {

                    return hh + mm + ss;

                } else {

                    return hh + mm;

                }
            }
        }
    }

    /**
     * Returns the sign of Calendar.compareTo: negative when firstDate is earlier, zero when they
     * are equal and positive when it is later. Both arguments must be non-null.
     */
    public static int compareDates(Calendar firstDate, Calendar secondDate, boolean hasTime) {

        if (hasTime) {
            return firstDate.compareTo(secondDate);
        } else {

            // With hasTime false the comparison runs on clones whose time fields are set to their
            // minimums, which is midnight. The callers' calendars stay unchanged, and in the same
            // time zone 4 Jan 23:00 compares equal to 4 Jan 01:00.
            Calendar first = (Calendar) firstDate.clone();
            Calendar second = (Calendar) secondDate.clone();

            first.set(Calendar.HOUR_OF_DAY, first.getMinimum(Calendar.HOUR_OF_DAY));
            first.set(Calendar.MINUTE, first.getMinimum(Calendar.MINUTE));
            first.set(Calendar.SECOND, first.getMinimum(Calendar.SECOND));
            first.set(Calendar.MILLISECOND, first.getMinimum(Calendar.MILLISECOND));

            second.set(Calendar.HOUR_OF_DAY, second.getMinimum(Calendar.HOUR_OF_DAY));
            second.set(Calendar.MINUTE, second.getMinimum(Calendar.MINUTE));
            second.set(Calendar.SECOND, second.getMinimum(Calendar.SECOND));
            second.set(Calendar.MILLISECOND, second.getMinimum(Calendar.MILLISECOND));

            return first.compareTo(second);
        }
    }

    /**
     * Formatea una fecha cómo 'ddmmyy'.
     *
     * @param date Fecha a formatear
     *
     * @return Fecha formateada como 'ddmmyy'
     */
    public static String formatDateCode(Calendar date) {

        // A null date returns null. Day and month are zero-padded, and the month is shifted to
        // 1-12.
        if (date == null)
            return null;

        String month, day;

        if (date.get(Calendar.MONTH)+1 < 10)
            month = "0" + (date.get(Calendar.MONTH) + 1);
        else
            month = Integer.toString(date.get(Calendar.MONTH) + 1);

        if (date.get(Calendar.DAY_OF_MONTH) < 10)
            day = "0" + date.get(Calendar.DAY_OF_MONTH);
        else
            day = Integer.toString(date.get(Calendar.DAY_OF_MONTH));

        // The two-digit year comes from characters 2-3 of the year's decimal text, so 2016 gives
        // "16" and 4 January 2016 gives "040116". The year must have four digits, or substring
        // throws.
        String year = Integer.toString(date.get(Calendar.YEAR)).substring(2, 4);

        return day + month + year;
    }

    // Cuenta los días laborables (lunes a viernes) entre dos fechas
    public static int countBusinessDaysBetween(Calendar firstDate, Calendar secondDate){

        int days;
        // Both arguments are cloned, and only the clone of firstDate is moved forward one day at a
        // time, so neither argument changes.
        Calendar date = (Calendar) firstDate.clone();
        Calendar date2 = (Calendar) secondDate.clone();

        days = 0;

        // The do-while counts the start day before any test, so a weekday firstDate yields at
        // least 1 even when it lies after secondDate. The end day is counted only if its instant
        // is not past secondDate, which depends on both times of day. Example: a Friday and the
        // next Monday at the same hour visit Fri, Sat, Sun and Mon, returning 2.
        do {

            // Only Saturday and Sunday are excluded; every other day of the week counts.
            if (date.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && date.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                days++;
            date.add(Calendar.DATE, 1);

        } while (date.getTimeInMillis() <= date2.getTimeInMillis());

        return days;
    }

    // Cuenta los días laborables desde el primer día del mes hasta la fecha indicada
    public static int countBusinessDaysInMonth(Calendar date){

        // For Wednesday 6 January 2016 the loop visits the 1st to the 6th and counts Friday 1,
        // Monday 4, Tuesday 5 and Wednesday 6, returning 4. When date is the first of the month,
        // only that single day is checked.
        int days;
        Calendar startDate = (Calendar) date.clone();
        Calendar endDate = (Calendar) date.clone();
        // set(year, month, 1) changes only the date fields. startDate therefore keeps the time of
        // day of endDate, and the loop compares full instants against endDate.
        startDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1); //Primer día del mes

        days = 0;

        // The loop compares full instants, and both calendars share the same time of day, so
        // endDate's own day is counted.
        do {

            if (startDate.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && startDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                days++;
            startDate.add(Calendar.DATE, 1);

        } while (startDate.getTimeInMillis() <= endDate.getTimeInMillis());

        return days;
    }

    public static String getDayName(Context context, Calendar date) {

        // A null date returns null. Otherwise the result is the day-name string resource for
        // DAY_OF_WEEK, and the default case gives null for any value without a case.
        if (date!=null) {

            switch (date.get(Calendar.DAY_OF_WEEK)) {

                case Calendar.MONDAY:
                    return context.getString(R.string.dia_lunes);

                case Calendar.TUESDAY:
                    return context.getString(R.string.dia_martes);

                case Calendar.WEDNESDAY:
                    return context.getString(R.string.dia_miercoles);

                case Calendar.THURSDAY:
                    return context.getString(R.string.dia_jueves);

                case Calendar.FRIDAY:
                    return context.getString(R.string.dia_viernes);

                case Calendar.SATURDAY:
                    return context.getString(R.string.dia_sabado);

                case Calendar.SUNDAY:
                    return context.getString(R.string.dia_domingo);

                default:
                    return null;
            }
        }

        return null;
    }

    /**
     * Takes a 1-based month number (1 = January, 12 = December), unlike Calendar.MONTH. Any other
     * number returns an empty string, not null.
     */
    public static String getMonthNameFromNumber(Context context, int month) {

        switch (month) {

            case 1:
                return context.getString(R.string.mes_enero);
            case 2:
                return context.getString(R.string.mes_febrero);
            case 3:
                return context.getString(R.string.mes_marzo);
            case 4:
                return context.getString(R.string.mes_abril);
            case 5:
                return context.getString(R.string.mes_mayo);
            case 6:
                return context.getString(R.string.mes_junio);
            case 7:
                return context.getString(R.string.mes_julio);
            case 8:
                return context.getString(R.string.mes_agosto);
            case 9:
                return context.getString(R.string.mes_septiembre);
            case 10:
                return context.getString(R.string.mes_octubre);
            case 11:
                return context.getString(R.string.mes_noviembre);
            case 12:
                return context.getString(R.string.mes_diciembre);

            default:
                return "";
        }
    }

    /**
     * Reads the zero-based Calendar.MONTH and maps it to the same resources as
     * getMonthNameFromNumber. A value with no case gives an empty string, and date must be
     * non-null.
     */
    public static String getMonthName(Context context, Calendar date) {

        switch (date.get(Calendar.MONTH)) {

            case Calendar.JANUARY:
                return context.getString(R.string.mes_enero);
            case Calendar.FEBRUARY:
                return context.getString(R.string.mes_febrero);
            case Calendar.MARCH:
                return context.getString(R.string.mes_marzo);
            case Calendar.APRIL:
                return context.getString(R.string.mes_abril);
            case Calendar.MAY:
                return context.getString(R.string.mes_mayo);
            case Calendar.JUNE:
                return context.getString(R.string.mes_junio);
            case Calendar.JULY:
                return context.getString(R.string.mes_julio);
            case Calendar.AUGUST:
                return context.getString(R.string.mes_agosto);
            case Calendar.SEPTEMBER:
                return context.getString(R.string.mes_septiembre);
            case Calendar.OCTOBER:
                return context.getString(R.string.mes_octubre);
            case Calendar.NOVEMBER:
                return context.getString(R.string.mes_noviembre);
            case Calendar.DECEMBER:
                return context.getString(R.string.mes_diciembre);

            default:
                return "";
        }
    }

    /**
     * Halla la diferencia de horas entre dos fechas.
     *
     * @param firstDate Fecha inferior
     * @param secondDate Fecha superior
     *
     * @return Diferencia en horas expresada en float
     */
    public static float hoursBetween(Calendar firstDate, Calendar secondDate) {

        // A null on either side gives 0.
        if (firstDate != null && secondDate != null) {

            long milliSeconds = secondDate.getTimeInMillis() - firstDate.getTimeInMillis();

            // Taking the absolute value makes the order of the arguments irrelevant. The
            // conversion truncates to whole minutes before dividing, so the result moves in steps
            // of 1/60 hour: 1 h 30 min 59 s gives 90 minutes and 1.5.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(milliSeconds));

            return (minutes / (float) 60);
        }


        return 0;
    }

    public static Bundle buildDateRangeBundle(String tag) {

        Calendar dateFrom = Calendar.getInstance();
        Calendar dateTo = Calendar.getInstance();

        if (tag != null) {

            switch (tag) {

                case "hoy":

                    // "hoy" spans today from 00:00:00.000 to 23:59:59.999.
                    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                    dateFrom.set(Calendar.MINUTE, 0);
                    dateFrom.set(Calendar.SECOND, 0);
                    dateFrom.set(Calendar.MILLISECOND, 0);

                    dateTo.set(Calendar.HOUR_OF_DAY, 23);
                    dateTo.set(Calendar.MINUTE, 59);
                    dateTo.set(Calendar.SECOND, 59);
                    dateTo.set(Calendar.MILLISECOND, 999);

                    break;

                case "7dias":

                    // The start moves back seven days before its time is cleared, so the range
                    // runs from midnight seven days ago to the end of today, eight calendar days
                    // in all. "30dias" and "90dias" below repeat these steps with longer
                    // look-backs.
                    dateFrom.add(Calendar.DAY_OF_MONTH, -7);

                    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                    dateFrom.set(Calendar.MINUTE, 0);
                    dateFrom.set(Calendar.SECOND, 0);
                    dateFrom.set(Calendar.MILLISECOND, 0);

                    dateTo.set(Calendar.HOUR_OF_DAY, 23);
                    dateTo.set(Calendar.MINUTE, 59);
                    dateTo.set(Calendar.SECOND, 59);
                    dateTo.set(Calendar.MILLISECOND, 999);

                    break;

                case "7diasplus":

                    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                    dateFrom.set(Calendar.MINUTE, 0);
                    dateFrom.set(Calendar.SECOND, 0);
                    dateFrom.set(Calendar.MILLISECOND, 0);

                    // The day of month is set to day + 7 rather than added to. The lenient
                    // calendar rolls any overflow into the next month, so 28 January becomes 4
                    // February. The range runs from midnight today to the end of that day.
                    dateTo.set(Calendar.DAY_OF_MONTH, dateTo.get(Calendar.DAY_OF_MONTH) + 7);

                    dateTo.set(Calendar.HOUR_OF_DAY, 23);
                    dateTo.set(Calendar.MINUTE, 59);
                    dateTo.set(Calendar.SECOND, 59);
                    dateTo.set(Calendar.MILLISECOND, 999);

                    break;

                case "30dias":

                    dateFrom.add(Calendar.DAY_OF_MONTH, -30);

                    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                    dateFrom.set(Calendar.MINUTE, 0);
                    dateFrom.set(Calendar.SECOND, 0);
                    dateFrom.set(Calendar.MILLISECOND, 0);

                    dateTo.set(Calendar.HOUR_OF_DAY, 23);
                    dateTo.set(Calendar.MINUTE, 59);
                    dateTo.set(Calendar.SECOND, 59);
                    dateTo.set(Calendar.MILLISECOND, 999);

                    break;

                case "90dias":

                    dateFrom.add(Calendar.DAY_OF_MONTH, -90);

                    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                    dateFrom.set(Calendar.MINUTE, 0);
                    dateFrom.set(Calendar.SECOND, 0);
                    dateFrom.set(Calendar.MILLISECOND, 0);

                    dateTo.set(Calendar.HOUR_OF_DAY, 23);
                    dateTo.set(Calendar.MINUTE, 59);
                    dateTo.set(Calendar.SECOND, 59);
                    dateTo.set(Calendar.MILLISECOND, 999);

                    break;

                case "1anyo":

                    // "1anyo" covers the current calendar year, from 1 January 00:00:00.000 to 31
                    // December at each time field's maximum, which is 23:59:59.999.
                    // getMaximum(DAY_OF_MONTH) is 31, a day December always has.
                    dateFrom.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                    dateFrom.set(Calendar.MONTH, Calendar.JANUARY);
                    dateFrom.set(Calendar.DAY_OF_MONTH, 1);

                    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                    dateFrom.set(Calendar.MINUTE, 0);
                    dateFrom.set(Calendar.SECOND, 0);
                    dateFrom.set(Calendar.MILLISECOND, 0);

                    dateTo.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                    dateTo.set(Calendar.MONTH, Calendar.DECEMBER);
                    dateTo.set(Calendar.DAY_OF_MONTH, dateTo.getMaximum(Calendar.DAY_OF_MONTH));

                    dateTo.set(Calendar.HOUR_OF_DAY, dateTo.getMaximum(Calendar.HOUR_OF_DAY));
                    dateTo.set(Calendar.MINUTE, dateTo.getMaximum(Calendar.MINUTE));
                    dateTo.set(Calendar.SECOND, dateTo.getMaximum(Calendar.SECOND));
                    dateTo.set(Calendar.MILLISECOND, dateTo.getMaximum(Calendar.MILLISECOND));

                    break;

                case "2anyo":

                    // "2anyo" covers the whole previous calendar year with the same bounds, so
                    // during 2016 it spans 1 January to 31 December 2015.
                    dateFrom.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR)-1);
                    dateFrom.set(Calendar.MONTH, Calendar.JANUARY);
                    dateFrom.set(Calendar.DAY_OF_MONTH, 1);

                    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
                    dateFrom.set(Calendar.MINUTE, 0);
                    dateFrom.set(Calendar.SECOND, 0);
                    dateFrom.set(Calendar.MILLISECOND, 0);

                    dateTo.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR)-1);
                    dateTo.set(Calendar.MONTH, Calendar.DECEMBER);
                    dateTo.set(Calendar.DAY_OF_MONTH, dateTo.getMaximum(Calendar.DAY_OF_MONTH));

                    dateTo.set(Calendar.HOUR_OF_DAY, dateTo.getMaximum(Calendar.HOUR_OF_DAY));
                    dateTo.set(Calendar.MINUTE, dateTo.getMaximum(Calendar.MINUTE));
                    dateTo.set(Calendar.SECOND, dateTo.getMaximum(Calendar.SECOND));
                    dateTo.set(Calendar.MILLISECOND, dateTo.getMaximum(Calendar.MILLISECOND));

                    break;

                case "todos":
                default:

                    dateFrom = null;
                    dateTo = null;
            }

        // Fecha sin especificar
        } else {

            dateFrom = null;
            dateTo = null;
        }

        Bundle args = new Bundle();
        // A missing bound is stored as 0 rather than left out, so both keys are always present in
        // the Bundle.
        args.putLong("FECHA_DESDE", dateFrom != null ? dateFrom.getTimeInMillis() : 0);
        args.putLong("FECHA_HASTA", dateTo != null ? dateTo.getTimeInMillis() : 0);

        return args;
    }

    /**
     * Comprueba si la fecha 'date' es anterior o igual que la fecha 'comp'
     *
     * @param date Fecha origen
     * @param comp Fecha con la que comparar
     *
     * @return true si la fecha 'date' es anterior o igual que la fecha 'comp'; false en otro caso.
     */
    public static boolean isBeforeOrEqual(Calendar date, Calendar comp) {

        // Calendar.equals also compares calendar settings such as time zone and leniency. Two
        // calendars at the same instant but with different settings are therefore not equal, and
        // this returns false for them. date must be non-null.
        return date.before(comp) || date.equals(comp);
    }

    /**
     * Devuelve la fecha actual
     *
     * @param withTime true si se mantiene la información horaria; false si se pone a cero.
     * @return Fecha actual
     */
    public static Calendar getCurrentCalendar(boolean withTime) {

        // Returns a new Calendar on each call. With withTime false its time is cleared to local
        // midnight, the same start-of-day form that buildDateRangeBundle uses.
        Calendar date = Calendar.getInstance();

        if (!withTime) {
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
        }

        return date;
    }

    /**
     * Halla la diferencia en segundos entre dos fechas.
     *
     * @param firstDate Fecha inferior
     * @param secondDate Fecha superior
     *
     * @return Diferencia expresada en segundos
     */
    public static long secondsBetween(Calendar firstDate, Calendar secondDate) {

        // A null on either side gives 0. Otherwise the absolute difference is truncated to whole
        // seconds, so argument order does not matter and 1500 ms gives 1.
        if (firstDate != null && secondDate != null) {

            long milliSeconds = secondDate.getTimeInMillis() - firstDate.getTimeInMillis();

            return TimeUnit.MILLISECONDS.toSeconds(Math.abs(milliSeconds));
        }

        return 0;
    }
}
