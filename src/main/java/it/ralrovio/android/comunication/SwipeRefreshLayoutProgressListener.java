/*
 * Drives a SwipeRefreshLayout's spinner as a JsonResponseHandler.ProgressHandler. onStart turns
 * refreshing on unless it is already on, and onFinish turns it off. Both do nothing when the
 * listener was built with a null layout.
 */
package it.ralrovio.android.comunication;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeRefreshLayoutProgressListener implements JsonResponseHandler.ProgressHandler {

    private SwipeRefreshLayout swipeRefreshLayout;

    public SwipeRefreshLayoutProgressListener(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void onStart() {
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onFinish() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
