package it.ralrovio.android.comunication.response;

/**
 * Response carrying the id the server gave to an inserted row.
 */
public class GenericAutoIncrementInsert extends GenericJSONResponse {

	private Integer id;

	public Integer getId() {
		return id;
	}

}
