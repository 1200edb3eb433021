/*
 * Lists film-and-developer combinations fetched through DataLoader, letting the user sort them
 * from an action-bar spinner and filter them with a search box. Two lists are kept:
 * original_developments holds everything loaded and is the one sorted and patched, while
 * displayed_developments is either that same list or a filtered copy built by search; refreshData
 * rebuilds the adapter from whichever list it is given. Tapping an item opens the detail screen
 * for a result or, when this activity was itself started for a result, hands the chosen
 * combination back to the caller. Results from the detail screen patch the lists for deletions,
 * edits and favourites.
 */
package it.ralrovio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.Combinations;
import it.ralrovio.android.ui.CombinationsListAdapter;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.utils.AnalyticsUtils;
import it.ralrovio.android.utils.CombinationsInsertDateComparator;
import it.ralrovio.android.utils.CombinationsNameComparator;
import it.ralrovio.android.utils.CombinationsUsedComparator;
import it.ralrovio.android.utils.CombinationsVoteComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * An activity representing a list of combinations, each a film development
 * combined with a developer. Selecting an item leads to another activity
 * representing item details.
 */
public class CombinationsListActivity extends AppCompatActivity
{

	/**
	 * List view
	 */
	private ListView lvCombinations = null;

	/** Combinations list without filters */
	private List<Combination> original_developments = null;
	/** Combinations list after filters application */
	private List<Combination> displayed_developments = null;

	/** Action bar search view */
	private SearchView searchView;


