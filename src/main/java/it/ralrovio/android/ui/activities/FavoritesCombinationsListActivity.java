/*
 * Shows the user's favorite film and developer combinations. They are fetched from the server when
 * a network is available and read from the local DatabaseHelper copy otherwise. A successful fetch
 * rewrites that local copy, and an HTTP error or a lack of network falls back to it.
 * original_developments holds the full list, and searches swap in adapters over filtered lists
 * without touching it. Tapping a row opens the combination's detail screen for a result, and
 * onActivityResult applies the returned deletion or edit to both the shown list and the full one.
 */
package it.ralrovio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.JsonResponseHandler;
import it.ralrovio.android.comunication.SwipeRefreshLayoutProgressListener;
import it.ralrovio.android.comunication.response.Combinations;
import it.ralrovio.android.database.DatabaseHelper;
import it.ralrovio.android.ui.CombinationsListAdapter;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FavoritesCombinationsListActivity extends AppCompatActivity {

	private ListView lvCombinations = null;
	/**
	 * The full favorites list, taken from the server or the database. Searches filter it, and
	 * collapsing the search restores it.
	 */
	private List<Combination> original_developments = null;
	private List<Combination> displayed_developments = null;
	/**
	 * Local cache of favorites. It is written after each successful fetch and read when a fetch
	 * cannot run or fails.
	 */
	private DatabaseHelper databaseHelper;
	private SearchView searchView;
	private SwipeRefreshLayout swipeLayout;
	
	@Override 
	public void onResume(){
		super.onResume();
        AnalyticsUtils.trackScreen(this, "Favorite combinations list");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_combinations_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lvCombinations = (ListView)findViewById(R.id.lvFilmDevelopments);
		registerForContextMenu(lvCombinations);
		lvCombinations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                AnalyticsUtils.trackEvent(FavoritesCombinationsListActivity.this,
                        "ui_action",
                        "list_item_press",
                        "favorites_list_select_item",
                        null);
				// The item is taken from the current adapter, so after a search the position
				// refers to the filtered list.
				Combination combination = (Combination)lvCombinations.getAdapter().getItem(position);
				itemDetail(combination);
			}
		});

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.favorite_combinations_swipe);
        // The same progress listener, wrapping swipeLayout, is passed both to the pull-to-refresh
        // load and to the first load below.
        final SwipeRefreshLayoutProgressListener swipeRefreshLayoutProgressListener = new SwipeRefreshLayoutProgressListener(swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(swipeRefreshLayoutProgressListener);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.main_color, R.color.complementary_color_1, R.color.complementary_color_2, R.color.complementary_color_3);

        databaseHelper = new DatabaseHelper(this);
		
		// Without a network, the cached favorites are shown directly and no request is made; a
		// later pull still tries the server.
		if(DataLoader.isNetworkAvailable(this)){
			loadData(swipeRefreshLayoutProgressListener);
		} else {
			original_developments = databaseHelper.loadFavorites();
			refreshData(original_developments);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("delta 100 rodinal");	
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				search(newText);
				return true;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				search(newText);
				return true;
			}

			// Non-empty text filters the full list and empty text restores it. Before any list
			// exists, nothing happens in either case.
			private void search(String newText) {
				List<Combination> tmpList = new ArrayList<>();
				if(newText.length() > 0 && original_developments!=null){
					for(int i = 0; i < original_developments.size(); i++) {
						Combination item = original_developments.get(i);
						if(verifyStrings(newText, item)){
							tmpList.add(item);
						}
					}
					refreshData(tmpList);
				} else if(original_developments!=null){
					refreshData(original_developments);
				}
			}
		});
		
		MenuItem item = menu.add(-1, -1, 1, R.string.search);
		item.setIcon(R.drawable.ic_search);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setActionView(item, searchView);
		// Collapsing the search view always puts the full list back, whatever rows the last query
		// left showing.
		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				refreshData(original_developments);
				return true;
			}
		});

        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The user id and cookie are sent only as a pair: if either one is missing from the session,
	 * both go as null.
	 */
	public void loadData(final JsonResponseHandler.ProgressHandler progressHandler){
		SessionVariables currentInstance = SessionVariables.singleton(this);
		Integer userId = null; 
		String cookie = null;
		if(currentInstance.getUserId() != null && currentInstance.getCookie() != null){
			userId = currentInstance.getUserId();
			cookie = currentInstance.getCookie();
		}
		DataLoader dataLoader = DataLoader.getInstance(this);
		dataLoader.loadFavoritesCombinations(userId, cookie, new RalrovioResponseHandler<Combinations>(this, Combinations.class, progressHandler) {
			@Override
			public void onSuccess(Combinations response) {
				// The server list replaces both the full list and the local cache, so a later
				// offline start shows this result.
				original_developments = response.getCombinations();					
				databaseHelper.updateFavorites(original_developments);
				displayed_developments = original_developments;
				refreshData(displayed_developments);
			}

            @Override
            public void onHttpError(VolleyError error) {
                // After the base handler's own error handling, the cached favorites are shown in
                // place of the server list.
                super.onHttpError(error);
                original_developments = databaseHelper.loadFavorites();
                refreshData(original_developments);
            }
		});
	}
	
	/**
	 * Every word must match somewhere. For example, "delta rodinal" keeps a combination only if
	 * DELTA and RODINAL each appear in one of its film, developer or brand names. A single failed
	 * word makes the result false, and the loop does not stop early.
	 */
	private boolean verifyStrings(String newText, Combination combination){
		String[] words = newText.split(" ");
		boolean verify = true;
		for (String word : words) {
			verify &= verifyString(word, combination);
		}
		return verify;
	}
	
	/**
	 * Upper-cases the word and each field in the default locale, then runs substring tests on the
	 * film name, film brand, developer name and developer brand, in that order. It returns at the
	 * first hit, and any null film, developer, brand or name is skipped.
	 */
	private boolean verifyString(String word, Combination combination){
		word = word.toUpperCase(Locale.getDefault());
		if(combination.getFilm() != null){
			if(combination.getFilm().getName()!= null){
				if(combination.getFilm().getName().toUpperCase(Locale.getDefault() ).contains(word)) return true;
			}
			if(combination.getFilm().getBrand() != null && combination.getFilm().getBrand().getName() != null){
				if(combination.getFilm().getBrand().getName().toUpperCase(Locale.getDefault()).contains(word)) return true;
			}
		}
		
		if(combination.getDeveloper() != null){			
			if(combination.getDeveloper().getName()!= null){
				if(combination.getDeveloper().getName().toUpperCase(Locale.getDefault() ).contains(word)) return true;
			}
			if(combination.getDeveloper().getBrand() != null && combination.getDeveloper().getBrand().getName() != null){
				if(combination.getDeveloper().getBrand().getName().toUpperCase(Locale.getDefault()).contains(word)) return true;
			}
		}
	
		return false;
	}

	/**
	 * Sends both the id and the whole combination. The request code is what onActivityResult
	 * checks before it reads the action.
	 */
	private void itemDetail(Combination combination) {
		if(combination != null){
			Intent intent = new Intent(this, CombinationDetailActivity.class);
			intent.putExtra("it.ralrovio.android.COMBINATION_ID", combination.getCombination_id());
			intent.putExtra("it.ralrovio.android.COMBINATION", combination);
			startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_COMBINATION_DETAIL);
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Action codes from the detail screen: 200 removes by the returned id, 100 replaces the
		// edited combination, and 400 removes using the returned combination's id. A missing
		// action reads as 0 and changes nothing. After a search the adapter holds a filtered copy,
		// so each change is made on the full list too.
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.REQUEST_CODE_VIEW_COMBINATION_DETAIL) {
				// Without extras, no action is read and the lists stay as they are.
				if(data.getExtras() != null){
					int action = data.getExtras().getInt("it.ralrovio.android.ACTION");
					if(action == Constants.ACTION_DELETED) {
						int combination_id = data.getExtras().getInt("it.ralrovio.android.COMBINATION_ID");
						((CombinationsListAdapter)lvCombinations.getAdapter()).deleteCombination(combination_id);
						// This adapter is never attached to a view. It is built over
						// original_developments only to run the same removal there, so collapsing
						// a search does not bring the row back.
						new CombinationsListAdapter(this, original_developments).deleteCombination(combination_id);
					} else if (action == Constants.ACTION_MODIFIED) {
						Combination combination = (Combination)data.getExtras().getSerializable("it.ralrovio.android.COMBINATION");
						((CombinationsListAdapter)lvCombinations.getAdapter()).updateCombination(combination);
						// The same pattern applies here: the replacement also reaches the full
						// list, so restoring that list after a search shows the edited version.
						new CombinationsListAdapter(this, original_developments).updateCombination(combination);
					} else if (action == Constants.ACTION_REMOVED_FROM_FAVORITE) {
						// This action takes the id from the returned combination rather than from
						// a separate extra.
						Combination combination = (Combination)data.getExtras().getSerializable("it.ralrovio.android.COMBINATION");
						((CombinationsListAdapter)lvCombinations.getAdapter()).deleteCombination(combination.getCombination_id());
						new CombinationsListAdapter(this, original_developments).deleteCombination(combination.getCombination_id());
					}
				}
			}
		}
	}

	/**
	 * Each call installs a new CombinationsListAdapter over the given list instead of updating the
	 * existing adapter.
	 */
	public void refreshData(List<Combination> lst){
		lvCombinations.setAdapter(new CombinationsListAdapter(this, lst));
	}
    
}
