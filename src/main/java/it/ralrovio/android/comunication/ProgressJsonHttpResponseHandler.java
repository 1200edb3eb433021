/*
 * Adds progress reporting and request timing to JsonHttpResponseHandler. onStart records the start
 * time and starts the listener. When the parsed result arrives, the success and failure paths each
 * send a Google Analytics timing labelled with the request URI, end the progress, and then pass
 * control to the shorter overloads. On this path, onFailure ends at onFailure(Throwable, J), which
 * does nothing, so subclasses override one of the overloads to react.
 */
package it.ralrovio.android.comunication;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import cz.msebera.android.httpclient.Header;

public class ProgressJsonHttpResponseHandler<J> extends JsonHttpResponseHandler<J> {
	
	/**
	 * Holds the clock time in milliseconds captured in onStart. The timing sent is the current
	 * time minus this value: a start at 1000 and a reply at 1450 report 450 ms.
	 */
	private long loadTime = 0;
	
	/**
	 * progressStart is called from onStart, progressUpdate on each onProgress, and progressEnd
	 * when a success or failure result is delivered.
	 */
	public interface ProgressListener {
		
		public void progressStart();
		public void progressUpdate(long bytesWritten, long totalSize);
		public void progressEnd();
	
	}

	private Context context;
	
	private ProgressListener progressListener;
	
	public ProgressJsonHttpResponseHandler(Class<J> jsonResponseClass, Context context, ProgressListener progressListener){
		super(jsonResponseClass);
		this.context = context;
		this.progressListener = progressListener;
	}
	
	public ProgressJsonHttpResponseHandler(Class<J> jsonResponseClass, Context context, String loadingMessage){
		super(jsonResponseClass);
		this.context = context;
		this.progressListener = new DialogProgressListener(context, loadingMessage);
	}
	
	public ProgressJsonHttpResponseHandler(Class<J> jsonResponseClass, Context context){
		// A null message still creates a DialogProgressListener, so this constructor always shows
		// progress.
		this(jsonResponseClass, context, (String)null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		loadTime = System.currentTimeMillis();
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
	public void onSuccess(int statusCode, Header[] headers, J response) {
		// Timing is sent only when the request URI is known. Any exception from the tracker is
		// swallowed so analytics cannot stop progressEnd or the callbacks below from running.
		if(getRequestURI() != null){
			try {
				Tracker easyTracker = EasyTracker.getInstance(getContext());
				easyTracker.send(MapBuilder.createTiming("Http request", System.currentTimeMillis() - loadTime, getRequestURI().toString(), null).build());
			} catch(Exception ex){}
		}
		if(progressListener != null){
			progressListener.progressEnd();
		}
		onSuccess(statusCode, response);
	}
	
	public void onSuccess(int statusCode, J response) {
		onSuccess(response);
	}
	
	public void onSuccess(J response) {}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e, J errorResponse) {
		// Timing is measured the same way as on success, so failed requests are reported under the
		// same category and URI label.
		if(getRequestURI() != null){
			try {
				Tracker easyTracker = EasyTracker.getInstance(getContext());
				easyTracker.send(MapBuilder.createTiming("Http request", System.currentTimeMillis() - loadTime, getRequestURI().toString(), null).build());
			} catch(Exception ex){}
		}
		if(progressListener != null){
			progressListener.progressEnd();
		}
		onFailure(statusCode, e, errorResponse);
	}
	
	public void onFailure(int statusCode, Throwable e, J errorResponse) {
		onFailure(e, errorResponse);
		
	}
	
	public void onFailure(Throwable e, J errorResponse) {
		
	}
	
}