	/**
	 * Reports the screen view each time the activity comes back to the foreground, not only when
	 * it is created.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsUtils.trackScreen(this, "Combinations list");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Set main view
		setContentView(R.layout.activity_combinations_list);

		//Set back action
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// List navigation turns the action bar into the sort spinner wired up below; the title is
		// hidden to leave room for it.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		lvCombinations = (ListView) findViewById(R.id.lvFilmDevelopments);
		registerForContextMenu(lvCombinations);
		lvCombinations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				AnalyticsUtils.trackEvent(CombinationsListActivity.this, "ui_action", "list_item_press", "combinations_list_open_detail", null);

				// The item comes from the current adapter, so the position indexes the displayed
				// and possibly filtered list, not original_developments.
				final Combination listItem = (Combination) lvCombinations.getAdapter().getItem(position);
				if (!isStartedForResult())
				{
					itemDetail(listItem);
				}
				else
				{
					//this class has been started for selection result
					Intent intent = new Intent();
					Bundle data = new Bundle();
					// In picker mode the caller reads the chosen combination under this key, and
					// the list closes right after.
					data.putSerializable("it.ralrovio.android.COMBINATION", listItem);
					intent.putExtras(data);

					setResult(RESULT_OK, intent);
					finish();
				}
			}

		});

		//Spinner
		String[] spinnerMenuItem = getResources().getStringArray(R.array.films_developments_search_menu);
		// The closed spinner uses a custom layout whose text view is found by its own id, so
		// getView is overridden rather than relying on the text1 id passed here; a recycled
		// convertView is reused when present.
		ArrayAdapter<CharSequence> spinnerMenuAdapter = new ArrayAdapter<CharSequence>(actionBar.getThemedContext(), R.layout.spinner_item_combinations_list_sort, android.R.id.text1, spinnerMenuItem) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.spinner_item_combinations_list_sort, parent, false);

				TextView listItemTextView = ((TextView) convertView.findViewById(R.id.spinner_item_combinations_list_sort_body));
				listItemTextView.setText(this.getItem(position));
				return convertView;
			}
		};

		// Drop-down entries use the stock platform layout, unlike the closed spinner.
		spinnerMenuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		getSupportActionBar().setListNavigationCallbacks(spinnerMenuAdapter, new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId)
			{
				Comparator<Combination> comparator = null;
				String sortBy = null;

				// Until loadData's response arrives there is nothing to sort, so the selection is
				// accepted and ignored.
				if (original_developments == null)
					return true;

				// Positions follow the films_developments_search_menu array: 0 name, 1 insert
				// date, 2 vote, 3 used times; any other position leaves comparator null and
				// changes nothing.
				if (itemPosition == 0)
				{
					comparator = new CombinationsNameComparator();
					sortBy = "name";
				}
				else if (itemPosition == 1)
				{
					comparator = new CombinationsInsertDateComparator();
					sortBy = "insert_date";
				}
				else if (itemPosition == 2)
				{
					comparator = new CombinationsVoteComparator();
					sortBy = "vote";
				}
				else if (itemPosition == 3)
				{
					comparator = new CombinationsUsedComparator();
					sortBy = "used_times";
				}

				if (comparator != null)
				{
					AnalyticsUtils.trackEvent(CombinationsListActivity.this, "ui_action", "button_press", "combinations_list_order_by_" + sortBy, null);

					// Sorting the full list also reorders displayed_developments whenever no
					// filter is active, since both then refer to the same list object.
					Collections.sort(original_developments, comparator);
					refreshData(displayed_developments);
				}

				return true;
			}
		});

		loadData();
	}


	private boolean isStartedForResult()
	{
		// getCallingActivity is non-null only when this activity was launched with
		// startActivityForResult, which marks picker mode.
		return getCallingActivity() != null;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBar actionBar = getSupportActionBar();

		//Search
		searchView = new SearchView(actionBar.getThemedContext());
		searchView.setQueryHint("delta 100 rodinal");
		// Both submitting and every text change filter the list, so results update as the user
		// types.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				search(query);
				return true;
			}


			@Override
			public boolean onQueryTextChange(String newText)
			{
				search(newText);
				return true;
			}
		});

		//Set search
		MenuItem searchMenuItem = menu.add("Search");
		searchMenuItem.setIcon(R.drawable.ic_search);
		// The collapsible action view lets the icon expand into the search box; collapsing it runs
		// search(null), which restores the full list.
		MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setActionView(searchMenuItem, searchView);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				return true;
			}


			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				search(null);
				return true;
			}

		});

		//Set add
		if (!isStartedForResult())
		{
			// Id -1 is what onOptionsItemSelected matches to open the edit screen; in picker mode
			// no add item is shown.
			MenuItem addMenuItem = menu.add(-1, -1, Menu.NONE, "New");
			addMenuItem.setIcon(R.drawable.ic_add);
			MenuItemCompat.setShowAsAction(addMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}


	private void search(String query)
	{
		// With nothing loaded, or an empty list, the current view is left as it is.
		if (original_developments == null)
			return;
		if (original_developments.size() <= 0)
			return;

		ArrayList<Combination> searchResult = new ArrayList<Combination>();

		// A null or empty query resets the view to the full list; otherwise a combination is kept
		// only if every space-separated term matches. Example: "delta rodinal" keeps entries where
		// both "DELTA" and "RODINAL" appear in some film, film brand, developer or developer brand
		// name.
		if (query != null && query.length() > 0)
		{
			for (int i = 0; i < original_developments.size(); i++)
			{
				Combination filmDeveloperCombination = original_developments.get(i);
				if (verifyStrings(query, filmDeveloperCombination))
					searchResult.add(filmDeveloperCombination);
			}

			displayed_developments = searchResult;
		}
		else
		{
			displayed_developments = original_developments;
		}

		refreshData(displayed_developments);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case -1:
				//Only logged user can add combinations
				if (SessionVariables.singleton(this).isUserLogged())
				{
					// The edit screen is started without any combination extras.
					AnalyticsUtils.trackEvent(CombinationsListActivity.this, "ui_action", "button_press", "combinations_list_new_combination", null);
					Intent intent = new Intent(CombinationsListActivity.this, CombinationEditActivity.class);
					startActivity(intent);
				}
				else
				{
					UIUtils.showDefaultMessage(CombinationsListActivity.this, getString(R.string.not_logged_in_combination_message));
				}
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	public void loadData()
	{
		Integer userId = null;
		String userCookie = null;

		SessionVariables sessionVariables = SessionVariables.singleton(this);
		// Credentials are sent only when both id and cookie exist; otherwise both are passed as
		// null.
		if (sessionVariables.getUserId() != null && sessionVariables.getCookie() != null)
		{
			userId = sessionVariables.getUserId();
			userCookie = sessionVariables.getCookie();
		}

		DataLoader.getInstance(this).loadCombinations(userId, userCookie, null, new RalrovioResponseHandler<Combinations>(CombinationsListActivity.this, Combinations.class, DialogProgressListener.newInstance(this)) {

			@Override
			public void onSuccess(Combinations response)
			{
				// A successful load replaces both lists with the response and redraws, dropping
				// any filter that was applied.
				original_developments = response.getCombinations();
				displayed_developments = original_developments;
				refreshData(displayed_developments);
			}

		});
	}


	private boolean verifyStrings(String query, Combination filmDeveloperCombination)
	{
		boolean result = true;

		// Leading or doubled spaces give empty terms; an empty string is contained in every name,
		// so such a term matches any combination with at least one non-null name.
		String[] terms = query.split(" ");
		for (String term : terms)
			result &= verifyString(term, filmDeveloperCombination);

		return result;
	}


	private boolean verifyString(String query, Combination filmDeveloperCombination)
	{
		// Term and names are upper-cased with the default locale, making the match
		// case-insensitive; e.g. "rod" becomes "ROD" and matches a developer named "Rodinal".
		String stringToCheck = query.toUpperCase(Locale.getDefault());

		// Each level is null-checked first, so a missing film, developer, brand or name just fails
		// that field instead of throwing.
		if (filmDeveloperCombination.getFilm() != null)
		{
			if (filmDeveloperCombination.getFilm().getName() != null && filmDeveloperCombination.getFilm().getName().toUpperCase(Locale.getDefault()).contains(stringToCheck))
				return true;
			else if (filmDeveloperCombination.getFilm().getBrand() != null && filmDeveloperCombination.getFilm().getBrand().getName() != null && filmDeveloperCombination.getFilm().getBrand().getName().toUpperCase(Locale.getDefault()).contains(stringToCheck))
				return true;
		}

		if (filmDeveloperCombination.getDeveloper() != null)
		{
			if (filmDeveloperCombination.getDeveloper().getName() != null && filmDeveloperCombination.getDeveloper().getName().toUpperCase(Locale.getDefault()).contains(stringToCheck))
				return true;
			else if (filmDeveloperCombination.getDeveloper().getBrand() != null && filmDeveloperCombination.getDeveloper().getBrand().getName() != null && filmDeveloperCombination.getDeveloper().getBrand().getName().toUpperCase(Locale.getDefault()).contains(stringToCheck))
				return true;
		}

		return false;
	}


	private void itemDetail(final Combination selectedCombination)
	{
		if (selectedCombination != null)
		{
			Intent intent = new Intent(this, CombinationDetailActivity.class);

			Bundle data = new Bundle();
			// Both the id and the whole object are passed; what the detail screen returns is
			// handled in onActivityResult under this request code.
			data.putInt("it.ralrovio.android.COMBINATION_ID", selectedCombination.getCombination_id());
			data.putSerializable("it.ralrovio.android.COMBINATION", selectedCombination);

			intent.putExtras(data);

			startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_COMBINATION_DETAIL);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only RESULT_OK from the detail screen carrying extras is acted on; the ACTION extra
		// chooses between deletion, modification and favouriting.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == Constants.REQUEST_CODE_VIEW_COMBINATION_DETAIL)
			{
				if (intent.getExtras() != null)
				{
					int action = intent.getExtras().getInt("it.ralrovio.android.ACTION");
					if (action == Constants.ACTION_DELETED)
					{
						//Combination deleted
						int combinationId = intent.getExtras().getInt("it.ralrovio.android.COMBINATION_ID");
						// This is the adapter built by the most recent refreshData, so it may be
						// showing a filtered list.
						CombinationsListAdapter adapter = (CombinationsListAdapter) lvCombinations.getAdapter();
						if (adapter != null)
						{
							adapter.deleteCombination(combinationId);
							// After a search the adapter holds a filtered copy, so the full list
							// loses the entry too.
							new CombinationsListAdapter(this, original_developments).deleteCombination(combinationId);
						}
					}
					else if (action == Constants.ACTION_MODIFIED)
					{
						Combination combination = (Combination) intent.getExtras().getSerializable("it.ralrovio.android.COMBINATION");
						CombinationsListAdapter adapter = (CombinationsListAdapter) lvCombinations.getAdapter();
						if (adapter != null)
						{
							// The matching entry is replaced at the same index, keeping its place
							// in the current sort order; intValue comparison avoids comparing
							// Integer objects by reference, which fails for ids outside the small
							// cached range such as 1000.
							for (int i = 0; i < original_developments.size(); i++)
							{
								//Update 'original_developments'
								Combination c = original_developments.get(i);
								if (c.getCombination_id().intValue() == combination.getCombination_id().intValue())
								{
									original_developments.remove(c);
									original_developments.add(i, combination);
									break;
								}
							}

							adapter.updateCombination(combination);
						}
					}
					else if (action == Constants.ACTION_ADDED_TO_FAVORITE)
					{
						Combination combination = (Combination) intent.getExtras().getSerializable("it.ralrovio.android.COMBINATION");
						CombinationsListAdapter adapter = (CombinationsListAdapter) lvCombinations.getAdapter();
						if (adapter != null)
						{
							adapter.updateCombination(combination);

							for (int i = 0; i < original_developments.size(); i++)
							{

								//Update 'original_developments'
								Combination c = original_developments.get(i);
								if (c.getCombination_id().intValue() == combination.getCombination_id().intValue())
								{
									original_developments.remove(c);
									original_developments.add(i, combination);
									break;
								}
							}
						}

						//Refresh list order
						if (getSupportActionBar() != null && getSupportActionBar().getSelectedNavigationIndex() == 2)
						{
							Collections.sort(original_developments, new CombinationsVoteComparator());
							search(searchView.getQuery() != null ? searchView.getQuery().toString() : null);
						}
					}
				}
			}
		}
	}


	public void refreshData(List<Combination> combinations)
	{
		// Each refresh builds a new adapter over the given list and replaces the previous one.
		lvCombinations.setAdapter(new CombinationsListAdapter(this, combinations));
	}
}
