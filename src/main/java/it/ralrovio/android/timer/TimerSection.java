package it.ralrovio.android.timer;

import it.ralrovio.android.beans.AgitationParameters;

import java.io.Serializable;

/**
 * One timed step of a development run (developer, stop, fix, wash...). The step mode is the
 * agitation code: K, I, C, S or U; only U reads the agitation parameters.
 */
public class TimerSection implements Serializable {

	private static final long serialVersionUID = 3409187635207781532L;

	private String description;
	private int minutes;
	private int seconds;
	private String stepMode;
	private AgitationParameters agitationParameters;

	public TimerSection(String description, int minutes, int seconds, String stepMode) {
		this.description = description;
		this.minutes = minutes;
		this.seconds = seconds;
		this.stepMode = stepMode;
	}

	public String getDescription() {
		return description;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public String getStepMode() {
		return stepMode;
	}

	public AgitationParameters getAgitationParameters() {
		return agitationParameters;
	}

	public void setAgitationParameters(AgitationParameters agitationParameters) {
		this.agitationParameters = agitationParameters;
	}

	public int getTotalSeconds() {
		return minutes * 60 + seconds;
	}
}
