/*
 * Serializable data holder for one film and developer combination, with its development settings
 * and counters. It also holds references to Film, Developer, User and AgitationParameters objects.
 * Every field is reached through plain getters and setters, and toString joins the film and
 * developer names.
 */
package it.ralrovio.android.beans;

import java.io.Serializable;
import java.util.Date;

public class Combination implements Serializable {

	/**
	 * Fixed so the serialized form stays stable when the class changes; a different value makes
	 * previously serialized instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 482545169575006787L;
	/**
	 * Boxed fields such as this one stay null until set, unlike the primitive sensibility and
	 * temperature, which default to 0 and cannot express "unset".
	 */
	private Integer combination_id;
	private Film film;
	private String dilution;
	private Developer developer;
	private String film_size;
	/**
	 * Primitive, so an instance created without a value reports 0 rather than null.
	 */
	private int sensibility;
	private String agitation_type;
	private float temperature;
	private Integer time;
	private String notes;
	private Float rate;
	private Integer creator_user_id;
	private Integer visible;
	private User user;
	private AgitationParameters agitation_parameters;
	private Integer favorite;
	private Integer favorites_count;
	private Integer views_count;
	private String share_link;
	/**
	 * The getter and setter pass the same mutable Date reference, so changing it outside this
	 * object also changes the stored value.
	 */
	private Date creation_data;
	private Integer used_count;
	private String zone_system_indication;
	
	
	public Integer getCombination_id() {
		return combination_id;
	}
	public void setCombination_id(Integer combination_id) {
		this.combination_id = combination_id;
	}
	public Film getFilm() {
		return film;
	}
	public void setFilm(Film film) {
		this.film = film;
	}
	public Developer getDeveloper() {
		return developer;
	}
	public void setDeveloper(Developer developer) {
		this.developer = developer;
	}
	public String getFilm_size() {
		return film_size;
	}
	public void setFilm_size(String film_size) {
		this.film_size = film_size;
	}
	public int getSensibility() {
		return sensibility;
	}
	public void setSensibility(int sensibility) {
		this.sensibility = sensibility;
	}
	public String getAgitation_type() {
		return agitation_type;
	}
	public void setAgitation_type(String agitation_type) {
		this.agitation_type = agitation_type;
	}
	public float getTemperature() {
		return temperature;
	}
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
	/**
	 * Unboxes the Integer field, so this throws NullPointerException if time was never set or was
	 * set to null.
	 */
	public int getTime() {
		return time;
	}
	
	public void setDilution(String dilution) {
		this.dilution = dilution;
	}
	/**
	 * Requires both film and developer to be set, otherwise it throws NullPointerException; names
	 * "A" and "B" produce "A B".
	 */
	@Override
	public String toString() {
		return this.getFilm().getName()+" "+this.getDeveloper().getName();
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Float getRate() {
		return rate;
	}
	public void setRate(Float rate) {
		this.rate = rate;
	}
	public String getDilution() {
		return dilution;
	}
	/**
	 * Takes an Integer and accepts null, which getTime cannot then return as an int.
	 */
	public void setTime(Integer time) {
		this.time = time;
	}
	public Integer getCreator_user_id() {
		return creator_user_id;
	}
	public void setCreator_user_id(Integer creator_user_id) {
		this.creator_user_id = creator_user_id;
	}
	public Integer getVisible() {
		return visible;
	}
	public void setVisible(Integer visible) {
		this.visible = visible;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public AgitationParameters getAgitation_parameters() {
		return agitation_parameters;
	}
	public void setAgitation_parameters(AgitationParameters agitation_parameters) {
		this.agitation_parameters = agitation_parameters;
	}
	public Integer getFavorite() {
		return favorite;
	}
	public void setFavorite(Integer favorite) {
		this.favorite = favorite;
	}
	public Integer getFavorites_count() {
		return favorites_count;
	}
	public void setFavorites_count(Integer favorites_count) {
		this.favorites_count = favorites_count;
	}
	public Integer getViews_count() {
		return views_count;
	}
	public void setViews_count(Integer views_count) {
		this.views_count = views_count;
	}
	public String getShare_link() {
		return share_link;
	}
	public void setShare_link(String share_link) {
		this.share_link = share_link;
	}
	public Date getCreation_data() {
		return creation_data;
	}
	public void setCreation_data(Date creation_data) {
		this.creation_data = creation_data;
	}
	public Integer getUsed_count() {
		return used_count;
	}
	public void setUsed_count(Integer used_count) {
		this.used_count = used_count;
	}
	public String getZone_system_indication() {
		return zone_system_indication;
	}
	public void setZone_system_indication(String zone_system_indication) {
		this.zone_system_indication = zone_system_indication;
	}
}
