package it.ralrovio.android.comunication;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import it.ralrovio.android.R;

/**
 * an implementation of a common task, when we show a progress dialog and then we hide it
 */
public class DialogProgressListener implements JsonResponseHandler.ProgressHandler {

    /**
     * Created with the constructing thread's Looper, so the listener must be built on a thread
     * that has one, normally the main thread.
     */
    private final Handler handler = new Handler();
    private boolean loadEnded;

    public static DialogProgressListener newInstance(Context context, String message){
        return new DialogProgressListener(context, message);
    }

    public static DialogProgressListener newInstance(Context context){
        return new DialogProgressListener(context, null);
    }

    private synchronized boolean isLoadEnded() {
        return loadEnded;
    }

    private synchronized void setLoadEnded(boolean newValue) {
        loadEnded = newValue;
    }

    private Context context;
    private ProgressDialog progressDialog;
    private String loadingMessage;

    private long time;

    public DialogProgressListener(Context context, String message) {
        this.context = context;

        if( message != null)
            loadingMessage = message;
        else
            loadingMessage = context.getString(R.string.Loading);
    }

    @Override
    public void onStart() {
        // Reset on every start, so one listener can serve several requests in turn.
        setLoadEnded(false);
        // A callback still pending from an earlier request would see the reset flag and show a
        // second dialog, so it is dropped first.
        handler.removeCallbacksAndMessages(null);

        time = System.currentTimeMillis();
        // the dialog is shown only if loading takes longer than the delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A request that finishes within 400 ms sets loadEnded first, so the dialog never
                // shows.
                if (!isLoadEnded())
                    try {
                        // Needs a context that can still show a window. A failure here is only
                        // logged.
                        progressDialog = ProgressDialog.show(context, null, loadingMessage);
                    } catch (Throwable e) {
                        Log.e(getClass().getSimpleName(), e.getMessage(), e);
                    }
            }
        }, 400);

    }

    @Override
    public void onFinish() {


        Log.d(getClass().getSimpleName(), "Dialog time : "+(System.currentTimeMillis()-time));

        setLoadEnded(true);

        // Still null when the request ended before the delay, so there is nothing to dismiss.
        if (progressDialog != null)
            try {
                progressDialog.dismiss();
            }catch (Throwable e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
    }
}
