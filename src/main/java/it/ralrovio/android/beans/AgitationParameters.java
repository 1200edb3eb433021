package it.ralrovio.android.beans;

import java.io.Serializable;

/**
 * Custom agitation of a combination, all in seconds except number (how many inversions). Any of
 * them may be null when not set.
 */
public class AgitationParameters implements Serializable {

	private static final long serialVersionUID = 7125904351285763712L;
	private Integer initial;
	private Integer number;
	private Integer duration;
	private Integer repeat;

	public Integer getInitial() {
		return initial;
	}
	public void setInitial(Integer initial) {
		this.initial = initial;
	}
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}
	public Integer getDuration() {
		return duration;
	}
	public void setDuration(Integer duration) {
		this.duration = duration;
	}
	public Integer getRepeat() {
		return repeat;
	}
	public void setRepeat(Integer repeat) {
		this.repeat = repeat;
	}
}
