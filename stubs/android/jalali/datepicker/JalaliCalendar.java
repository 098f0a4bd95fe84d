/*
 * Stand-in for the "today" calendar of the Jalali date-picker library that PooyeshFormFragment used
 * (named e.d.a.d_2 in the first commit; no served package provides that library). It holds one
 * Jalali (Persian solar) date and reads it like java.util.Calendar (YEAR, zero-based MONTH,
 * DAY_OF_MONTH). The conversion is computed through day numbers: the Gregorian side comes from the
 * clock, the Jalali side from the arithmetic 33-year leap cycle, in which year y is leap when
 * (25y + 11) mod 33 < 8.
 */
package jalali.datepicker;

import java.util.Calendar;

public final class JalaliCalendar {
    /** Day number (days since 1970-01-01) of 1 Farvardin of year 1. */
    private static final long FIRST_DAY = -492268L;
    private static final long MILLIS_PER_DAY = 86400000L;

    private final int year;
    private final int month;
    private final int day;

    private JalaliCalendar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** Today's Jalali date in the default time zone. */
    public static JalaliCalendar getInstance() {
        Calendar now = Calendar.getInstance();
        long localMillis = now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
        int[] date = fromEpochDay(floorDiv(localMillis, MILLIS_PER_DAY));
        return new JalaliCalendar(date[0], date[1], date[2]);
    }

    /** Calendar.YEAR, Calendar.MONTH (0 = Farvardin) or Calendar.DAY_OF_MONTH. */
    public int get(int field) {
        switch (field) {
            case Calendar.YEAR:
                return year;
            case Calendar.MONTH:
                return month;
            case Calendar.DAY_OF_MONTH:
                return day;
            default:
                throw new IllegalArgumentException("Unsupported field " + field);
        }
    }

    static boolean isLeapYear(int year) {
        return floorMod(25L * year + 11, 33) < 8;
    }

    /** Days in a month; month is zero-based. */
    static int monthLength(int year, int month) {
        if (month < 6)
            return 31;
        if (month < 11)
            return 30;
        return isLeapYear(year) ? 30 : 29;
    }

    /** Day number (days since 1970-01-01) of a Jalali date; month is zero-based. */
    static long toEpochDay(int year, int month, int day) {
        long dayOfYear = month < 6 ? month * 31L : 186L + (month - 6) * 30L;
        return startOfYear(year) + dayOfYear + day - 1;
    }

    /** The Jalali date {year, zero-based month, day} of a day number. */
    static int[] fromEpochDay(long epochDay) {
        int year = (int) floorDiv(33L * (epochDay - FIRST_DAY), 12053L) + 1;
        while (startOfYear(year + 1) <= epochDay)
            year++;
        while (startOfYear(year) > epochDay)
            year--;
        int dayOfYear = (int) (epochDay - startOfYear(year));
        int month = dayOfYear < 186 ? dayOfYear / 31 : 6 + (dayOfYear - 186) / 30;
        int day = dayOfYear - (month < 6 ? month * 31 : 186 + (month - 6) * 30) + 1;
        return new int[]{year, month, day};
    }

    /** 0 = Saturday, the first day of the Persian week, to 6 = Friday. */
    static int dayOfWeek(long epochDay) {
        // 1970-01-01 was a Thursday.
        return (int) floorMod(epochDay + 5, 7);
    }

    /** Day number of 1 Farvardin: 365 days a year plus the leap days of the years before. */
    private static long startOfYear(int year) {
        return FIRST_DAY + 365L * (year - 1) + floorDiv(8L * year + 21, 33);
    }

    private static long floorDiv(long x, long y) {
        long q = x / y;
        return (x % y != 0 && ((x < 0) != (y < 0))) ? q - 1 : q;
    }

    private static long floorMod(long x, long y) {
        return x - floorDiv(x, y) * y;
    }
}
