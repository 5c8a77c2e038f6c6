/*
 * Measures elapsed wall-clock time from construction or the last start call, in milliseconds or
 * truncated whole seconds.
 */
package ds;

import java.util.Date;

public class StopWatch {
	private Date fDate;

	public StopWatch() {
		start();
	}

	public void start() {
		fDate = new Date();
	}

	public long getElapsedMilliseconds() {
		return (new Date().getTime() - fDate.getTime());
	}

	public int getElapsedSeconds() {
		return (int) (getElapsedMilliseconds() / 1000);
	}

}
