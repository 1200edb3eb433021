/*
 * Shows a user's public profile: the user id comes from the host activity's intent, the profile is
 * fetched through DataLoader each time the fragment resumes, and the response fills the text
 * views, the photo and two count buttons. The main layout stays invisible until the first
 * successful response. The loaded User is kept in a field that the button handlers pass to the
 * list activities and that onResume uses to pick the analytics screen name. The options menu
 * offers an edit item only when the logged-in user's id equals the requested id, and it is rebuilt
 * after each load.
 */
package it.ralrovio.android.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.User;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.PublicUserData;
import it.ralrovio.android.ui.activities.CombinationCommentsListActivity;
import it.ralrovio.android.ui.activities.ProfileEditActivity;
import it.ralrovio.android.ui.activities.UserCombinationsListActivity;
import it.ralrovio.android.utils.AnalyticsUtils;

public class ProfileDetailFragment extends Fragment{

	private ViewGroup mainLayout;
	private TextView usernameTv;
	private TextView emailTv;
	private TextView registrationDateTv;
	private TextView realNameTv;
	private TextView websiteTv;
	private Button commentsButton;
	private Button combinationsButton;
	private ImageView profilePhotoIv;

	private User user;
	/**
	 * -1 means no id was supplied in the intent; loadData then does nothing, so the layout stays
	 * invisible.
	 */
	private int user_id=-1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile_detail, container, false);
		setHasOptionsMenu(true);

		if(getActivity().getIntent() !=  null 
				&& getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("it.ralrovio.android.USER_ID")){
			user_id = getActivity().getIntent().getExtras().getInt("it.ralrovio.android.USER_ID", -1);
		}

		mainLayout = (ViewGroup) v.findViewById(R.id.profile_detail_main_layout);
		// Kept hidden until onSuccess has filled the views, so empty fields are never shown.
		mainLayout.setVisibility(View.INVISIBLE);
		
		usernameTv = (TextView) v.findViewById(R.id.username_textview);
		emailTv = (TextView) v.findViewById(R.id.email_textview);
		registrationDateTv = (TextView) v.findViewById(R.id.registration_date_textview);
		realNameTv = (TextView) v.findViewById(R.id.realname_textview);
		websiteTv = (TextView) v.findViewById(R.id.website_textview);
		// Lets the anchors built with Html.fromHtml in loadData respond to taps instead of being
		// plain styled text.
		emailTv.setMovementMethod(LinkMovementMethod.getInstance());
		websiteTv.setMovementMethod(LinkMovementMethod.getInstance());

		commentsButton = (Button) v.findViewById(R.id.comments_button_layout);
		combinationsButton = (Button) v.findViewById(R.id.combinations_button);

		profilePhotoIv = (ImageView) v.findViewById(R.id.profile_photo_imageview);
		final ImagePopup imagePopup = new ImagePopup(getActivity());
		imagePopup.setWindowHeight(800);
		imagePopup.setWindowWidth(800);
		imagePopup.setBackgroundColor(Color.BLACK);
		imagePopup.setHideCloseIcon(true);
		imagePopup.setImageOnClickClose(true);

		profilePhotoIv.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Shows whatever drawable the ImageView holds at tap time, which is the
						// loaded thumbnail only once ImageLoader has displayed it.
						imagePopup.initiatePopup(profilePhotoIv.getDrawable());
					}
				});

		combinationsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", 
						"profile_detail_show_combinations", null);
				// user stays null until the first successful load, so a press before then only
				// records the analytics event.
				if(user != null){
					Intent i = new Intent(getActivity(), UserCombinationsListActivity.class);
					i.putExtra("it.ralrovio.android.USER", user);
					startActivity(i);
				}
			}
		});

		commentsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", 
						"profile_detail_show_comments", null);
				if(user != null){
					Intent i = new Intent(getActivity(), CombinationCommentsListActivity.class);
					i.putExtra("it.ralrovio.android.USER", user);
					startActivity(i);
				}
			}
		});

		return v;
	}

	private void loadData(){
		if(user_id != -1){
			DataLoader.getInstance(getActivity()).loadPublicUserData(user_id, new RalrovioResponseHandler<PublicUserData>(getActivity(), PublicUserData.class, DialogProgressListener.newInstance(getActivity())){
				@Override
				public void onSuccess(PublicUserData response) {
					// The response can arrive after the fragment has been detached; getActivity()
					// is then null, and the view updates and getString calls below are skipped.
					if (getActivity() != null) {
						user = response.getUser();

						// With no thumbnail filename the image view keeps its current content.
						if(response.getUser().getThumb_filename() != null) {
							ImageLoader.getInstance().displayImage(DataLoader.getProfileThumbUrl(response.getUser().getThumb_filename()), profilePhotoIv);
						}


						usernameTv.setText(response.getUser().getUsername());

						// user-supplied values are escaped before being parsed as HTML
						if(!TextUtils.isEmpty(response.getUser().getEmail())){
							// Escaping happens before the value is placed inside both the href and
							// the link text, so markup characters in the address are not parsed as
							// HTML.
							String email = TextUtils.htmlEncode(response.getUser().getEmail());
							emailTv.setText(Html.fromHtml("<a href='mailto:"+email+"'>" +
									email+"</a>"));
						} else {
							emailTv.setText(getString(R.string.Email_not_visible));
						}

						if(!TextUtils.isEmpty(response.getUser().getWebsite())) {
							String website = TextUtils.htmlEncode(response.getUser().getWebsite());
							websiteTv.setText(Html.fromHtml("<a href='"+website+"'>" +
									website + "</a>"));
						} else {
							// Cleared rather than left alone, so a website from an earlier load
							// does not remain after a reload returns none.
							websiteTv.setText("");
						}

						// Joins name and surname with a space after the name; for example name
						// "Ada" and an empty surname gives "Ada " with a trailing space. If both
						// are null the view keeps its previous text.
						if(user.getName() != null || user.getSurname() != null) {
							String realNameString = "";
							if (user.getName() != null && !user.getName().equals("")) {
								realNameString = user.getName() + " ";
							}
							if (user.getSurname() != null && !user.getSurname().equals("")) {
								realNameString = realNameString + user.getSurname();
							}
							realNameTv.setText(realNameString);
						}

						String date = "";
						try{
							// A null or unformattable date throws here, and the empty catch leaves
							// the registration line unchanged instead of failing the whole update.
							date = DateFormat.getDateFormat(getActivity()).format(response.getUser().getRegistration_date());
							registrationDateTv.setText(getString(R.string.Registered_from) + ": " + date);
						}catch(Exception e){}

						commentsButton.setText(getString(R.string.Comments) + " (" + response.getUser().getComments_count() + ")");
						// With zero comments the button is disabled, since the list would be
						// empty.
						commentsButton.setEnabled(response.getUser().getComments_count()>0);

						combinationsButton.setText(getString(R.string.Combinations) + " (" + response.getUser().getCombinations_count() + ")");
						// On the viewer's own profile the combinations button is enabled even with
						// zero combinations. Other profiles need at least one. When there is no
						// session user id it is enabled whatever the count.
						if(SessionVariables.singleton(getActivity())!=null && SessionVariables.singleton(getActivity()).getUserId()!=null){
							if(user.getUser_id().intValue() == SessionVariables.singleton(getActivity()).getUserId().intValue()){
								combinationsButton.setEnabled(true);
							}else{
								combinationsButton.setEnabled(response.getUser().getCombinations_count()>0);
							}

						}else{
							combinationsButton.setEnabled(true);
						}

						// After the views are filled, the layout is revealed and the activity's
						// menu is invalidated so onCreateOptionsMenu runs again.
						if(mainLayout.getVisibility() != View.VISIBLE){
							mainLayout.setVisibility(View.VISIBLE);
						}
						((AppCompatActivity)getActivity()).supportInvalidateOptionsMenu();
					}
				}

			});
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SessionVariables sessionVariables = SessionVariables.singleton(getActivity());
		// Compares the session id with the id taken from the intent, not with the loaded user, so
		// the edit item can appear before any data has arrived.
		if(sessionVariables.isUserLogged() && sessionVariables.getUserId().intValue()==user_id){ 
			// Group and item id -1 are what onOptionsItemSelected matches to recognise the edit
			// item.
			MenuItem editItem = menu.add(-1, -1, 0, R.string.edit);
			editItem.setIcon(R.drawable.ic_edit);
			MenuItemCompat.setShowAsAction(editItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case -1:
			AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", 
					"profile_detail_edit", null);
			Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SessionVariables sessionVariables = SessionVariables.singleton(getActivity());
		// loadData runs after this check, so on the first resume user is still null and the screen
		// is reported as "User profile detail" even for the viewer's own profile.
		if(sessionVariables != null && sessionVariables.getUserId()!=null && user != null && user.getUser_id()!=null && sessionVariables.getUserId().intValue() == user.getUser_id().intValue()){
			AnalyticsUtils.trackScreen(getActivity(), "Personal profile detail");
		}else{
			AnalyticsUtils.trackScreen(getActivity(), "User profile detail");
		}
		// Called on every resume, so the profile is fetched again each time the fragment returns
		// to the foreground, including after the edit screen closes.
		loadData();
	}

}
