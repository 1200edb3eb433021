/*
 * Hosts the combination-detail fragment in the generic container layout, with an action-bar up
 * button that closes the screen. onCreate reuses the fragment tagged "main" when one was restored
 * after recreation, otherwise creates it, then places it in the content frame.
 */
package it.ralrovio.android.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import it.ralrovio.android.R;
import it.ralrovio.android.ui.fragments.CombinationDetailFragment;

public class CombinationDetailActivity extends AppCompatActivity
{

	/**
	 * Main fragment
	 */
	private CombinationDetailFragment mainFragment;


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Set main view
		setContentView(R.layout.activity_generic_container);

		//Set back button
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		//Init fragments
		mainFragment = (CombinationDetailFragment) getSupportFragmentManager().findFragmentByTag("main");
		// Null only when nothing was restored under the tag, as on first launch.
		if (mainFragment == null)
			mainFragment = new CombinationDetailFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, mainFragment, "main");
		ft.commit();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up just finishes, returning to the screen that started this one.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


}
