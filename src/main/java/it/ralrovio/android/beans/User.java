/*
 * Holds a profile as the backend sends it. Gson, with no naming policy, fills each field from the
 * JSON key with the same name, underscores included. A missing key leaves its field null. The date
 * and the two counts have only getters, so only such a parse sets them. The object may travel
 * between screens as a Serializable.
 */
package it.ralrovio.android.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable bean for a user's profile. show_email and show_real_name are flags sent as ints:
 * 1 means shown.
 */
public class User implements Serializable {

	/**
	 * Serialized copies load back only while this value matches. If it is changed, older stored
	 * copies fail to deserialize.
	 */
	private static final long serialVersionUID = -1854263395081754408L;
	private Integer user_id;
	private String username;
	private String email;
	/**
	 * Integer, not int, so an absent flag reads as null rather than 0.
	 */
	private Integer show_email;
	private String name;
	private String surname;
	private Integer show_real_name;
	private String website;
	private String thumb_filename;
	/**
	 * Set only when parsed, from text in the date format of the shared Gson in GsonRequest.
	 */
	private Date registration_date;
	/**
	 * Counted by the server and read-only here, like the combinations count below.
	 */
	private Integer comments_count;
	private Integer combinations_count;

	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Integer getShow_email() {
		return show_email;
	}
	public void setShow_email(Integer show_email) {
		this.show_email = show_email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public Integer getShow_real_name() {
		return show_real_name;
	}
	public void setShow_real_name(Integer show_real_name) {
		this.show_real_name = show_real_name;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public String getThumb_filename() {
		return thumb_filename;
	}
	public void setThumb_filename(String thumb_filename) {
		this.thumb_filename = thumb_filename;
	}
	public Date getRegistration_date() {
		return registration_date;
	}
	public Integer getComments_count() {
		return comments_count;
	}
	public Integer getCombinations_count() {
		return combinations_count;
	}
}
