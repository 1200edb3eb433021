/*
 * Displays one combination comment, passed as the Serializable "COMMENT" extra of the host
 * activity, with its rating, text, author name and author thumbnail. Two buttons open the
 * commented combination and the author's profile. When the logged-in user wrote the comment, edit
 * and delete items appear in the options menu. Edit opens a dialog that sends a new review and
 * rating and then redraws the screen. Delete sends a removal request and closes the activity. Both
 * set the host activity's result to RESULT_OK with an ACTION code and the combination id, so the
 * screen that started it can react.
 */
package it.ralrovio.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.CombinationComment;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.GenericJSONResponse;
import it.ralrovio.android.ui.activities.CombinationDetailActivity;
import it.ralrovio.android.ui.activities.ProfileDetailActivity;
import it.ralrovio.android.utils.AnalyticsUtils;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class CombinationCommentDetailFragment extends Fragment {
	
	/**
	 * Set only from the intent extra in onCreateView; edits change this object in place so
	 * loadData can redraw from it.
	 */
	private CombinationComment comment = null;
	
	private TextView commentTextView = null;
	/**
	 * Shows the numeric rate; hidden while the comment has none.
	 */
	private TextView ratingTextView = null;
	
	private ImageView userImageView = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackScreen(getActivity(), "Combination comment details");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_combination_comment_detail, container, false);
		
		if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("it.ralrovio.android.COMMENT")) {
        	this.comment = (CombinationComment) getActivity().getIntent().getExtras().getSerializable("it.ralrovio.android.COMMENT");
        }
		
		// Without this call, onCreateOptionsMenu below would not be called for this fragment, so
		// the edit and delete items would never appear.
		setHasOptionsMenu(true);
		
		commentTextView = (TextView) rootView.findViewById(R.id.comment_textview);
		ratingTextView = (TextView) rootView.findViewById(R.id.rating_textview);
		
		userImageView = (ImageView) rootView.findViewById(R.id.combination_comment_user_imageview);
		
		Button view_combination_button = (Button) rootView.findViewById(R.id.view_detail_button);
		view_combination_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "comment_combination_detail", null);
				
				Intent intent = new Intent(getActivity(), CombinationDetailActivity.class);
	            // The combination is opened by id alone, so that screen has only the id to go on.
	            intent.putExtra("it.ralrovio.android.COMBINATION_ID", comment.getCombination_id());
	            startActivity(intent);
				
			}
			
		});
		
		Button user_profile_button = (Button) rootView.findViewById(R.id.user_profile_button);
		user_profile_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "comment_user_detail", null);
				
				Intent intent = new Intent(getActivity(), ProfileDetailActivity.class);
	            intent.putExtra("it.ralrovio.android.USER_ID", comment.getUser_id());
	            startActivity(intent);
				
			}
			
		});
		
		if(comment != null) {
			// The profile button text is the author's username.
			user_profile_button.setText(comment.getUsername());
		}
        
		loadData();
		
		return rootView;
	}
	
	/**
	 * Redraws the views from comment. It runs once when the view is created and again after a
	 * successful edit, so it must set every field even when a value has become empty.
	 */
	private void loadData() {
		
		if(comment.getRate() != null) {
			ratingTextView.setText(String.valueOf(comment.getRate()));
			ratingTextView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the space of the rating view in the layout.
			ratingTextView.setVisibility(View.INVISIBLE);
		}
		
		// Both null and "" fall back to the Empty_comment placeholder string.
		if(comment.getComment() != null && !comment.getComment().equals("")) {
			commentTextView.setText(comment.getComment());
		} else {
			commentTextView.setText(R.string.Empty_comment);
		}   	
		
		// The default user icon is set first, so it stays in place when there is no thumbnail file
		// name, or until ImageLoader finishes loading the remote thumbnail.
		userImageView.setImageResource(R.drawable.ic_user);
    	if(comment.getUser_thumb_filename() != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(DataLoader.getInstance(getActivity()).getProfileThumbUrl(comment.getUser_thumb_filename()), userImageView);
		}
        
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SessionVariables sessionvariables = SessionVariables.singleton(this.getActivity());
    	// Only the comment's author gets the menu items; Integer.equals compares the ids by value
    	// and is false when the session id is null.
    	if(sessionvariables.isUserLogged() && comment != null && comment.getUser_id() != null && comment.getUser_id().equals(sessionvariables.getUserId())) {
	        MenuItem menuItem;
	        // Menu ids -1 (edit) and -2 (delete) are the values onOptionsItemSelected switches on;
	        // the order arguments 0 and 1 place edit before delete.
	        menuItem = menu.add(-1, -1, 0, R.string.edit); 
	        menuItem.setIcon(R.drawable.ic_edit);
	        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	        menuItem = menu.add(-1, -2, 1, R.string.delete); 
	        menuItem.setIcon(R.drawable.ic_delete);
	        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	}
    }
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case -1: {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "comment_edit", null);
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Both buttons are created with null listeners, and the positive one is rewired
				// after show() so a click no longer dismisses the dialog. This lets an invalid
				// rating keep it open.
				builder.setNegativeButton(R.string.cancel,null);
				builder.setPositiveButton(R.string.insert, null);
				final AlertDialog dialog = builder.create();
				View customView = inflater.inflate(R.layout.dialog_combination_comment, null);
				// The custom view is attached with zero spacing on all sides.
				dialog.setView(customView, 0, 0, 0, 0);
				dialog.show();

				// These lookups run after show(), because the dialog's content view is only
				// inflated when the dialog is shown.
				final TextView reviewView = (TextView) dialog.findViewById(R.id.tvReview);
				final RatingBar ratingBarView = (RatingBar) dialog.findViewById(R.id.ratingBar);
				if(comment.getComment() != null) {
					reviewView.setText(comment.getComment());
				}
				if(comment.getRate() != null) {
					ratingBarView.setRating(comment.getRate());
				}
				
				// getButton returns a button only once the dialog has been shown, which is why
				// this listener is attached after show().
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A rating of 0 means no star was chosen; the request is not sent, an
						// error toast appears and the dialog stays open.
						if (ratingBarView.getRating() != 0) {
							
							SessionVariables sv = SessionVariables.singleton(getActivity());
							
							// The new review text and rating are sent for the comment's
							// combination, using the logged-in user's id and cookie.
							DataLoader.getInstance(getActivity()).insertCombinationRateReview(sv.getUserId(), sv.getCookie(), comment.getCombination_id(), reviewView.getText().toString(), ratingBarView.getRating(), new RalrovioResponseHandler<GenericJSONResponse>(CombinationCommentDetailFragment.this.getActivity(), GenericJSONResponse.class, DialogProgressListener.newInstance(CombinationCommentDetailFragment.this.getActivity())) {
								@Override
								public void onSuccess(GenericJSONResponse response) {
									// The response can arrive after the fragment has left its
									// activity; in that case nothing is updated and the dialog is
									// not dismissed from here.
									if(getActivity() != null) {
										// The local comment is updated to the values just sent, so
										// loadData shows them without reloading from the server.
										comment.setRate(ratingBarView.getRating());
										comment.setComment(reviewView.getText().toString());
										loadData();

										// 100: comment updated
										Intent returnIntent = new Intent();
										returnIntent.putExtra("it.ralrovio.android.ACTION", Constants.ACTION_MODIFIED);
										returnIntent.putExtra("it.ralrovio.android.COMBINATION_ID", comment.getCombination_id());
										getActivity().setResult(Activity.RESULT_OK,returnIntent);

										dialog.dismiss();
										PrettyToast.showSuccess(getActivity(), getString(R.string.Inserted));
									}
								}
							});
						} else {
							PrettyToast.showError(getActivity(), getString(R.string.You_must_select_a_rating));
						}
					}
				});
				return true;
			}
				
			case -2:
				// A null comment skips the dialog, but the click still counts as handled.
				if(comment != null) {
					AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "comment_delete", null);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setNegativeButton(R.string.cancel,null);
			        builder.setPositiveButton(R.string.delete, null);
			        
			        builder.setMessage(R.string.Delete_comment_message);
			        
			        // As in the edit case, the positive listener is set after show() so the dialog
			        // closes only when the request succeeds.
			        final AlertDialog dialog = builder.create();
					dialog.show();
					
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							SessionVariables sv = SessionVariables.singleton(getActivity());
							
							// The removal request passes the user id, cookie and the comment's
							// combination id.
							DataLoader.getInstance(getActivity()).deleteCombinationComment(sv.getUserId(), sv.getCookie(), comment.getCombination_id(), new RalrovioResponseHandler<GenericJSONResponse>(CombinationCommentDetailFragment.this.getActivity(), GenericJSONResponse.class, DialogProgressListener.newInstance(CombinationCommentDetailFragment.this.getActivity())) {
								@Override
								public void onSuccess(GenericJSONResponse response) {
									if(getActivity() != null) {
										
										// 200: comment deleted
										Intent returnIntent = new Intent();
										returnIntent.putExtra("it.ralrovio.android.ACTION", Constants.ACTION_DELETED);
										returnIntent.putExtra("it.ralrovio.android.COMBINATION_ID", comment.getCombination_id());
										getActivity().setResult(Activity.RESULT_OK,returnIntent);

										dialog.dismiss();
										PrettyToast.showSuccess(getActivity(), getString(R.string.Deleted));
										// After a deletion the host activity is closed, since
										// there is no comment left to show.
										getActivity().finish();
									}
								}
							});
						}
					});
				}
	            return true;
        }
		return super.onOptionsItemSelected(item);
    }

	
}
