/*
 * Lets the user pick a developer from a list fetched through DataLoader, and hands the choice back
 * to the calling screen as an activity result. onCreate starts the load, and its success callback
 * stores the full list in developers. The search box filters that stored list into a new adapter
 * without changing the list itself. A second menu entry opens a dialog that sends a request for a
 * developer who is not listed, together with the session's email.
 */
package it.ralrovio.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.Developer;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.Developers;
import it.ralrovio.android.comunication.response.GenericJSONResponse;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class DevelopersListActivity extends AppCompatActivity {

	/**
	 * Shows whichever list refreshData last set: either the full list or a search result.
	 */
	private ListView lvDeveloper = null;
	/**
	 * Holds the full list from the last successful load. It stays null until then, and the search
	 * treats that as nothing to filter.
	 */
	private List<Developer> developers = null;
	
	@Override
	public void onResume() {
		super.onResume();
        AnalyticsUtils.trackScreen(this, "Developers list");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_developer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lvDeveloper = (ListView)findViewById(R.id.lvDeveloper);
		lvDeveloper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                AnalyticsUtils.trackEvent(DevelopersListActivity.this,
                        "ui_action",
                        "list_item_press",
                        "developers_list_select_item",
                        null
                );
                // The item is read through the current adapter, so a click on a filtered list
                // still returns the developer shown in that row.
                selectItem((Developer)lvDeveloper.getItemAtPosition(position));
			}
		});
		
		// The handler gets a dialog progress listener for this request. Only the success path is
		// overridden here, so all other outcomes are left to RalrovioResponseHandler.
		DataLoader.getInstance(this).loadDevelopers(new RalrovioResponseHandler<Developers>(this, Developers.class, DialogProgressListener.newInstance(this)) {
			@Override
			public void onSuccess(Developers response) {
				developers = response.getDevelopers();
				refreshData(developers);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The view is built from the action bar's themed context, and it becomes the action view
		// of the search item added below.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("rodinal");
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

			// Empty text restores the full list. A query typed before the load finishes also lands
			// in the else branch, where refreshData(null) does nothing. Otherwise each developer
			// that verifyStrings accepts is kept, in the loaded order.
			private void search(String newText) {
				List<Developer> tmpList = new ArrayList<>();

				if(newText.length() > 0 && developers != null) {
					for (int i = 0; i < developers.size(); i++) {
						Developer item = developers.get(i);
						if(verifyStrings(newText, item)){
							tmpList.add(item);
						}
					}
					refreshData(tmpList);
				} else {
					refreshData(developers);
				}
			}
		});
		
		// Id -1 has no case in onOptionsItemSelected; searching runs through the action view
		// attached below.
		MenuItem item = menu.add(-1, -1, 1, R.string.search);
		item.setIcon(R.drawable.ic_search);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setActionView(item, searchView);

		// Id -2 is the value onOptionsItemSelected matches to open the request dialog. Order 2
		// puts it after search.
		MenuItem requestItem = menu.add(-1, -2, 2, R.string.Send_a_request_for_a_missing_developer);
		requestItem.setIcon(R.drawable.ic_ab_question);
		MenuItemCompat.setShowAsAction(requestItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Splits the query on spaces and accepts the developer as soon as any one word matches. For
	 * example, "rod xtol" keeps both a Rodinal entry and an Xtol entry.
	 */
	private boolean verifyStrings(String newText, Developer developer){
		String[] words = newText.split(" ");
		boolean verify = false;
		for (String word : words) {
			if(verifyString(word, developer)){
				verify=true;
				break;
			}
		}
		return verify;
	}
	
	/**
	 * Does a case-insensitive substring test on the developer's name, then on its brand's name,
	 * and skips null fields instead of failing. For example, "dina" matches "Rodinal".
	 */
	private boolean verifyString(String word, Developer developer){
		if(developer == null || word == null){
			return false;
		}
		word = word.toUpperCase();
		if(developer.getName()!= null){
			if(developer.getName().toUpperCase().contains(word)) return true;
		}
		if(developer.getBrand()!= null && developer.getBrand().getName() != null){
			if(developer.getBrand().getName().toUpperCase().contains(word)) return true;
		}
	
		return false;
	}
	
	/**
	 * The developer goes back under the "it.ralrovio.android.DEVELOPER" extra with RESULT_OK. A null
	 * item is ignored and the screen stays open.
	 */
	private void selectItem(Developer d) {
		if(d != null){
			Intent data = new Intent();
			data.putExtra("it.ralrovio.android.DEVELOPER", d);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	
	/**
	 * A null list is ignored and the current rows stay. Otherwise a fresh ArrayAdapter wraps the
	 * given list, and each row shows the Developer's toString().
	 */
	public void refreshData(List<Developer> lst){
		if(lst != null){
			final ArrayAdapter<Developer> ah = new ArrayAdapter<Developer>(this, android.R.layout.simple_list_item_1, lst) {
				
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			        return super.getView(position, convertView, parent);
			    }
			};
			
			lvDeveloper.setAdapter(ah);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case -2:
			AnalyticsUtils.trackEvent(this,
                    "ui_action",
                    "button_press",
                    "developers_list_request_developer",	
                    null);
            LayoutInflater factory = this.getLayoutInflater();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.send, null);
            builder.setView(factory.inflate(R.layout.dialog_missing_developer, null));
            final AlertDialog dialog = builder.create();
            dialog.show();

            // getButton returns the button only after show(). Replacing its listener overrides the
            // default dismiss, so the dialog stays open on empty input and closes only in the
            // success callback.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            		new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				EditText dNameEditText = (EditText) dialog.findViewById(R.id.developer_name);
            				// A blank name shows an error toast and sends nothing.
            				if(dNameEditText.getText().toString().equals("")){
            					PrettyToast.showError(getApplicationContext(), getString(R.string.missing_fields_message));
            				}else{
                				SessionVariables currentInstance = SessionVariables.singleton(DevelopersListActivity.this);
                				DataLoader dataLoader = DataLoader.getInstance(DevelopersListActivity.this);
                				dataLoader.requestNewDeveloper(
                						currentInstance.getEmail(), 
                						dNameEditText.getText().toString(), 
                						new RalrovioResponseHandler<GenericJSONResponse>(DevelopersListActivity.this, GenericJSONResponse.class, DialogProgressListener.newInstance(DevelopersListActivity.this))
	                				{
	
	                					@Override
	                					public void onSuccess(GenericJSONResponse response) {
		                					dialog.dismiss();
		                					PrettyToast.showSuccess(getApplicationContext(), getString(R.string.Request_sended));
		                				}
	                				}
	                			);
                			}
                		}
            		});

            return true;
		case android.R.id.home:
			finish();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
