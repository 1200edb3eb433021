package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.CombinationComment;

import java.util.List;

/**
 * Response with a list of combination comments.
 */
public class Comments extends GenericJSONResponse {

	private List<CombinationComment> comments;

	public List<CombinationComment> getComments() {
		return comments;
	}

}
