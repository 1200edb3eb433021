package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.Film;

import java.util.List;

/**
 * Response with the list of films.
 */
public class Films extends GenericJSONResponse {

	private List<Film> films;

	public List<Film> getFilms() {
		return films;
	}

}
