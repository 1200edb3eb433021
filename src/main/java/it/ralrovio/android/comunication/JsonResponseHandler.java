package it.ralrovio.android.comunication;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * onsuccess callback abstract class
 */
public abstract class JsonResponseHandler<R> {

    /**
     * usually a progress dialog or an hourglass
     */
    public interface ProgressHandler {
        //called when the http request starts
        public void onStart();

        //called when the http req finishes
         public void onFinish();
    }

    private Context context;
    private ProgressHandler progressHandler;
    /**
     * Class that GsonRequest deserializes the response body into.
     */
    private Class<R> type;


    public Class<R> getType() {
        return type;
    }


    /**
     *
     * @param type // the json class to deserialize
     * @param progressHandler // can be null
     */
    public JsonResponseHandler(Context context,
                               Class<R> type,
                               ProgressHandler progressHandler){
        this.type = type;
        this.context = context;
        this.progressHandler = progressHandler;
    }


    /**
     * this is called by the http on_success callback
     * @param response
     */
    public abstract void onSuccess(R response);

    /**
     * http error is handled here
     * @param volleyError
     */
    public void onHttpError(VolleyError volleyError){
        // With a null context no toast is shown and the error is only logged.
        if( volleyError != null)
            Log.e(getClass().getSimpleName(), volleyError.getMessage(), volleyError);

        //usually a toast is shown simply
        if( context != null)
            Toast.makeText(context, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public Response.Listener<R> createResponseListener() {
        return new Response.Listener<R>() {
            @Override
            public void onResponse(R response) {
                // No response-code check here: onSuccess gets every parsed response.
                // RalrovioResponseHandler overrides this to separate application errors.
                onSuccess(response);
                if( progressHandler != null)
                    progressHandler.onFinish();
            }
        };
    }

    public Response.ErrorListener createErrorListener(){
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress is finished before onHttpError, so the dialog is gone when the
                // error is reported.
                if( progressHandler != null)
                    progressHandler.onFinish();

                onHttpError(error);
            }
        };
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ProgressHandler getProgressHandler() {
        return progressHandler;
    }

    public void setProgressHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

}
