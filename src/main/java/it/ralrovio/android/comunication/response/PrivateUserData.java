package it.ralrovio.android.comunication.response;

import it.ralrovio.android.beans.User;

/**
 * Response with the logged user's own profile data, private fields included.
 */
public class PrivateUserData extends GenericJSONResponse {

	private User user;

	public User getUser() {
		return user;
	}

}
