package it.ralrovio.android.beans;

import java.io.Serializable;

/**
 * Serializable bean for one developer. The brand may be null.
 */
public class Developer implements Serializable {

	private static final long serialVersionUID = -6043716282340986713L;
	private Integer developer_id;
	private String name;
	private Brand brand;

	public Integer getDeveloper_id() {
		return developer_id;
	}
	public void setDeveloper_id(Integer developer_id) {
		this.developer_id = developer_id;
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
	 * Shown by the pick list: brand name, one space, then developer name; the name alone when
	 * there is no brand name.
	 */
	@Override
	public String toString() {
		if (brand != null && brand.getName() != null)
			return brand.getName() + " " + name;
		return name;
	}
}
