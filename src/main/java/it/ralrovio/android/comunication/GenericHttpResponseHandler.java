/*
 * Sorts parsed JSON replies into successes and errors by comparing the reply's response code with
 * DataLoader.RETURN_CODE_OK. Successes go to the subclass's handleJSONResponse, and error replies
 * go to handleJSONError, which by default shows DataLoader's default message. Transport or parse
 * failures are logged, sent to Google Analytics as a non-fatal exception, and shown through
 * DataLoader's default message for the status code. Progress handling and timing are inherited
 * from ProgressJsonHttpResponseHandler, which ends progress before calling onSuccess(int, J).
 */
package it.ralrovio.android.comunication;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;

import it.ralrovio.android.comunication.response.GenericJSONResponse;

public abstract class GenericHttpResponseHandler<J extends GenericJSONResponse> extends ProgressJsonHttpResponseHandler<J> {
	
	public GenericHttpResponseHandler(Class<J> jsonResponseClass,
			Context context) {
		super(jsonResponseClass, context);
	}

	public GenericHttpResponseHandler(Class<J> jsonResponseClass,
			Context context, String loadingMessage) {
		super(jsonResponseClass, context, loadingMessage);
	}

	public GenericHttpResponseHandler(Class<J> jsonResponseClass,
			Context context, ProgressListener progressListener) {
		super(jsonResponseClass, context, progressListener);
	}

	@Override
	public void onSuccess(int statusCode, J response) {
		onSuccess(response);
	}
	
	@Override
	public void onSuccess(J response) {
		// A null reply is dropped without calling either handler. This happens for a 204 reply, or
		// for a body that does not start with { or [ after trimming.
		if(response != null){
			if(response.getResponseCode() == DataLoader.RETURN_CODE_OK){
				handleJSONResponse(response);
			} else {
				Log.e(this.getClass().getSimpleName(), response.toString());
				handleJSONError(response);
			}
		}
	}
	
	@Override
	public void onFailure(int statusCode, Throwable e, J errorResponse) {
		Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		Tracker easyTracker = EasyTracker.getInstance(getContext());
		// send the request failure to Google Analytics
	    easyTracker.send(MapBuilder.createException( new StandardExceptionParser(this.getContext(),null) // Context and optional collection of package names for help in parsing exceptions
	                                                          .getDescription(Thread.currentThread().getName(), e) // Context of exception and exception being reported
	                                                          , false ) // Fatal?
	                                    .build() );
		DataLoader.showDefaultErrorMessage(getContext(), statusCode, e);
	}

	protected abstract void handleJSONResponse(J response);
	
	/**
	 * Subclasses may override this to handle error replies themselves. Without an override, the
	 * user sees DataLoader's default message for this reply.
	 */
	protected void handleJSONError(J response){
		DataLoader.showDefaultErrorMessage(getContext(), response);
	}
	
}
