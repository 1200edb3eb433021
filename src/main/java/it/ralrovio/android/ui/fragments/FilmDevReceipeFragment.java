/*
 * Shows one film-development recipe that arrives as a serializable intent extra, fills text views
 * from it, and hides optional rows whose values are absent. onCreate reads the recipe from the
 * host activity's intent before onCreateView binds the views. onCreateView calls loadData only
 * when a recipe was found. loadData also derives dilutionInstruction, which the calculator click
 * handler later passes on. The options item with id -2 exists only when a recipe is present, and
 * its handler turns the recipe into a Combination (total seconds, agitation code, temperature) for
 * the timer screen.
 */
package it.ralrovio.android.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import it.ralrovio.android.R;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.Developer;
import it.ralrovio.android.beans.Film;
import it.ralrovio.android.comunication.response.filmdev.FilmDevReceipe;
import it.ralrovio.android.ui.activities.DilutionCalculatorActivity;
import it.ralrovio.android.ui.activities.TimerLauncherActivity;
import it.ralrovio.android.utils.AnalyticsUtils;
import it.ralrovio.android.utils.GenericUtils;

import java.util.ArrayList;

public class FilmDevReceipeFragment extends Fragment {

	private TextView filmTextView;
	private TextView developerTextView;
	private TextView dilutionTextView;
	private TextView temperatureTextView;
	private TextView notesTextView;
	private TextView timeTextView;
	private TextView exposureIndexTextView;
	private TextView filmSizeTextView;
	private TextView agitationTextView;
	
	private ViewGroup filmSizeLayout;
	private ViewGroup exposureIndexLayout;
	private ViewGroup agitationLayout;
	private ViewGroup dilutionCalculatorLayout;
	
	/**
	 * Set once in onCreate and stays null when the host intent has no recipe extra; loadData, the
	 * menu item and the timer handler all check for null before using it.
	 */
	private FilmDevReceipe.Receipe receipe;
	
	/**
	 * Built in loadData from the recipe's dilution ratio and sent unchanged to the calculator
	 * screen; when the utility returns null, the calculator row stays hidden.
	 */
	private ArrayList<Integer> dilutionInstruction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The recipe is read here, before onCreateView runs, so it is ready when the views are
		// bound and when the options menu is built.
		if(getActivity().getIntent().hasExtra("it.ralrovio.android.FILMDEV_RECEIPE")){
			receipe=(FilmDevReceipe.Receipe) getActivity().getIntent().getSerializableExtra("it.ralrovio.android.FILMDEV_RECEIPE");
		} 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.trackScreen(getActivity(), "FilmDev receipe");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v=inflater.inflate(R.layout.fragment_filmdev_receipe, container, false);
		
		// Without this call onCreateOptionsMenu is never invoked, and the timer item would not
		// appear.
		setHasOptionsMenu(true);

		filmTextView=(TextView) v.findViewById(R.id.filmdev_receipe_film_textview);
		developerTextView=(TextView) v.findViewById(R.id.filmdev_receipe_developer_textview);
		dilutionTextView=(TextView) v.findViewById(R.id.filmdev_receipe_dilution_textview);
		temperatureTextView=(TextView) v.findViewById(R.id.filmdev_receipe_temperature_textview);
		notesTextView=(TextView) v.findViewById(R.id.filmdev_receipe_notes_textview);
		timeTextView=(TextView) v.findViewById(R.id.filmdev_receipe_time_textview);
		filmSizeTextView=(TextView) v.findViewById(R.id.filmdev_receipe_film_size_textview);
		exposureIndexTextView=(TextView) v.findViewById(R.id.filmdev_receipe_exposure_index_textview);
		agitationTextView=(TextView) v.findViewById(R.id.filmdev_receipe_agitation_textview);
		
		filmSizeLayout=(ViewGroup) v.findViewById(R.id.filmdev_receipe_film_size_layout);
		exposureIndexLayout=(ViewGroup) v.findViewById(R.id.filmdev_receipe_exposure_index_layout);
		agitationLayout=(ViewGroup) v.findViewById(R.id.filmdev_receipe_agitation_layout);
		dilutionCalculatorLayout=(ViewGroup) v.findViewById(R.id.filmdev_receipe_dilution_calculation_layout);
		
		// The calculator row starts hidden, and only loadData can show it, so it stays hidden when
		// no recipe was received.
		dilutionCalculatorLayout.setVisibility(View.GONE);
		
