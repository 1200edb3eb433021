/*
 * Shows one development combination and lets the user act on it. The host activity's intent
 * supplies an id and, optionally, a serialized combination; a combination given that way is drawn
 * at once in onCreateView, and onViewStateRestored then fetches the combination and its comments
 * from the server through DataLoader and draws them again. loadCombinationData is the one
 * renderer: it fills the views, derives the dilution instructions used by the calculator click,
 * sets the zone selection and rebuilds the options menu. Negative menu ids drive share, review,
 * edit, delete and timer actions. Favorite, edit and delete report back to the calling activity
 * through setResult with an ACTION extra and, where relevant, the combination or its id.
 */
package it.ralrovio.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import info.hoang8f.android.segmented.SegmentedGroup;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.AgitationParameters;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.CombinationComment;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.CombinationDetail;
import it.ralrovio.android.comunication.response.GenericJSONResponse;
import it.ralrovio.android.database.DatabaseHelper;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.ui.activities.CombinationCommentsListActivity;
import it.ralrovio.android.ui.activities.CombinationEditActivity;
import it.ralrovio.android.ui.activities.DilutionCalculatorActivity;
import it.ralrovio.android.ui.activities.ProfileDetailActivity;
import it.ralrovio.android.ui.activities.TimerLauncherActivity;
import it.ralrovio.android.utils.AnalyticsUtils;
import it.ralrovio.android.utils.GenericUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

/**
 * Fragment that loads and shows a combination
 */
public class CombinationDetailFragment extends Fragment {

	/**
	 * Bound once in onCreateView and filled by loadCombinationData; favoritesTextView is also
	 * adjusted in place by the favorite toggle.
	 */
	private TextView ratingTextView = null, viewsTextView = null, favoritesTextView = null,
			filmTextView = null, exposureIndexTextView = null, filmSizeTextView = null, developerTextView = null,
			dilutionTextView = null, temperatureTextView = null, agitationTextView = null,
			agitationInitiallyTextView = null, agitationTimesTextView = null,
			agitationInTextView = null, agitationEveryTextView = null, timeTextView = null, userTextView = null,
			tvNotes = null;
	/**
	 * userClickableView becomes clickable only when the combination carries a user id;
	 * dilutionCalculatorClickableView opens the calculator only while dilutionInstruction is
	 * non-null.
	 */
	private View userClickableView = null, dilutionCalculatorClickableView;
	private Button btComments = null;
	private ImageView userImageView = null;
	private ViewGroup mainLayout = null, agitationCustomLayout = null;
	private SegmentedGroup zonesSegmentedGroup;
	private ImageButton favoriteImageButton = null;
	/**
	 * Output of GenericUtils.createDilutionInstructions for the current dilution string. It stays
	 * null until loadCombinationData runs, and it is null when the dilution cannot be parsed,
	 * which also hides the calculator layout.
	 */
	private ArrayList<Integer> dilutionInstruction;
	/**
	 * Null when the intent has no id extra. loadData skips every server request while it is null
	 * or -1. The favorite toggle and delete send this id, not the id stored inside combination.
	 */
	private Integer combination_id = null;
	/**
	 * Replaced from three sources: the intent extra, a server result that contains a combination,
	 * and the edit activity's result. The menu is built only while it is non-null.
	 */
	private Combination combination = null;
	/**
	 * Set only from a server result and kept null instead of empty. Used to pre-fill the review
	 * dialog with the logged-in user's earlier comment and rating.
	 */
	private List<CombinationComment> comments = null;
	/**
	 * Local favorites store, updated alongside the server when the favorite star is toggled.
	 */
	private DatabaseHelper databaseHelper;
	
