/*
 * Shows one comment-detail fragment inside the generic container layout, with an action-bar up
 * button that closes the screen. onCreate first looks for a fragment tagged "main" so that one
 * restored by the FragmentManager after recreation is reused instead of adding a second copy, then
 * puts it in the content frame.
 */
package it.ralrovio.android.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import it.ralrovio.android.R;
import it.ralrovio.android.ui.fragments.CombinationCommentDetailFragment;

public class CombinationCommentDetailActivity extends AppCompatActivity
{

	/**
	 * Main fragment
	 */
	private CombinationCommentDetailFragment mainFragment;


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
		mainFragment = (CombinationCommentDetailFragment) getSupportFragmentManager().findFragmentByTag("main");
		// Null only when nothing was restored under the tag, as on first launch.
		if (mainFragment == null)
			mainFragment = new CombinationCommentDetailFragment();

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
				// Up just finishes, returning to whichever screen started this one.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