		v.findViewById(R.id.filmdev_receipe_dilution_calculation_clickable_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "filmdev_receipe_dilution_calculator", null);
				// The calculator opens only when the recipe has a dilution ratio; if the developer
				// name is empty, a generic developer label is sent instead.
				if(receipe.getDilution_ratio()!=null){
					Intent i=new Intent(getActivity(),DilutionCalculatorActivity.class);
					i.putExtra("it.ralrovio.android.INTENT_DEVELOPER_NAME_KEY",(!TextUtils.isEmpty(receipe.getDeveloper()))?receipe.getDeveloper():getString(R.string.developer));
					i.putExtra("it.ralrovio.android.INTENT_DEVELOPER_INSTRUCTION_KEY",dilutionInstruction);
					startActivity(i);
				}
			}
		});
		
		if(receipe!=null){
			loadData(receipe);
		}
		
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
	
	private void loadData(FilmDevReceipe.Receipe receipe){
		
		filmTextView.setText(receipe.getFilm());
		developerTextView.setText(receipe.getDeveloper());
		dilutionTextView.setText(receipe.getDilution_ratio());
		temperatureTextView.setText(receipe.getCelcius());
		notesTextView.setText(receipe.getNotes());
		
		// Hours are folded into minutes, and missing fields count as zero; for example, 1 h 30 min
		// 15 s gives minutes 90 and seconds 15, displayed as 90' 15", while 0 seconds gives just
		// 90'.
		int minutes=(receipe.getDuration_minutes()!=null?receipe.getDuration_minutes():0)+(60*(receipe.getDuration_hours()!=null?receipe.getDuration_hours():0));
		int seconds=receipe.getDuration_seconds()!=null?receipe.getDuration_seconds():0;
		
		String time=minutes+"'"+((seconds>0)?(" "+seconds+"\""):"");
		
		timeTextView.setText(time);
		
		// Each optional row is shown only when its value is non-null and hidden otherwise, so a
		// row never keeps stale visibility.
		if(receipe.getDeveloped_at()!=null){
			exposureIndexLayout.setVisibility(View.VISIBLE);
			exposureIndexTextView.setText(String.valueOf(receipe.getDeveloped_at()));
		}else{
			exposureIndexLayout.setVisibility(View.GONE);
		}
		
		if(receipe.getFormat()!=null){
			filmSizeLayout.setVisibility(View.VISIBLE);
			filmSizeTextView.setText(receipe.getFormat());
		}else{
			filmSizeLayout.setVisibility(View.GONE);
		}
		
		// A null stand flag counts as false; a stand recipe shows the fourth entry of the
		// agitation types array as its label.
		if(receipe.getStand_developed()!=null && receipe.getStand_developed()){
			agitationLayout.setVisibility(View.VISIBLE);
			agitationTextView.setText(getResources().getStringArray(R.array.agitations_types)[3]);
		}else{
			agitationLayout.setVisibility(View.GONE);
		}
		
		// The calculator row's visibility follows whether instructions can be derived from the
		// same dilution string shown above.
		dilutionInstruction=GenericUtils.createDilutionInstructions(receipe.getDilution_ratio());
		
		if(dilutionInstruction==null){
			dilutionCalculatorLayout.setVisibility(View.GONE);
		}else{
			dilutionCalculatorLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(receipe!=null){
			// Id -2 must match the case in onOptionsItemSelected; the item is always shown in the
			// action bar, together with its title.
			MenuItem item = menu.add(Menu.NONE, -2, Menu.NONE, "Dev it!");
	        item.setIcon(R.drawable.ic_ab_timer); 
	        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case -2:
            
            // The activity may be gone if the fragment has been detached, and both the analytics
            // call and the Intent need it.
            if(receipe!=null && getActivity()!=null){
            	AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "filmdev_receipe_launch_timer", null);
            	Combination c=new Combination();
            	
            	Developer d=new Developer();
            	d.setName(receipe.getDeveloper());
            	c.setDeveloper(d);
            	
            	Film f=new Film();
            	f.setName(receipe.getFilm());
            	c.setFilm(f);
            	
            	// The total is in seconds, and null parts are skipped; for example, 1 h 30 min 15
            	// s gives 3600 + 1800 + 15 = 5415.
            	int time=0;
            	
            	if(receipe.getDuration_hours()!=null){
            		time+=(60*60*receipe.getDuration_hours());
            	}
            	
            	if(receipe.getDuration_minutes()!=null){
            		time+=(60*receipe.getDuration_minutes());
            	}
            	
            	if(receipe.getDuration_seconds()!=null){
            		time+=receipe.getDuration_seconds();
            	}
            	
            	c.setTime(time);
            	
            	// Stand development maps to agitation code "S"; false or null maps to "I".
            	if(receipe.getStand_developed()!=null && receipe.getStand_developed()){
            		c.setAgitation_type("S");
            	}else{
            		c.setAgitation_type("I");
            	}
            	
            	c.setDilution(receipe.getDilution_ratio());
            	
            	// A temperature of 20 is kept whenever parsing fails, including when the value is
            	// null or has non-numeric text such as a unit suffix.
            	float temperature=20;	
            	
            	try{
            		temperature=Float.parseFloat(receipe.getCelcius());
            	}catch(Exception e){
            		
            	}
            	
            	c.setTemperature(temperature);
            	
            	Intent i=new Intent(getActivity(),TimerLauncherActivity.class);
            	i.putExtra("it.ralrovio.android.COMBINATION",c);
            	startActivity(i);
            }
            
            // The item counts as handled even when no recipe or activity was available and nothing
            // was launched.
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
}
