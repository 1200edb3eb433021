/*
 * Shows the app's version name and two buttons, one opening the privacy policy screen and one
 * opening the project's social page, each press being logged through AnalyticsUtils; the screen
 * view is logged on every resume.
 */
package it.ralrovio.android.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.ralrovio.android.R;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.utils.AnalyticsUtils;

public class InfoActivity extends AppCompatActivity {

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsUtils.trackScreen(this, "Info");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info); 

		TextView versionTextView = findViewById(R.id.version_textview);
		try {

			// versionName comes from the installed package's manifest; if the lookup fails the
			// label is left empty instead of crashing the screen.
			versionTextView.setText(String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (NameNotFoundException e) {
			Log.e(DataLoader.class.getName(), e.getMessage(), e);
			versionTextView.setText("");
		}
		Button readPrivacyPolicyButton = findViewById(R.id.read_privacy_policy_button);
		readPrivacyPolicyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(InfoActivity.this, "ui_action", "button_press", "info_privacy_policy", null);

				startActivity(new Intent(InfoActivity.this, PrivacyPolicyActivity.class));
			}
		});
		Button followUsOnFacebookButton = findViewById(R.id.follow_us_facebook_button);
		followUsOnFacebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(InfoActivity.this, "ui_action", "button_press", "info_follow_us_on_facebook", null);

				// Open the page in the Facebook app if installed, otherwise in the browser
				try {
					// getPackageInfo throws NameNotFoundException when that package is absent,
					// which drops into the catch and opens the web address instead; the catch also
					// covers a failure to start the app link.
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/0000000000000000")));
				} catch(Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social-page.example/sample-app")));
				}
			}
		});

		// With the action bar hidden no up arrow is offered, so this screen is left with the
		// system back button.
		getSupportActionBar().hide();
	}
}
