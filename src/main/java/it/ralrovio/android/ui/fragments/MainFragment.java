/*
 * Shows a paged list of recent combinations, fetched from DataLoader in pages of
 * ELEMENTS_PER_PAGE. loadData either appends from the adapter's current count or, for a
 * pull-to-refresh, replaces the adapter with a fresh one once the reply arrives. The adapter's
 * getView binds each row and asks for the next page when the row four from the end is bound. It
 * does so only while the server total exceeds the loaded count. The fields total_combinations and
 * requested_from are shared by loadData and the adapter, and they make that decision. Each row
 * links to a combination detail screen and to its user's profile.
 */
package it.ralrovio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.JsonResponseHandler;
import it.ralrovio.android.comunication.SwipeRefreshLayoutProgressListener;
import it.ralrovio.android.comunication.response.RecentCombinations;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.ui.activities.CombinationDetailActivity;
import it.ralrovio.android.ui.activities.ProfileDetailActivity;
import it.ralrovio.android.utils.AnalyticsUtils;

public class MainFragment extends Fragment {

	private static final int ELEMENTS_PER_PAGE=10;

	private AdapterView<RecentCombinationsAdapter> recentCombinationsListView;

	/**
	 * This is the server's total from the last successful reply. It stays 0 until the first reply,
	 * so no further page is requested before then.
	 */
	private int total_combinations=0;

	/**
	 * The offset of the last page asked for, so a row bound again before the reply does not ask
	 * for the same page twice. An HTTP error clears it, so the page can be asked for again.
	 */
	private int requested_from=-1;

	private SwipeRefreshLayout swipeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.trackScreen(getActivity(), "Home");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v=inflater.inflate(R.layout.fragment_main, container, false);

		// The cast is unchecked; the layout view must be an AdapterView that accepts this adapter
		// type.
		recentCombinationsListView=(AdapterView<MainFragment.RecentCombinationsAdapter>) v.findViewById(R.id.main_recents_combinations_listview);

		recentCombinationsListView.setAdapter(new RecentCombinationsAdapter(getActivity()));

