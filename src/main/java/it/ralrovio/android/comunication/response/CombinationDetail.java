/*
 * Response object extending GenericJSONResponse that carries one Combination, its list of
 * CombinationComment entries and a separate comment count, each set and read through plain
 * accessors.
 */
package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.CombinationComment;

import java.util.List;

public class CombinationDetail extends GenericJSONResponse {

	private List<CombinationComment> comments;
	private Combination combination;
	/**
	 * Boxed Integer, so an absent count stays null rather than 0. It is stored on its own and is
	 * never computed from the size of comments.
	 */
	private Integer comments_count;

	public List<CombinationComment> getComments() {
		return comments;
	}

	public void setComments(List<CombinationComment> comments) {
		this.comments = comments;
	}

	public Combination getCombination() {
		return combination;
	}

	public void setCombination(Combination combination) {
		this.combination = combination;
	}

	public Integer getComments_count() {
		return comments_count;
	}

	public void setComments_count(Integer comments_count) {
		this.comments_count = comments_count;
	}

}
