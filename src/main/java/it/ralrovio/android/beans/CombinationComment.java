/*
 * Holds one review as read from the backend. Only comment and rate have setters, so the ids,
 * username and thumbnail name are set by field access, such as Gson's reflection, which needs the
 * field names to match the JSON keys.
 */
package it.ralrovio.android.beans;

import java.io.Serializable;

/**
 * Serializable bean for one user's review of a combination: a rate and an optional text.
 */
public class CombinationComment implements Serializable {

	private static final long serialVersionUID = 2980435541625513064L;
	private Integer combination_id;
	private Integer user_id;
	private String username;
	private String user_thumb_filename;
	private String comment;
	/**
	 * Float rather than float, so a missing rate stays null instead of 0.
	 */
	private Float rate;

	public Integer getCombination_id() {
		return combination_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public String getUsername() {
		return username;
	}
	public String getUser_thumb_filename() {
		return user_thumb_filename;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public Float getRate() {
		return rate;
	}
	public void setRate(Float rate) {
		this.rate = rate;
	}
}
