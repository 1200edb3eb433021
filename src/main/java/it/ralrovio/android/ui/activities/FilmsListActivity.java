/*
 * Shows the film catalogue fetched from the server as a filterable list and returns the chosen
 * film to the caller as an activity result. onCreate starts the asynchronous load, whose success
 * handler stores the full list in films and draws it through refreshData. The search view built in
 * onCreateOptionsMenu filters that stored list on every keystroke and redraws the subset. A second
 * menu item opens a dialog that sends the name of a missing film to the server with the session
 * email.
 */
package it.ralrovio.android.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView.OnQueryTextListener;
import androidx.core.view.MenuItemCompat;

import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.Film;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.Films;
import it.ralrovio.android.comunication.response.LoginRegister;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class FilmsListActivity extends AppCompatActivity {

	private ListView lvFilm = null;
	/**
	 * Full, unfiltered catalogue; null until the load succeeds, and searching never modifies it,
	 * so clearing the query brings back every film.
	 */
	private List<Film> films = null;

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsUtils.trackScreen(this, "Films list");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_film);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lvFilm = findViewById(R.id.lvFilm);
		lvFilm.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AnalyticsUtils.trackEvent(FilmsListActivity.this, "ui_action", "list_item_press", "films_list_select_item", null);

				// The adapter holds Film objects, so the item at the tapped position is the film
				// itself, even when a filtered subset is shown.
				selectItem((Film) lvFilm.getItemAtPosition(position));
			}
		});

		// The request runs asynchronously behind a progress dialog; until onSuccess fires, films
		// is null and a search falls back to refreshData(null), which changes nothing.
		DataLoader.getInstance(this).loadFilms(new RalrovioResponseHandler<Films>(this, Films.class,
				DialogProgressListener.newInstance(this)) {
			@Override
			public void onSuccess(Films response) {
				films = response.getFilms();
				refreshData(films);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("delta 100");
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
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

			// Query "ilford 400" collects every film whose name or brand contains ILFORD or 400;
			// an empty query, or one typed before loading finishes, shows the stored list again.
			private void search(String newText) {
				List<Film> filmTemp = new ArrayList<Film>();
				if (newText.length () > 0 && films != null) {
					for (int i = 0; i < films.size(); i++) {
						Film item = films.get(i);
						if (verifyStrings(newText, item)) {
							filmTemp.add(item);
						}					
					}
					refreshData(filmTemp);
				} else {
					refreshData(films);
				}
			}
		});

		// Ids -1 and -2 are what onOptionsItemSelected switches on; the search item shows as an
		// icon and expands into the search view when tapped.
		MenuItem item = menu.add(-1, -1, 1, R.string.search);
		item.setIcon(R.drawable.ic_search);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setActionView(item, searchView);

		item = menu.add(-1, -2, 2, R.string.Send_a_request_for_a_missing_film);
		item.setIcon(R.drawable.ic_ab_question);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	private boolean verifyStrings(String testo, Film film) {
		// Words are OR-ed: a film matches as soon as one word is found, so adding words widens the
		// result rather than narrowing it.
		String[] strings = testo.split(" ");
		for (String s : strings) {
			if (verifyString(s, film)) return true;
		}
		return false;
	}

	private boolean verifyString(String s, Film film) {
		// Both sides are upper-cased, so "Delta" matches "DELTA 100"; the brand is tested only
		// when it and its name are present.
		s = s.toUpperCase();

		if (film.getName().toUpperCase().contains(s)) {
			return true;
		}

		if (film.getBrand() != null && film.getBrand().getName() != null && film.getBrand().getName().toUpperCase().contains(s)) {
			return true;
		}

		return false;
	}

	/**
	 * The caller reads the film under "it.ralrovio.android.FILM". A null item leaves the activity
	 * open.
	 */
	private void selectItem(Film film) {
		if (film != null) {
			Intent intent = new Intent();
			intent.putExtra("it.ralrovio.android.FILM", film);
			// Setting the result before finish() is what delivers RESULT_OK and the film to the
			// caller.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	public void refreshData(List<Film> list) {
		if (list != null) {
			// A fresh adapter is built on each call; a null list keeps the current adapter, so the
			// list is never cleared.
			lvFilm.setAdapter(new ArrayAdapter<Film>(FilmsListActivity.this, android.R.layout.simple_list_item_1, list) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return super.getView(position, convertView, parent);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case -2:
			AnalyticsUtils.trackEvent(this, "ui_action", "button_press", "films_list_request_film", null);

			LayoutInflater inflater = getLayoutInflater();
			AlertDialog.Builder builder = new AlertDialog.Builder(FilmsListActivity.this);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.send, null);
			// The positive button gets a null listener here and a real one after show(): getButton
			// returns the button only once the dialog is shown, and a listener set this way stops
			// the dialog from closing on its own, so an empty name keeps it open.
			builder.setView(inflater.inflate(R.layout.dialog_missing_film, null));
			final AlertDialog dialog = builder.create();
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editText = dialog.findViewById(R.id.film_name);
					if (editText.getText().toString().equals("")) {
						PrettyToast.showError(getApplicationContext(), getString(R.string.missing_fields_message));
					} else {
						// The dialog is dismissed only in onSuccess; the request carries the
						// session email along with the typed film name.
						DataLoader.getInstance(FilmsListActivity.this).requestNewFilm(SessionVariables.singleton(FilmsListActivity.this).getEmail(), editText.getText().toString(),
								new RalrovioResponseHandler<LoginRegister>(FilmsListActivity.this, LoginRegister.class,  
										DialogProgressListener.newInstance(FilmsListActivity.this)) {
							@Override
							public void onSuccess(LoginRegister response) {
								dialog.dismiss();
								PrettyToast.showSuccess(getApplicationContext(), getString(R.string.Request_sended));
							}
						});
					}
				}
			});
			return true;
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
