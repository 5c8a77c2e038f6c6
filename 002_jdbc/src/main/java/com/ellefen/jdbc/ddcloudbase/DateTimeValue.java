package com.ellefen.jdbc.ddcloudbase;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A point in time with nanosecond precision, built from its fields in a calendar (the default time
 * zone when null) or from a Timestamp.
 */
public class DateTimeValue {
    private final long millis;
    private final int nanos;

    public DateTimeValue(int year, int month0, int day, int hour, int minute, int second, int nanos, Calendar calendar) {
        Calendar cal = calendar == null ? new GregorianCalendar() : calendar;
        cal.clear();
        cal.set(year, month0, day, hour, minute, second);
        this.millis = cal.getTimeInMillis() + nanos / 1000000;
        this.nanos = nanos;
    }

    public DateTimeValue(Timestamp timestamp, Calendar calendar) {
        this.millis = timestamp.getTime();
        this.nanos = timestamp.getNanos();
    }

    public long getMillis() {
        return millis;
    }

    public int getNanos() {
        return nanos;
    }

    public Timestamp getTimestamp() {
        Timestamp ts = new Timestamp(millis);
        ts.setNanos(nanos);
        return ts;
    }
}
