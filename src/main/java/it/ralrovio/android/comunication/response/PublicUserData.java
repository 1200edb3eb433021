package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.User;

/**
 * Response with a user's public profile data.
 */
public class PublicUserData extends GenericJSONResponse {

	private User user;

	public User getUser() {
		return user;
	}

}
