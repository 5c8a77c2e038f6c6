/*
 * A background thread that sleeps until minute 55 of the hour, writes performance counters, and
 * repeats. An interrupt ends it. Any other Throwable is logged and the loop continues.
 */
package ds;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CounterThread extends Thread {
	private static final int MINUTE_OF_THE_HOUR = 55; //5 minutes shy of the hour
	public CounterThread () {
		setName("Performance Counter");
	}
	@Override public void run() {
		DataServer.log("thread started");
		PerformanceCounter counter = new PerformanceCounter();
		try {
			while (true) {
				try {
					sleep(calcSleepTime());
					counter.writeCounters();
				} 
				catch (InterruptedException e) {
					return;
				} 
				catch (Throwable t) {
					DataServer.log(t);
				}
			}
		}
		finally {
			DataServer.log("exiting");
		}
	}
	/**
	 * Targets :55:00 of this hour, or of the next hour if minute 55 has been reached. At 10:20:30
	 * it sleeps 34.5 minutes; at 10:57 it sleeps until 11:55.
	 */
	private long calcSleepTime () {
		Date now = new Date();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		int whatMinute = cal.get(Calendar.MINUTE);
		if (whatMinute >= MINUTE_OF_THE_HOUR)
			cal.add(Calendar.HOUR, 1);
		cal.set(Calendar.MINUTE, MINUTE_OF_THE_HOUR);
		cal.set(Calendar.SECOND, 0);
		return (cal.getTime().getTime() - now.getTime());
	}
}
