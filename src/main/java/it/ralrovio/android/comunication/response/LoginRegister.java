package it.ralrovio.android.comunication.response;

/**
 * Response to login, register, session check and the other account calls: the user and the
 * session cookie to send with later requests.
 */
public class LoginRegister extends GenericJSONResponse {

	private Integer user_id;
	private String username;
	private String email;
	private String session_cookie;
	private String thumb_filename;

	public Integer getUser_id() {
		return user_id;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getSession_cookie() {
		return session_cookie;
	}

	public String getThumb_filename() {
		return thumb_filename;
	}

}