	/**
	 * Paging window passed to loadCombination on every request; nothing in this class changes
	 * these values.
	 */
	private int commentsStartIndex = 0;
	private int commentsCountPerPage = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any view exists because the favorite toggle callback uses it.
		databaseHelper = new DatabaseHelper(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so each return to this screen is tracked again.
		AnalyticsUtils.trackScreen(getActivity(), "Combination detail");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View resultView = inflater.inflate(R.layout.fragment_combination_detail, container, false);

		// Without this call onCreateOptionsMenu is never invoked and the action items never
		// appear.
		setHasOptionsMenu(true);

		// see if intent has combination_id extra
		if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("it.ralrovio.android.COMBINATION_ID")) {
			// When the extra is present but cannot be read as an int, the -1 default is stored;
			// loadData treats -1 the same as a missing id.
			combination_id = getActivity().getIntent().getExtras().getInt("it.ralrovio.android.COMBINATION_ID", -1);
		}

		// see if intent has combination extra
		if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("it.ralrovio.android.COMBINATION")) {
			// A combination passed this way lets the screen render before the network reply;
			// loadData still refreshes it afterwards.
			combination = (Combination) getActivity().getIntent().getExtras().getSerializable(
					"it.ralrovio.android.COMBINATION");
		}

		mainLayout = (ViewGroup) resultView.findViewById(R.id.combination_detail_main_layout);
		// The layout stays hidden until some combination has been rendered, either here or in the
		// loadData callback.
		mainLayout.setVisibility(View.INVISIBLE);

		ratingTextView = (TextView) resultView.findViewById(R.id.rating_textview);
		viewsTextView = (TextView) resultView.findViewById(R.id.views_textview);
		favoritesTextView = (TextView) resultView.findViewById(R.id.favorites_textview);
		filmTextView = (TextView) resultView.findViewById(R.id.combination_detail_film_textview);
		filmSizeTextView = (TextView) resultView.findViewById(R.id.combination_detail_film_size_textview);
		exposureIndexTextView = (TextView) resultView.findViewById(R.id.combination_detail_exposure_index_textview);
		developerTextView = (TextView) resultView.findViewById(R.id.combination_detail_developer_textview);
		dilutionTextView = (TextView) resultView.findViewById(R.id.combination_detail_dilution_textview);
		temperatureTextView = (TextView) resultView.findViewById(R.id.combination_detail_temperature_textview);
		agitationTextView = (TextView) resultView.findViewById(R.id.combination_detail_agitation_textview);
		agitationCustomLayout = (ViewGroup) resultView.findViewById(R.id.combination_detail_agitation_custom_layout);
		// Shown again only by loadCombinationData when the agitation type is "U" and parameters
		// exist.
		agitationCustomLayout.setVisibility(View.GONE);
		agitationInitiallyTextView = (TextView) resultView
				.findViewById(R.id.combination_detail_agitation_initially_textview);
		agitationTimesTextView = (TextView) resultView.findViewById(R.id.combination_detail_agitation_then_textview);
		agitationInTextView = (TextView) resultView.findViewById(R.id.combination_detail_agitation_in_textview);
		agitationEveryTextView = (TextView) resultView.findViewById(R.id.combination_detail_agitation_every_textview);
		tvNotes = (TextView) resultView.findViewById(R.id.tvNotesToDisplay);
		timeTextView = (TextView) resultView.findViewById(R.id.time_text_view);
		userImageView = (ImageView) resultView.findViewById(R.id.user_imageview);

		dilutionCalculatorClickableView = resultView.findViewById(R.id.dilution_calculation_clickable_layout);
		dilutionCalculatorClickableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
						"combination_detail_dilution_calculator", null);
				// launch dilution calculator activity
				if (dilutionInstruction != null) {
					Intent intent = new Intent(getActivity(), DilutionCalculatorActivity.class);
					intent.putExtra("it.ralrovio.android.INTENT_DEVELOPER_NAME_KEY", (combination.getDeveloper() != null
							&& combination.getDeveloper().getName() != null && combination.getDeveloper().getName()
							.length() > 0) ? combination.getDeveloper().getName() : getString(R.string.developer));
					intent.putExtra("it.ralrovio.android.INTENT_DEVELOPER_INSTRUCTION_KEY", dilutionInstruction);
					startActivity(intent);
				}
			}
		});

		favoriteImageButton = (ImageButton) resultView.findViewById(R.id.favorite_imagebutton);
		favoriteImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
						"combination_detail_setunset_favorite", null);
				final SessionVariables sv = SessionVariables.singleton(getActivity());
				// Favorites need a session: the user id and cookie are sent, and logged-out users
				// only get a message.
				if (sv.isUserLogged()) {
					// set unset favorite
					DataLoader.getInstance(getActivity()).setUnsetFavorite(sv.getUserId(), sv.getCookie(),
							combination_id,
							new RalrovioResponseHandler<GenericJSONResponse>(getActivity(), GenericJSONResponse.class,
									DialogProgressListener.newInstance(getActivity())) {
								@Override
								public void onSuccess(GenericJSONResponse result) {
									// Notify activity
									if (getActivity() != null) {
										// The UI is changed on the main thread, and only while the
										// fragment is still attached to an activity.
										getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// result intent for the calling activity
												Intent intent = new Intent();
												// update combination favorite
												// property
												if (combination.getFavorite() != null
														&& combination.getFavorite() != 0) {
													favoriteImageButton.setImageResource(R.drawable.ic_star_off);
													combination.setFavorite(0);
													databaseHelper.removeFavorite(combination.getCombination_id());
													// The count is adjusted only when the view already
													// shows a number, which it parses back. For example,
													// "12" becomes "11" here or "13" in the add branch.
													if (!TextUtils.isEmpty(favoritesTextView.getText())) {
														favoritesTextView.setText(String.valueOf(Integer
																.valueOf(favoritesTextView.getText().toString()) - 1));
													}
													// build intent
													intent.putExtra("it.ralrovio.android.ACTION", Constants.ACTION_REMOVED_FROM_FAVORITE);
													PrettyToast.showSuccess(getActivity(),
															getString(R.string.Removed_from_favorites));
												} else {
													favoriteImageButton.setImageResource(R.drawable.ic_star_on);
													combination.setFavorite(1);
													databaseHelper.addFavorite(combination);
													if (!TextUtils.isEmpty(favoritesTextView.getText())) {
														favoritesTextView.setText(String.valueOf(Integer
																.valueOf(favoritesTextView.getText().toString()) + 1));
													}
													// build intent
													intent.putExtra("it.ralrovio.android.ACTION", Constants.ACTION_ADDED_TO_FAVORITE);
													PrettyToast.showSuccess(getActivity(),
															getString(R.string.Setted_as_favorite));
												}
												// The caller receives the updated combination
												// together with the ADDED or REMOVED action, so it
												// can refresh its own list.
												intent.putExtra("it.ralrovio.android.COMBINATION", combination);
												getActivity().setResult(Activity.RESULT_OK, intent);
											}
										});
									}
								}
							});
				} else {
					UIUtils.showDefaultMessage(getActivity(),
							getString(R.string.not_logged_in_add_favorite_message));
				}
			}
		});

		userTextView = (TextView) resultView.findViewById(R.id.user_profile_textview);
		userClickableView = resultView.findViewById(R.id.user_layout_clickable);
		userClickableView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
						"combination_detail_user_detail", null);
				// Opening the profile needs the network; without it, an error toast is shown
				// instead.
				if (DataLoader.isNetworkAvailable(getActivity())) {
					if (combination != null && combination.getUser() != null) {
						// Launch ProfileDetailActivity and show user
						Intent intent = new Intent(getActivity(), ProfileDetailActivity.class);
						intent.putExtra("it.ralrovio.android.USER_ID", combination.getUser().getUser_id());
						startActivity(intent);
					}
				} else {
					PrettyToast.showError(getActivity(), getString(R.string.network_not_available));
				}
			}
		});

		btComments = (Button) resultView.findViewById(R.id.comments_button);
		// Shows a placeholder count of zero until the server reply supplies the real count.
		btComments.setText(getString(R.string.Comments) + " (0)");
		btComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
						"combination_detail_comments", null);
				if (DataLoader.isNetworkAvailable(getActivity())) {
					if (combination != null) {
						// Launch CombinationCommentsListActivity and show comments
						Intent intent = new Intent(getActivity(), CombinationCommentsListActivity.class);
						// Passes the id stored in the combination, not combination_id.
						intent.putExtra("it.ralrovio.android.COMBINATION_ID", combination.getCombination_id());
						startActivity(intent);
					}
				} else {
					PrettyToast.showError(getActivity(), getString(R.string.network_not_available));
				}
			}
		});
		
		zonesSegmentedGroup = (SegmentedGroup) resultView.findViewById(R.id.combination_detail_zones_segmented);

		// Only the intent-supplied combination can exist at this point, so this renders it
		// immediately.
		if (combination != null) {
			// Show combination details data
			loadCombinationData(resultView);
			if (mainLayout.getVisibility() != View.VISIBLE) {
				// show main layout
				mainLayout.setVisibility(View.VISIBLE);
			}
		}

		return resultView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Fires after each view creation, so every new view triggers a server fetch through
		// loadData.
		super.onViewStateRestored(savedInstanceState);

		// Load From server
		loadData();
	}

	private void loadData() {
		// Load From server
		if (combination_id != null && combination_id != -1) {
			SessionVariables sv = SessionVariables.singleton(getActivity());
			DialogProgressListener progressListener = null;
			// A progress dialog appears only when nothing is on screen yet. A refresh of a
			// combination that is already shown runs silently.
			if (combination == null) {
				// show progress dialog only if combination is null
				progressListener = DialogProgressListener.newInstance(getActivity());
			}
			DataLoader.getInstance(getActivity()).loadCombination(sv.getUserId(), sv.getCookie(), combination_id,
					commentsStartIndex, commentsCountPerPage,
					new RalrovioResponseHandler<CombinationDetail>(getActivity(), CombinationDetail.class,
							progressListener) {

						@Override
						public void onSuccess(CombinationDetail result) {
							// The reply can arrive after the fragment has detached; in that case
							// it is dropped.
							if (getActivity() != null) {
								if (result.getComments_count() != null) {
									btComments.setText(getString(R.string.Comments) + " (" + result.getComments_count()
											+ ")");
									// The comments button is enabled only for a positive count; a
									// missing count also disables it.
									btComments.setEnabled(result.getComments_count() > 0);
								} else {
									btComments.setEnabled(false);
								}
								if (result.getComments() != null && result.getComments().size() > 0) {
									comments = result.getComments();
								} else {
									comments = null;
								}
								// A reply without a combination keeps the current one, so a shown
								// combination is never blanked out.
								if (result.getCombination() != null) {
									combination = result.getCombination();
									// show combination data
									loadCombinationData(getView());
									if (mainLayout.getVisibility() != View.VISIBLE) {
										// show main layout
										mainLayout.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					});
			// increment views counter
			DataLoader.getInstance(getActivity()).incrementCombinationViewsCounter(sv.getUserId(), sv.getCookie(),
					combination_id, RalrovioResponseHandler.createEmptySilentHandler(getActivity()));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The ids -1 to -5 are matched in onOptionsItemSelected. The menu is rebuilt by
	 * supportInvalidateOptionsMenu at the end of loadCombinationData, so the items appear once a
	 * combination is rendered.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// build the menus only if combination is present
		if (combination != null) {
			MenuItem item = menu.add(0, -2, 0, "Dev it!");
			item.setIcon(R.drawable.ic_ab_timer);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			item = menu.add(0, -1, 0, R.string.write_a_review);
			item.setIcon(R.drawable.ic_ab_comment);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			// Share is offered only when the combination has a share link.
			if (combination.getShare_link() != null) {
				item = menu.add(0, -5, 0, R.string.Share);
				item.setIcon(R.drawable.ic_ab_share);
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}

			SessionVariables sv = SessionVariables.singleton(getActivity());
			if (sv.isUserLogged()) {
				// Edit and delete are shown only to the logged-in creator, matched by user id.
				if (combination.getCreator_user_id() != null
						&& combination.getCreator_user_id().equals(sv.getUserId())) {
					// show edit and delete
					item = menu.add(0, -3, 0, R.string.edit);
					item.setIcon(R.drawable.ic_edit);
					MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
							| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
					item = menu.add(-1, -4, 0, R.string.delete);
					item.setIcon(R.drawable.ic_delete);
					MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
							| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case -5:
				// share link
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "combination_detail_share", null);
				// Sends the share link as plain text through the system chooser.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, combination.getShare_link());
				startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.Share)));
				return true;
			case -1: {
				// check network status
				if (DataLoader.isNetworkAvailable(getActivity())) {
					// check if user is logged in
					if (SessionVariables.singleton(getActivity()).isUserLogged()) {
						AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
								"combination_detail_write_comment", null);
						// add comment and rating
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.insert, null);
						final AlertDialog dialog = builder.create();
						// Passes the inflated review layout with zero spacing on every side.
						dialog.setView(inflater.inflate(R.layout.dialog_combination_comment, null), 0, 0, 0, 0);
						// The dialog is shown before findViewById and getButton because its
						// content views and buttons exist only after show.
						dialog.show();

						final TextView tvComment = (TextView) dialog.findViewById(R.id.tvReview);
						final RatingBar rbRating = (RatingBar) dialog.findViewById(R.id.ratingBar);
						// Set to old rating if already reviewed
						if (comments != null && !comments.isEmpty()) {
							for (CombinationComment comment : comments) {
								if (Objects.equals(comment.getUser_id(), SessionVariables.singleton(getActivity()).getUserId())) {
									// set comment to old comment
									if (comment.getComment() != null) {
										tvComment.setText(comment.getComment());
									}
									if (comment.getRate() != null) {
										rbRating.setRating(comment.getRate());
									}
									break;
								}
							}
						}
						// Replacing the button's own click listener keeps the dialog open when
						// validation fails; the default handling would dismiss it on any click.
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// check values
										// A rating of 0 means none was chosen, and a rating is
										// required. The comment text may be empty.
										if (rbRating.getRating() != 0) {
											SessionVariables sv = SessionVariables.singleton(getActivity());
											DataLoader.getInstance(getActivity())
													.insertCombinationRateReview(
															sv.getUserId(),
															sv.getCookie(),
															combination.getCombination_id(),
															tvComment.getText().toString(),
															rbRating.getRating(),
															new RalrovioResponseHandler<GenericJSONResponse>(
																	getActivity(),
																	GenericJSONResponse.class, DialogProgressListener
																			.newInstance(getActivity())) {
																@Override
																public void onSuccess(GenericJSONResponse result) {
																	if (getActivity() != null) {
																		// The dialog closes only after the server accepts
																		// the review, and loadData then refreshes the rating
																		// and comment count.
																		dialog.dismiss();
																		PrettyToast.showSuccess(getActivity(),
																				getString(R.string.Inserted));
																		// reload data
																		loadData();
																	}
																}
															});
										} else {
											PrettyToast.showError(getActivity(),
													getString(R.string.You_must_select_a_rating));
										}
									}
								});
					} else {
						// Alert dialog user not logged in
						UIUtils.showDefaultMessage(getActivity(),
								getString(R.string.not_logged_in_ratereview_message));
					}
				} else {
					PrettyToast.showError(getActivity(), getString(R.string.network_not_available));
				}
				return true;
			}
			case -4: {
				// Both guards are needed because the menu can be selected while the fragment is
				// detaching.
				if (combination != null && getActivity() != null) {
					AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
							"combination_detail_delete", null);
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.delete, null);
					builder.setMessage(R.string.Delete_combination_message);
					final AlertDialog dialog = builder.create();
					// Shown before getButton, which returns the button only after show; the
					// override keeps the dialog open until the delete succeeds.
					dialog.show();
					// set positive button listener
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SessionVariables sv = SessionVariables.singleton(getActivity());
							DataLoader.getInstance(getActivity()).deleteCombination(
									sv.getUserId(),
									sv.getCookie(),
									combination_id,
									new RalrovioResponseHandler<GenericJSONResponse>(getActivity(),
											GenericJSONResponse.class, DialogProgressListener
													.newInstance(getActivity())) {
										@Override
										public void onSuccess(GenericJSONResponse result) {
											if (getActivity() != null) {
												// set deleted in intent
												Intent intent = new Intent();
												// The caller receives ACTION_DELETED and the id so
												// it can drop the item, and finish then closes this
												// screen.
												intent.putExtra("it.ralrovio.android.ACTION", Constants.ACTION_DELETED);
												intent.putExtra("it.ralrovio.android.COMBINATION_ID", combination_id);
												getActivity().setResult(Activity.RESULT_OK, intent);
												dialog.dismiss();
												PrettyToast
														.showSuccess(getActivity(), getString(R.string.Deleted));
												// close activity
												getActivity().finish();
											}
										}
									});

						}
					});
				}
				return true;
			}
			case -3: {
				if (combination != null && getActivity() != null) {
					AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "combination_detail_edit",
							null);
					Intent intent = new Intent(getActivity(), CombinationEditActivity.class);
					intent.putExtra("it.ralrovio.android.COMBINATION", combination);
					// The edited combination comes back through onActivityResult under
					// REQUEST_CODE_EDIT_COMBINATION.
					startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_COMBINATION);
				}
				return true;
			}
			case -2: {
				if (combination != null && getActivity() != null) {
					AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
							"combination_detail_launch_timer", null);
					// launch timer
					Intent intent = new Intent(getActivity(), TimerLauncherActivity.class);
					intent.putExtra("it.ralrovio.android.COMBINATION", combination);
					startActivity(intent);
					// The detail screen closes once the timer is launched.
					getActivity().finish();
				}
				return true;
			}
		}
		// Ids not matched above, such as home or up, go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An edit result carries the updated combination. It is rendered again and forwarded to
		// the caller as ACTION_MODIFIED.
		if (requestCode == Constants.REQUEST_CODE_EDIT_COMBINATION && resultCode == Activity.RESULT_OK) {
			// combination edited
			combination = (Combination) data.getSerializableExtra("it.ralrovio.android.COMBINATION");
			// show combination data
			loadCombinationData(getView());
			// Set result for the calling activity
			Intent intent = new Intent();
			intent.putExtra("it.ralrovio.android.ACTION", Constants.ACTION_MODIFIED);
			intent.putExtra("it.ralrovio.android.COMBINATION", combination);
			getActivity().setResult(Activity.RESULT_OK, intent);
		} else if (requestCode == Constants.REQUEST_CODE_VIEW_COMBINATION_COMMENT_DETAIL && resultCode == Activity.RESULT_OK) {
			// Returning from a comment detail with RESULT_OK refetches the combination and
			// comments.
			loadData();
		}
	}

	/**
	 * Requires combination to be non-null and v to be the fragment's root view, because the
	 * dilution layout is looked up in v. Runs once for each render source: intent, server reply
	 * and edit result.
	 */
	private void loadCombinationData(View v) {

		userTextView.setText(Html.fromHtml(UIUtils.createUserDetailString(getActivity(), combination)));

		// see if user id was present
		if (combination.getUser() != null && combination.getUser().getUser_id() != null) {
			userClickableView.setClickable(true);
			// load userimage
			if (combination.getUser().getThumb_filename() != null) {
				ImageLoader.getInstance().displayImage(
						DataLoader.getProfileThumbUrl(combination.getUser().getThumb_filename()),
						userImageView);
			}
		} else {
			userClickableView.setClickable(false);
			userImageView.setImageResource(R.drawable.ic_factory);
			userTextView.setCompoundDrawables(null, null, null, null);
		}

		if (combination.getFilm() != null) {
			filmTextView.setText(combination.getFilm().getName());
		}

		if (combination.getFilm_size() != null) {
			// The stored film size is mapped to an index into the localized formats array by
			// UIUtils.
			filmSizeTextView.setText(getResources().getStringArray(R.array.films_formats)[UIUtils
					.getFilmSizePositionFromString(combination.getFilm_size())]);
		}

		exposureIndexTextView.setText(String.valueOf(combination.getSensibility()));

		if (combination.getDeveloper() != null) {
			developerTextView.setText(combination.getDeveloper().getName());
		}

		if (combination.getDilution() != null) {
			dilutionTextView.setText(combination.getDilution());
		}

		temperatureTextView.setText(String.valueOf(combination.getTemperature()));

		if (combination.getAgitation_type() != null) {
			// The agitation type code is mapped through UIUtils to its localized label.
			String agitationType = getResources().getStringArray(
					R.array.agitations_types)[UIUtils.getAgitationPositionFromString(combination.getAgitation_type())];
			agitationTextView.setText(agitationType);
			// Only type "U" with parameters shows the custom block. Each parameter in seconds is
			// mapped through UIUtils to an index in its own string array.
			if (combination.getAgitation_type().equals("U")
					&& combination.getAgitation_parameters() != null) {
				// show agitation parameters layout
				agitationCustomLayout.setVisibility(View.VISIBLE);
				AgitationParameters ap = combination.getAgitation_parameters();
				if (ap.getInitial() != null) {
					agitationInitiallyTextView.setText(getResources().getStringArray(R.array.agitation_initials)[UIUtils
							.getInitialAgitationPositionFromSeconds(ap.getInitial())]);
				}
				if (ap.getNumber() != null) {
					agitationTimesTextView.setText(String.valueOf(ap.getNumber()));
				}
				if (ap.getDuration() != null) {
					agitationInTextView.setText(getResources().getStringArray(R.array.agitation_duration)[UIUtils
							.getAgitationDurationPositionFromSeconds(ap.getDuration())]);
				}
				if (ap.getRepeat() != null) {
					agitationEveryTextView.setText(getResources().getStringArray(R.array.agitation_repeat)[UIUtils
							.getAgitationRepeatEverPositionFromSeconds(ap.getRepeat())]);
				}
			} else {
				// hide agitation parameteres layout
				agitationCustomLayout.setVisibility(View.GONE);
			}
		}

		if (combination.getRate() != null) {
			ratingTextView.setText(UIUtils.getRatingNumberFormat().format(combination.getRate()));
		} else {
			// Shown when the combination has no rating yet.
			ratingTextView.setText("N.D.");
		}
		if (combination.getViews_count() != null) {
			viewsTextView.setText(String.valueOf(combination.getViews_count()));
		}
		if (combination.getFavorites_count() != null) {
			favoritesTextView.setText(String.valueOf(combination.getFavorites_count()));
		}

		// Splits the total seconds into minutes and seconds. For example, 390 gives 6 and 30 and
		// prints 6' 30"; 360 gives 6 and 0 and prints only 6'.
		int minutes = combination.getTime() / 60;
		int seconds = combination.getTime() - minutes * 60;
		String time = minutes + "'" + ((seconds > 0) ? (" " + seconds + "\"") : "");
		timeTextView.setText(time);
		if (combination.getNotes() != null) {
			tvNotes.setText(combination.getNotes());
		}

		// see favorite property to display correct favorite icon
		if (combination.getFavorite() != null && combination.getFavorite() != 0) {
			favoriteImageButton.setImageResource(R.drawable.ic_star_on);
		} else {
			favoriteImageButton.setImageResource(R.drawable.ic_star_off);
		}

		dilutionInstruction = GenericUtils.createDilutionInstructions(combination.getDilution());
		// if dilution is not in the correct format then hide dilution layout
		if (dilutionInstruction == null) {
			v.findViewById(R.id.dilution_calculation_layout).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.dilution_calculation_layout).setVisibility(View.VISIBLE);
		}
		
		// if the combination has a zone indication
		if (!TextUtils.isEmpty(combination.getZone_system_indication())) {
			// UIUtils turns the zone text into the index of the matching radio child. A missing
			// zone clears any selection left from an earlier render.
			int index = UIUtils.getZoneIndex(combination.getZone_system_indication());
			((RadioButton) zonesSegmentedGroup.getChildAt(index)).setChecked(true);
		} else {
			zonesSegmentedGroup.clearCheck();
		}

		// redraw the view and rebuild the options menu
		v.invalidate();
		((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
	}
}
