/*
 * Takes a recipe id or link typed by the user, reduces it to an integer id, and fetches that
 * recipe through DataLoader. On success it opens FilmDevReceipeActivity, passing the recipe under
 * the extra key that FilmDevReceipeFragment reads. Empty input, unparsable input, an empty reply
 * and an HTTP error all end in the same error toast. A second clickable area opens the service's
 * base address with an ACTION_VIEW intent.
 */
package it.ralrovio.android.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import it.ralrovio.android.R;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.JsonResponseHandler;
import it.ralrovio.android.comunication.response.filmdev.FilmDevReceipe;
import it.ralrovio.android.ui.activities.FilmDevReceipeActivity;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.util.Locale;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class FilmDevSearchFragment extends Fragment {

	private EditText idOrURLEditText;
	private ImageButton searchImageButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.trackScreen(getActivity(), "FilmDev search");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v=inflater.inflate(R.layout.fragment_filmdev_search, container, false);

		setHasOptionsMenu(true);

		idOrURLEditText=(EditText) v.findViewById(R.id.filmdev_search_id_url_edittext);

		v.findViewById(R.id.filmdev_search_website_clickable_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "filmdev_search_website", null);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataLoader.FILMDEV_BASE_ADDRESS()));
				startActivity(intent);
			}
		});

		searchImageButton=(ImageButton) v.findViewById(R.id.filmdev_search_search_button);

		searchImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "filmdev_search_search", null);

				// The id stays null on every failed parsing path, so the single check below
				// catches all of them.
				Integer id=null;

				String idOrUrl=idOrURLEditText.getText().toString();

				if(TextUtils.isEmpty(idOrUrl)){
					PrettyToast.showError(getActivity(), getString(R.string.Invalid_id_or_url));
					return;
				}

				// a filmdev.org link carries the recipe id as its last path segment
				if(idOrUrl.toLowerCase(Locale.getDefault()).contains("filmdev.org") && idOrUrl.contains("/")){
					// For a link, the last slash-separated segment is taken as the id; for
					// example, filmdev.org/recipe/show/123 gives "123". Because split drops
					// trailing empty strings, a trailing slash still yields "123".
					String tmp[]=idOrUrl.split("/");
					if(tmp.length>0){
						idOrUrl=tmp[tmp.length-1];
						// The digit check rules out non-numeric segments, and the try block
						// catches digit strings too long for an int, such as 99999999999, leaving
						// the id null.
						if(TextUtils.isDigitsOnly(idOrUrl)){
							try{
								id=Integer.parseInt(idOrUrl);
							}catch(Exception e){

							}
						}
					}
				}else if(TextUtils.isDigitsOnly(idOrUrl)){
					// Input without the site name is accepted only as a bare number, so any other
					// link or text is rejected.
					try{
						id=Integer.parseInt(idOrUrl);
					}catch(Exception e){

					}
				}

				if(id==null){
					PrettyToast.showError(getActivity(), getString(R.string.Invalid_id_or_url));
					return;
				}

				// A progress dialog is shown while the request runs, and exactly one of the two
				// callbacks below reports the outcome.
				DataLoader.getInstance(getActivity())
				.loadFilmDevReceipe(id, new JsonResponseHandler<FilmDevReceipe>(getActivity(), FilmDevReceipe.class, DialogProgressListener.newInstance(getActivity())) {

					@Override
					public void onSuccess(FilmDevReceipe response) {
						// A successful HTTP reply can still have no recipe inside, for example for
						// an unknown id; this case gets the same error as invalid input.
						if( response!=null && response.getRecipe()!=null){
							Intent i=new Intent(getActivity(),FilmDevReceipeActivity.class);
							// This key must match the one FilmDevReceipeFragment checks in
							// onCreate, or the recipe screen shows nothing.
							i.putExtra("it.ralrovio.android.FILMDEV_RECEIPE",response.getRecipe());
							startActivity(i);
						}else{
							PrettyToast.showError(getActivity(), getString(R.string.Invalid_id_or_url));
						}
					}

					@Override
					public void onHttpError(VolleyError error) {
						PrettyToast.showError(getActivity(), getString(R.string.Invalid_id_or_url));
					}
				});
				
				
			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
