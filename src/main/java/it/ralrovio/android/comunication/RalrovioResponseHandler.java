package it.ralrovio.android.comunication;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.ralrovio.android.comunication.response.GenericJSONResponse;

/**
 * default implementation of the response handler for
 * ralrovio http responses.
 */
public abstract class RalrovioResponseHandler<R extends GenericJSONResponse> extends JsonResponseHandler<R> {

    /**
     * in some cases when an onsuccess callback isn't necessary
     * this can be used as handler: application errors are consumed silently
     * and http errors are only logged
     * @param context
     * @return
     */
    public static RalrovioResponseHandler<GenericJSONResponse> createEmptySilentHandler(final Context context){
        // No progress handler, so nothing is shown while the request runs.
        return new RalrovioResponseHandler<GenericJSONResponse>(context, GenericJSONResponse.class, null) {

            @Override
            public void onHttpError(VolleyError volleyError) {
                if( volleyError != null)
                    Log.e(getClass().getSimpleName(), volleyError.getMessage(), volleyError);
            }

            @Override
            public boolean onConsumeApplicationError(GenericJSONResponse response) {
                // Returning true suppresses the error toast.
                return true;
            }

            @Override
            public void onSuccess(GenericJSONResponse response) {

            }
        };
    }

    /**
     *
     * @param context
     * @param type
     * @param progressHandler - can be null if no progress is needed, or an instance of DialogProgressListener (or other implementations of ProgressHandler)
     */
    public RalrovioResponseHandler(Context context, Class<R> type, ProgressHandler progressHandler){
        super(context, type, progressHandler);
    }

    /**
     * lets a subclass consume an application error:
     * if it returns false a toast with the error is shown, if it returns true nothing is shown
     * @param response
     * @return
     */
    public boolean onConsumeApplicationError(R response) {


        // By default application errors are not consumed, so a toast is shown.
        return false;
    }

    /**
     * a generic Error is shown as toast
     * @param resp
     */
    private void onApplicationError(R resp){
        // The toast reads as code, " - ", message, or the generic error for a null response. It is
        // skipped when the handler has no context.
        if( !onConsumeApplicationError(resp)) {
            if( getContext() != null)
                Toast.makeText(getContext(), resp != null ? resp.getResponseCode()+" - "+resp.getResponseMessage()
                        : getContext().getString(it.ralrovio.android.R.string.generic_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Response.Listener<R> createResponseListener() {
        return new Response.Listener<R>() {
            @Override
            public void onResponse(R response) {


                // A null response, a missing code or any code other than RETURN_CODE_OK takes the
                // application-error path. Only RETURN_CODE_OK reaches onSuccess.
                if( response== null || response.getResponseCode()==null ||
                        response.getResponseCode() != DataLoader.RETURN_CODE_OK) {
                    onApplicationError(response);
                }else{
                    onSuccess(response);
                }

                // Finishes the progress after either path, so the dialog stays up until the
                // callback returns.
                if( getProgressHandler() != null)
                    getProgressHandler().onFinish();
            }
        };
    }

}
