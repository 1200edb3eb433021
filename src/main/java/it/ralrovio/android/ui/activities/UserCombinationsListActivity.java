/*
 * Shows the list of film and developer combinations belonging to one user, taken from the
 * Serializable "USER" extra, and lets the list be filtered live from a search box in the action
 * bar. loadData fetches the combinations through DataLoader and keeps the full result in
 * original_developments, and refreshData builds a fresh CombinationsListAdapter each time the
 * visible list changes. Typed queries filter original_developments, and collapsing the search
 * restores it. Tapping a row opens CombinationDetailActivity for a result, and onActivityResult
 * patches both the shown adapter and the full list when that screen reports a deletion or change.
 */
package it.ralrovio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.User;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.Combinations;
import it.ralrovio.android.ui.CombinationsListAdapter;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity title is the viewed user's username when one is known.
 */
public class UserCombinationsListActivity extends AppCompatActivity {
	
	private SearchView searchView;
	
	private User user;
	
	private ListView lvCombinations = null;
	
	/**
	 * Full list as returned by the server; search always filters from this list and never from a
	 * previous filter result, so deleting characters widens the results again.
	 */
	private List<Combination> original_developments = null;
	/**
	 * After a load this points to the same list object as original_developments.
	 */
	private List<Combination> displayed_developments = null;
		
	@Override
	public void onResume() {
		super.onResume();
		SessionVariables sessionvariables = SessionVariables.singleton(this);
    	// The screen is reported as "personal" only when a session user exists and its id equals
    	// the viewed user's id, compared as int values; any missing id falls back to the generic
    	// screen name.
    	if(sessionvariables != null && sessionvariables.getUserId() != null && user != null && user.getUser_id() != null && sessionvariables.getUserId().intValue() == user.getUser_id().intValue()) {
        	AnalyticsUtils.trackScreen(this, "Personal combinations list");
    	} else {
    		AnalyticsUtils.trackScreen(this, "User combinations list");
    	}
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);	
        
        setContentView(R.layout.activity_combinations_list);
        
        // Without this extra, user stays null, the title is left unchanged and loadData requests
        // nothing.
        if(this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("it.ralrovio.android.USER")) {
        	this.user = (User) this.getIntent().getExtras().getSerializable("it.ralrovio.android.USER");
        }
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        
        if(user != null && user.getUsername() != null) {
        	ab.setTitle(user.getUsername());
        }
        
        lvCombinations = (ListView)findViewById(R.id.lvFilmDevelopments);
        // The filter is built from the list view's current adapter, so a tap on a filtered list
        // opens the combination shown at that row.
        registerForContextMenu(lvCombinations);
        
