package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.Combination;

import java.util.List;

/**
 * Response with one page of the most recent combinations. total_count is the number of recent
 * combinations on the server, not the size of this page.
 */
public class RecentCombinations extends GenericJSONResponse {

	private Integer total_count;
	private List<Combination> combinations;

	public Integer getTotal_count() {
		return total_count;
	}

	public List<Combination> getCombinations() {
		return combinations;
	}

}
