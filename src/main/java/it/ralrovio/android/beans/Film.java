package it.ralrovio.android.beans;

import java.io.Serializable;

/**
 * Serializable bean for one film. The brand may be null.
 */
public class Film implements Serializable {

	private static final long serialVersionUID = 5520876453140652231L;
	private Integer film_id;
	private String name;
	private Brand brand;
	private Integer sensibility;

	public Integer getFilm_id() {
		return film_id;
	}
	public void setFilm_id(Integer film_id) {
		this.film_id = film_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Brand getBrand() {
		return brand;
	}
	/**
	 * The film's box speed (ISO), or null when not known.
	 */
	public Integer getSensibility() {
		return sensibility;
	}
	/**
	 * Shown by the pick list: brand name, one space, then film name; the name alone when there is
	 * no brand name.
	 */
	@Override
	public String toString() {
		if (brand != null && brand.getName() != null)
			return brand.getName() + " " + name;
		return name;
	}
}
