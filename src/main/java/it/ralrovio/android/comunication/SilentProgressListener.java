package it.ralrovio.android.comunication;

/**
 * a progress handler that does nothing, usable where a progress handler is needed instead of null
 */
public class SilentProgressListener implements JsonResponseHandler.ProgressHandler{
    /**
     * Both callbacks do nothing. Pass this where a non-null progress handler is required.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }
}