        lvCombinations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Open combination detail
        		AnalyticsUtils.trackEvent(UserCombinationsListActivity.this, "ui_action", "list_item_press", "user_combinations_list_combination_detail", null);
    			Combination item = (Combination) lvCombinations.getAdapter().getItem(position);
    			itemDetail(item);
    		}
        });       
        
        loadData();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// The SearchView is built with the action bar's themed context so it matches the bar's
    	// styling.
    	searchView = new SearchView(getSupportActionBar().getThemedContext());
    	searchView.setQueryHint("delta 100 rodinal");
    	
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener (){

			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				search(newText);
				return true;
			}
			
			// A non-empty query keeps each combination whose fields match every space-separated
			// token; an empty query shows the full list again; before the first load completes
			// nothing changes.
			private void search(String query) {
				List<Combination> found_developments = new ArrayList<Combination>();
				if(query.length() > 0 && original_developments != null) {
					for(int i = 0; i< original_developments.size(); i++) {
						Combination d = original_developments.get(i);
						if(verifyStrings(query, d)) {
							found_developments.add(d); 
						}
					}
					refreshData(found_developments);
				} else if (original_developments != null) {
					refreshData(original_developments);
				} 
			}
    		
    	});
		
		
        // The item uses group and id -1; only the expand and collapse listener below reacts to it,
        // never onOptionsItemSelected.
        MenuItem searchItem = menu.add(-1, -1, 1, R.string.search); 
        searchItem.setIcon(R.drawable.ic_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {			
			 @Override
		        public boolean onMenuItemActionCollapse(MenuItem item) {
		            // Collapsing the search view resets the list to every loaded combination,
		            // whatever filter was last applied.
		            refreshData(original_developments);		 
		            return true;  // Return true to collapse action view
		        }

		        @Override
		        public boolean onMenuItemActionExpand(MenuItem item) {
		        	return true;  // Return true to expand action view
		        }
		});
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
            case android.R.id.home:
            	finish(); 
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}

	public void loadData() {
		
		// Nothing is fetched when the viewed user or its id is missing, so the list stays empty.
		if(user != null && user.getUser_id() != null) {
			
			SessionVariables sv = SessionVariables.singleton(this);
			
			Integer login_user_id = null;
			String cookie = null;
			
			// The login id and cookie are sent only as a pair; if either is missing, both go as
			// null and the request is made without session data.
			if(sv.getUserId() != null && sv.getCookie() != null) {
				login_user_id = sv.getUserId();
				cookie = sv.getCookie();
			}
						
	        DataLoader.getInstance(this).loadCombinations(login_user_id, cookie, user.getUser_id(), new RalrovioResponseHandler<Combinations>(UserCombinationsListActivity.this, Combinations.class, DialogProgressListener.newInstance(this)) {
	            @Override
	            public void onSuccess(Combinations user_developments) {
	            	original_developments = user_developments.getCombinations();
	            	displayed_developments = original_developments;
	                refreshData(displayed_developments);
	            }
	        });
	        
		}
		
    }
	
	/**
	 * Tokens are ANDed. For "delta 100", "DELTA" and "100" must each occur in some name field.
	 * split(" ") drops trailing empty tokens, but doubled or leading spaces leave empty tokens
	 * inside the array. An empty token matches any combination with at least one non-null name.
	 */
	private boolean verifyStrings(String query, Combination combination) {
		boolean found = true;
		String[] tokens = query.split(" ");
		for (String token: tokens) {
			found &= verifyString(token, combination);
		}
		return found;
	}
	
	/**
	 * A token matches when its uppercase form, using the default locale, is a substring of the
	 * film name, film brand, developer name or developer brand. For example, "rod" matches a
	 * developer named "Rodinal". A combination with no film and no developer never matches.
	 */
	private boolean verifyString(String query, Combination combination) {
		boolean found = false;
		String q = query.toUpperCase(Locale.getDefault());
		if(combination.getFilm() != null) {
			if(combination.getFilm().getName() != null
				&& combination.getFilm().getName().toUpperCase(Locale.getDefault()).contains(q)) {
				found = true;
			} else if(combination.getFilm().getBrand() != null && combination.getFilm().getBrand().getName() != null &&
					combination.getFilm().getBrand().getName().toUpperCase(Locale.getDefault()).contains(q)) {
				found = true;
			}
		}
		if(combination.getDeveloper() != null) {
			if(combination.getDeveloper().getName() != null && 
					combination.getDeveloper().getName().toUpperCase(Locale.getDefault()).contains(q)) {
				found = true;
			} else  if(combination.getDeveloper().getBrand() != null && combination.getDeveloper().getBrand().getName() != null &&
					combination.getDeveloper().getBrand().getName().toUpperCase(Locale.getDefault()).contains(q)) {
				found = true;
			}
		}
		return found;
	}
	
	private void itemDetail(Combination combination) {
		
		if (combination != null) {
			
			// Both the id and the full Serializable combination are passed to the detail screen.
			Intent i = new Intent(this, CombinationDetailActivity.class);
			i.putExtra("it.ralrovio.android.COMBINATION_ID", combination.getCombination_id());
			i.putExtra("it.ralrovio.android.COMBINATION", combination);
			
			startActivityForResult(i, Constants.REQUEST_CODE_VIEW_COMBINATION_DETAIL);
			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_VIEW_COMBINATION_DETAIL && data.getExtras() != null) {
	    	// getInt returns 0 when the action key is absent, so the result then matches neither
	    	// branch below and the list is left as it is.
	    	int action = data.getExtras().getInt("it.ralrovio.android.ACTION");
	    	// 200: combination deleted, 100: combination updated
	    	if(action == Constants.ACTION_DELETED) {
	    		int combination_id = data.getExtras().getInt("it.ralrovio.android.COMBINATION_ID");
		    	// The adapter shown may hold a filtered copy, so the full list is changed too.
		    	((CombinationsListAdapter)lvCombinations.getAdapter()).deleteCombination(combination_id);
		    	new CombinationsListAdapter(this, original_developments).deleteCombination(combination_id);
	    	} else if(action == Constants.ACTION_MODIFIED) {
	    		Combination combination = (Combination) data.getExtras().getSerializable("it.ralrovio.android.COMBINATION");
		    	((CombinationsListAdapter)lvCombinations.getAdapter()).updateCombination(combination);
		    	new CombinationsListAdapter(this, original_developments).updateCombination(combination);
	    	}
	    }
	}
	
	/**
	 * A null list is ignored and the current adapter stays in place.
	 */
	public void refreshData(List<Combination> developments) {
		
        if(developments != null){
        	lvCombinations.setAdapter(new CombinationsListAdapter(this, developments));
        }
        
    }
	
}
