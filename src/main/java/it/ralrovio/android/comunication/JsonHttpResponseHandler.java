/*
 * Turns text HTTP replies into objects of a given class using one shared Gson instance. Parsing
 * runs on a new thread unless the handler is in synchronous mode, and the result is handed back
 * through postRunnable. Successes go down the chain onSuccess(int, Header[], J), then
 * onSuccess(int, J), then onSuccess(J). Failures go to onFailure(int, Header[], Throwable, J) and
 * then onFailure(int, Throwable, J); nothing here calls onFailure(Throwable, J). An exception
 * during parsing is turned into a failure callback and also logged to Crashlytics.
 */
package it.ralrovio.android.comunication;

import android.annotation.SuppressLint;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

public class JsonHttpResponseHandler<J> extends TextHttpResponseHandler {

    private static final String LOG_TAG = "JsonHttpResponseHandler";

	private Class<J> jsonResponseClass;
	
	/**
	 * Built lazily on first use and shared by every handler instance; the synchronized getter
	 * ensures only one instance is created.
	 */
	private static Gson defaultGson = null;

	/**
	 * Set in onStart and read only by the failure log to report the elapsed request time.
	 */
	private long time;
	
    /** Mapper che parsa le date nel formato yyyy-MM-dd HH:mm:ss */
    @SuppressLint("SimpleDateFormat")
	public synchronized static Gson getDefaultObjectMapper() {
        if (defaultGson == null) {
        	GsonBuilder gsonBuilder = new GsonBuilder();
        	// Date fields must arrive as year, month and day followed by a 24-hour time with
        	// seconds, or Gson throws while parsing.
        	gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        	defaultGson = gsonBuilder.create();
        }
        return defaultGson;
    }
	
	public JsonHttpResponseHandler(Class<J> jsonResponseClass) {
		super(DEFAULT_CHARSET);
		this.jsonResponseClass = jsonResponseClass;
	}
	
	public JsonHttpResponseHandler(String charset, Class<J> jsonResponseClass) {
		super(charset);
		this.jsonResponseClass = jsonResponseClass;
	}
	
    public void onSuccess(J response) {}

    public void onSuccess(int statusCode, Header[] headers, J response) {
    	onSuccess(statusCode, response);
    }
    
    public void onSuccess(int statusCode, J response) {
    	onSuccess(response);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	time = System.currentTimeMillis();
    }

    public void onFailure(int statusCode, Throwable e, J errorResponse) {}

    public void onFailure(Throwable e, J errorResponse) {}

    public void onFailure(int statusCode, Header[] headers, Throwable e, J errorResponse) {
        onFailure(statusCode, e, errorResponse);
    }
    
    
    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final String responseBody) {
		// A 204 reply has no body, so parsing is skipped and a null response is delivered straight
		// to the success chain.
		if (statusCode != HttpStatus.SC_NO_CONTENT) {
            Log.d(LOG_TAG, responseBody);
			// Parsing sits in a Runnable so it can run off the calling thread. Both outcomes are
			// passed through postRunnable so the typed callbacks are delivered by the handler's
			// own posting mechanism rather than on the worker thread.
			Runnable parser = new Runnable() {
				@Override
				public void run() {
					try {
						final J jsonResponse = parseResponse(responseBody);
						postRunnable(new Runnable() {
							@Override
							public void run() {
								onSuccess(statusCode, headers, jsonResponse);
							}
						});
					} catch (final Exception ex) {
						postRunnable(new Runnable() {
							@Override
							public void run() {
								// A status of -1 marks a reply whose HTTP exchange succeeded but
								// whose body could not be parsed. The headers are kept, the
								// response is null, and the exception is sent to Crashlytics after
								// the callback.
								onFailure(-1, headers, ex, null);
								Crashlytics.logException(ex);
							}
						});
					}
				}
			};
			if (!getUseSynchronousMode()) {
				// Each asynchronous reply starts its own thread.
				new Thread(parser).start();
			} else {
				// In synchronous mode everything should be run on one thread
				parser.run();
			}
		} else {
			onSuccess(statusCode, headers, (J)null);
		}
    }
    
    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String responseBody, final Throwable e) {
    	Log.d(this.getClass().getSimpleName(), "Request time (failure): " + (System.currentTimeMillis() - time));
    	if(e != null){
    		Log.e(LOG_TAG, e.getMessage(), e);
    	}
		// The error body is parsed into the same response class so that callers receive the
		// server's error object along with the original exception. If parsing throws, that
		// exception replaces e, but the real status code is kept.
		if (responseBody != null) {
			Runnable parser = new Runnable() {
				@Override
				public void run() {
					try {
						final J jsonResponse = parseResponse(responseBody);
						postRunnable(new Runnable() {
							@Override
							public void run() {
								onFailure(statusCode, headers, e, jsonResponse);
							}
						});
					} catch (final Exception ex) {
						postRunnable(new Runnable() {
							@Override
							public void run() {
								onFailure(statusCode, headers, ex, null);
								Crashlytics.logException(ex);
							}
						});
					}
				}
			};
			if (!getUseSynchronousMode()) {
				new Thread(parser).start();
			} else {
				// In synchronous mode everything should be run on one thread
				parser.run();
			}
		} else {
			Log.v(LOG_TAG, "response body is null, calling onFailure(Throwable, JSONObject)");
			onFailure(statusCode, headers, e, null);
		}
	}

    /**
     * Returns null when the body is null or, after trimming, does not start with { or [. For
     * example, "OK" gives null, while " {...}" is parsed. Gson exceptions are not caught here; the
     * callers catch them and turn them into failures.
     */
    protected J parseResponse(String responseBody) throws Exception {
    	J result = null;
		if (responseBody != null) {
			String jsonString = responseBody.trim();
			if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
				// This local variable hides the field of the same name, so the field's request
				// timer is not affected.
				long time = System.currentTimeMillis();
				// Versione Gson
				Gson gson = getDefaultObjectMapper();
				result = gson.fromJson(jsonString, jsonResponseClass);
				Log.d(this.getClass().getSimpleName(), "JSON time GSON : " + (System.currentTimeMillis() - time));
			}
		}
        return result;    	
    }
    
}
