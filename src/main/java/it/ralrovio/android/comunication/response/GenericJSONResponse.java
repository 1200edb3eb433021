package it.ralrovio.android.comunication.response;

/**
 * Base of every backend response: a code (1000 is success, see DataLoader.RETURN_CODE_OK) and a
 * message that explains any other code.
 */
public class GenericJSONResponse {

	private Integer responseCode;
	private String responseMessage;

	public Integer getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

}
