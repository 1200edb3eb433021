/*
 * Loads the privacy policy page from DataLoader's URL into a WebView, with the up arrow closing
 * the screen and a screen view logged on each resume.
 */
package it.ralrovio.android.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import it.ralrovio.android.R;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.utils.AnalyticsUtils;

public class PrivacyPolicyActivity extends AppCompatActivity {

	private WebView webView;

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsUtils.trackScreen(this, "Privacy policy");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy_policy); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = findViewById(R.id.privacy_policy_webview);
		// Colour 0 is fully transparent, so the layout's own background shows through the page.
		webView.setBackgroundColor(0);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
				// Redirect to the deprecated method
				onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Loading errors are ignored
			}
		});

		// Called last so the client above is already installed when the first load starts and can
		// receive its errors.
		webView.loadUrl(DataLoader.getPrivacyPolicyURL());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; go home
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
		 }
	}	

}
