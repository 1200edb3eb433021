/*
 * Handles raw-byte HTTP replies while driving a ProgressListener through its start, update and end
 * calls. The reply body is turned into a String and passed to String overloads, which do nothing
 * unless a subclass overrides them. The String-message constructor installs a
 * DialogProgressListener. The listener constructor accepts null, and in that case every progress
 * call is skipped.
 */
package it.ralrovio.android.comunication;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import it.ralrovio.android.comunication.ProgressJsonHttpResponseHandler.ProgressListener;

public class ProgressHttpResponseHandler extends AsyncHttpResponseHandler {

	private Context context;
	
	private ProgressListener progressListener = null;
	
	public ProgressHttpResponseHandler(Context context){
		// The cast to String selects the dialog constructor with no message.
		this(context, (String)null);
	}
	
	public ProgressHttpResponseHandler(Context context, String loadingMessage){
		this.context = context;
		progressListener = new DialogProgressListener(context, loadingMessage);
	}
	
	public ProgressHttpResponseHandler(Context context, ProgressListener progressListener){
		this.context = context;
		this.progressListener = progressListener;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(progressListener != null){
			progressListener.progressStart();
		}
	}

	@Override
	public void onProgress(long bytesWritten, long totalSize) {
		super.onProgress(bytesWritten, totalSize);
		if(progressListener != null){
			progressListener.progressUpdate(bytesWritten, totalSize);
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	@Override
	public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		if(progressListener != null){
			progressListener.progressEnd();
		}
		// new String(byte[]) decodes using the platform default charset. A null body is turned
		// into an empty string rather than passed as null.
		onSuccess(statusCode, headers, responseBody!=null?new String(responseBody):"");
	}
	
	public void onSuccess(int statusCode, Header[] headers, String response){
		
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		if(progressListener != null){
			progressListener.progressEnd();
		}
		// Both a null body and a zero-length body arrive at the String overload as an empty
		// string.
		onFailure(statusCode, headers, (responseBody!=null && responseBody.length>0)?new String(responseBody):"", error);
	}
	
	public void onFailure(int statusCode, Header[] headers, String response, Throwable error){
		
	}
}
