/*
 * Shows the C41 timer launcher as a fragment, with an up arrow in the action bar that closes the
 * screen. When the screen is recreated, it takes back the fragment that the fragment manager
 * restored, so the fragment keeps its state.
 */
package it.ralrovio.android.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.ralrovio.android.R;
import it.ralrovio.android.ui.fragments.TimerLauncherC41Fragment;

/**
 * Hosts TimerLauncherC41Fragment in the generic container under the tag "main".
 */
public class TimerLauncherC41Activity extends AppCompatActivity  {

    private TimerLauncherC41Fragment mainFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.activity_generic_container);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
 
		//recupero il fragments
		FragmentManager fm = getSupportFragmentManager();
		// This returns a fragment only after a recreation. On a first start it is null, and a new
		// fragment is built below.
		mainFragment = (TimerLauncherC41Fragment) fm.findFragmentByTag("main");
		if(mainFragment == null){
			mainFragment = new TimerLauncherC41Fragment();
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace leaves only this fragment in content_frame, even when a restored instance is
		// already attached there.
		ft.replace(R.id.content_frame, mainFragment, "main");
		ft.commit();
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
