package it.ralrovio.android.beans;

import java.io.Serializable;

/**
 * Maker of a film or a developer.
 */
public class Brand implements Serializable {

	private static final long serialVersionUID = -3316902516283927035L;
	private String name;

	public String getName() {
		return name;
	}
}