		swipeLayout=(SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

		// One listener serves both the first load and later refreshes, so the swipe spinner
		// reflects both.
		final SwipeRefreshLayoutProgressListener swipeRefreshLayoutProgressListener=new SwipeRefreshLayoutProgressListener(swipeLayout);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(true, swipeRefreshLayoutProgressListener);
			}
		});
		swipeLayout.setColorSchemeResources(R.color.main_color, R.color.complementary_color_1, R.color.complementary_color_2, R.color.complementary_color_3);

		// The adapter was just set and is empty, so this first load asks for offset 0.
		loadData(false, swipeRefreshLayoutProgressListener);

		return v;
	}

	private void loadData(final boolean reload, JsonResponseHandler.ProgressHandler progressHandler){
		// A reload always starts at 0; otherwise the offset is the number of rows already held, so
		// with 10 rows the next request starts at 10.
		int starting_from=0;
		if(!reload){
			starting_from=recentCombinationsListView.getAdapter().getCount();
		}
		// The offset is recorded before the request is sent, so rows bound while it is pending do
		// not trigger a second request for the same page.
		requested_from=starting_from;

		DataLoader.getInstance(getActivity()).loadRecentCombinations(ELEMENTS_PER_PAGE,starting_from,new RalrovioResponseHandler<RecentCombinations>(getActivity(),RecentCombinations.class, progressHandler) {
			@Override
			public void onSuccess(RecentCombinations response) {
				// The reply can arrive after the fragment has been detached, when no context is
				// left to build an adapter.
				if(getActivity()!=null){ 
					total_combinations=response.getTotal_count();
					// The old adapter is replaced only when the reply arrives, so the current rows
					// stay visible during a refresh.
					if(reload){
						recentCombinationsListView.setAdapter(new RecentCombinationsAdapter(getActivity()));
					}
					for(Combination c: response.getCombinations()){
						recentCombinationsListView.getAdapter().add(c);
					}
				}
			}

			@Override
			public void onHttpError(VolleyError error) {
				super.onHttpError(error);
				// Clearing the offset lets the next bind of the trigger row ask for the same page
				// again.
				requested_from=-1;
			}
		});
	}

	private class RecentCombinationsAdapter extends ArrayAdapter<Combination>{

		private class ViewHolder{
			public TextView time;
			public TextView insertDate;
			public TextView username;
			public TextView title;
			public TextView details;
			public Button detailsButton;
			public ImageButton userPhoto;
		}

		public RecentCombinationsAdapter(Context context) {
			// The framework layout passed here is never inflated, because getView always inflates
			// its own row layout.
			super(context, android.R.layout.simple_list_item_1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// check if we have a "recyclable" view first
			if (convertView == null) {
				// create the holder object to hold children
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_row_recent_combinations, parent, false);
				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.id.recent_combinations_row_combination_time_textview);
				holder.insertDate = (TextView) convertView.findViewById(R.id.recent_combinations_row_insert_date_textview);
				holder.username = (TextView) convertView.findViewById(R.id.recent_combinations_row_username_textview);
				holder.title = (TextView) convertView.findViewById(R.id.recent_combinations_row_combination_title_textview);
				holder.details = (TextView) convertView.findViewById(R.id.recent_combinations_row_combination_detail_textview);
				holder.detailsButton = (Button) convertView.findViewById(R.id.recent_combinations_row_combination_detail_button);
				holder.userPhoto = (ImageButton) convertView.findViewById(R.id.recent_combinations_row_user_imageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Combination combination=getItem(position);

			holder.title.setText(Html.fromHtml(UIUtils.createCombinationTitleString(combination)));

			// The body is built as HTML; newlines in the notes become <br/> because Html.fromHtml
			// would otherwise collapse them.
			String s=getString(R.string.PROCESSING_INSTRUCTIONS)+":<br/>"+UIUtils.createCombinationBodyHtmlString(getActivity(), combination);

			if(!TextUtils.isEmpty(combination.getNotes())){
				s+="<br/><br/>"+getString(R.string.NOTES)+":<br/>"+combination.getNotes().trim().replace("\n", "<br/>");
			}

			holder.details.setText(Html.fromHtml(s));

			holder.time.setText(UIUtils.formatTime(combination));

			// The placeholder is set before the asynchronous load, so a recycled row does not show
			// the previous user's photo while the new one loads.
			holder.userPhoto.setImageResource(R.drawable.ic_user);
			if(combination.getUser()!=null && combination.getUser().getThumb_filename()!=null){
				ImageLoader.getInstance().displayImage(DataLoader.getProfileThumbUrl(combination.getUser().getThumb_filename()),holder.userPhoto);
			}

			// Empty text is set explicitly because a recycled row would otherwise keep the
			// previous row's username, and the same holds for the date below.
			if(combination.getUser()!=null && combination.getUser().getUsername()!=null){
				holder.username.setText(combination.getUser().getUsername());
			}else{
				holder.username.setText("");
			}

			if(combination.getCreation_data()!=null){
				holder.insertDate.setText(DateFormat.getDateFormat(getActivity()).format(combination.getCreation_data()));
			}else{
				holder.insertDate.setText("");
			}

			// Listeners are set again on each bind so that they capture this row's combination
			// rather than the one a recycled view last showed.
			holder.detailsButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "home_combination_detail", null);
					if(combination!=null){
						Intent i=new Intent(getActivity(),CombinationDetailActivity.class);
						i.putExtra("it.ralrovio.android.COMBINATION_ID", combination.getCombination_id());
						i.putExtra("it.ralrovio.android.COMBINATION", combination);
						// Both the id and the whole combination are sent, and the screen is
						// started for a result under REQUEST_CODE_VIEW_COMBINATION_DETAIL.
						startActivityForResult(i, Constants.REQUEST_CODE_VIEW_COMBINATION_DETAIL);
					}
				}
			});

			holder.userPhoto.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(combination.getUser()!=null && combination.getUser().getUser_id()!=null){
						AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "home_profile_detail", null);
						Intent i=new Intent(getActivity(),ProfileDetailActivity.class);
						i.putExtra("it.ralrovio.android.USER_ID", combination.getUser().getUser_id());
						startActivity(i);
					}
				}
			});

			// load the next page when the list nears its end, once for each offset
			if(position==this.getCount()-4 && total_combinations>this.getCount() && requested_from!=this.getCount()){
				loadData(false,new DialogProgressListener(getActivity(), null));
			}

			return convertView;
		}
	}	
}
