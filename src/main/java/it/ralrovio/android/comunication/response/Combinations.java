/*
 * Gson fills combinations from the JSON key of the same name; it stays null when that key is
 * missing.
 */
package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.Combination;

import java.util.List;

/**
 * Response with a list of combinations.
 */
public class Combinations extends GenericJSONResponse {

	private List<Combination> combinations;

	public List<Combination> getCombinations() {
		return combinations;
	}

}
