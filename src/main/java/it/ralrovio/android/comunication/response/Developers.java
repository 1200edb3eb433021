package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.Developer;

import java.util.List;

/**
 * Response with the list of developers.
 */
public class Developers extends GenericJSONResponse {

	private List<Developer> developers;

	public List<Developer> getDevelopers() {
		return developers;
	}

}
