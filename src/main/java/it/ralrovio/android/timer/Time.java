package it.ralrovio.android.timer;

import java.io.Serializable;

/**
 * A length of time, kept as milliseconds. Minutes are whole minutes with no hours part, so 75
 * minutes read as 75; seconds are the part left over.
 */
public class Time implements Serializable {

	private static final long serialVersionUID = -4930180245863618921L;

	private long millis;

	public Time(int minutes, int seconds, int milliseconds) {
		this.millis = (minutes * 60L + seconds) * 1000L + milliseconds;
	}

	public Time(long millis) {
		this.millis = millis;
	}

	public int getMinutes() {
		return (int) (millis / 60000);
	}

	public int getSeconds() {
		return (int) ((millis / 1000) % 60);
	}

	public long toMillis() {
		return millis;
	}

	/**
	 * A new Time of this one minus the other; this one is not changed.
	 */
	public Time subtract(Time other) {
		return new Time(millis - other.millis);
	}
}
