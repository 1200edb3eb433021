/*
 * GenericJSONResponse subclass carrying only an img_name string, set and read through its
 * accessors.
 */
package it.ralrovio.android.comunication.response;

public class UploadImage extends GenericJSONResponse {

	private String img_name;

	public String getImg_name() {
		return img_name;
	}

	public void setImg_name(String img_name) {
		this.img_name = img_name;
	}

}
