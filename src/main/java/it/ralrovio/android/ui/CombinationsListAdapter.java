/*
 * Shows developing combinations in a list, one row each from list_row_combinations, with a
 * ViewHolder that caches the row's child views. getView builds an HTML-styled summary from the
 * film, developer, format, agitation, temperature and notes, then sets the rating, zone
 * indication, thumbnail and favorite mark. deleteCombination and updateCombination find an entry
 * by combination ID and change the backing list in place, then refresh the list.
 */
package it.ralrovio.android.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralrovio.android.R;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.comunication.DataLoader;

import java.util.List;
import java.util.Locale;

public class CombinationsListAdapter extends ArrayAdapter<Combination> {
	
	public CombinationsListAdapter(Context context, List<Combination> objects) {
		super(context, R.layout.list_row_combinations, objects);
	}
	
	/**
	 * Linear search that removes only the first entry whose ID matches; an unknown ID leaves the
	 * list unchanged.
	 */
	public void deleteCombination(int combinationId) {
		for(int i = 0; i < this.getCount(); i++) {
			Combination combination = this.getItem(i);
			if(combination.getCombination_id() == combinationId)
			{
				this.remove(combination);
				this.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Removes the match and inserts the new object at the same index, so the row keeps its
	 * position; both IDs must be non-null because they are unboxed with intValue.
	 */
	public void updateCombination(Combination updatedCombination) {
		for(int i = 0; i < this.getCount(); i++) {
			Combination combination = this.getItem(i);
			if(combination.getCombination_id().intValue() == updatedCombination.getCombination_id().intValue())
			{
				this.remove(combination);
				this.insert(updatedCombination, i);
				this.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflates and caches child views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row_combinations, null);
			holder = new ViewHolder();
			holder.time = (TextView)convertView.findViewById(R.id.tvDetails);
			holder.description = (TextView)convertView.findViewById(R.id.tvComment);
			holder.ratingBar = (RatingBar)convertView.findViewById(R.id.comment_row_ratingBar);
			holder.zoneSystemIndication = (TextView)convertView.findViewById(R.id.tvZoneIndication);
			holder.profileThumb = (ImageView)convertView.findViewById(R.id.ivUserIcon);
			holder.favorite = (ImageView)convertView.findViewById(R.id.ivFavorite);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Combination combination = getItem(position);
		// Splits the time in seconds into minutes and seconds: 150 gives 2' 30", and 120 gives
		// just 2' because a zero seconds part is left out.
		int minutes = combination.getTime() / 60;
		int seconds = combination.getTime() - (minutes * 60);
		String time = minutes+"'" + ((seconds > 0) ? " "+seconds+"\"" : "");
		String film =  combination.getFilm().getName() + " in " + combination.getDeveloper().getName();
		// The brand prefix is added only when the film has a brand with a name; the sensitivity is
		// shown in bold.
		String brandAndFilm = ((combination.getFilm().getBrand() != null && combination.getFilm().getBrand().getName() != null) ? combination.getFilm().getBrand().getName()+ " " : "") + 
				combination.getFilm().getName() + "<b>@"+combination.getSensibility()+"</b>, ";
		String filmSize = "";
		if(combination.getFilm_size() != null) {
			// Maps the stored format string through UIUtils to an index into the films_formats
			// array, lowercases it and prefixes the localized label.
			filmSize = this.getContext().getResources().getStringArray(R.array.films_formats)[UIUtils.getFilmSizePositionFromString(combination.getFilm_size())].toLowerCase(Locale.getDefault());
			filmSize = this.getContext().getString(R.string.film_size)+": " + filmSize;
		}
		brandAndFilm += filmSize;
		String agitationString = "";
		if(combination.getAgitation_type() != null) {
			// The agitation label comes from the agitations_types array at the position UIUtils
			// derives from the stored type; it stays empty when the type is null.
			agitationString = this.getContext().getResources().getStringArray(R.array.agitations_types)[UIUtils.getAgitationPositionFromString(combination.getAgitation_type())];
		}
		String developingLine = "<b>"+combination.getDeveloper().getName()+" "+combination.getDilution()+"</b>, "+
									"ag.: <b>"+agitationString.toLowerCase(Locale.getDefault())+"</b>, "+
									"<b>"+combination.getTemperature()+"°</b>";
		holder.time.setText(time);
		String combinationNote = "";
		if(combination.getNotes() != null && !combination.getNotes().equals(""))
			combinationNote = TextUtils.htmlEncode(combination.getNotes());
		holder.description.setText(Html.fromHtml(film+"<br/><small>"+brandAndFilm+"<br/>"+developingLine+"<br/>"+combinationNote+"</small>"));
		
		if(combination.getRate() != null) {
			holder.ratingBar.setRating(combination.getRate());
			holder.ratingBar.setFocusable(false);
			// The listener consumes every touch and focus is off, so the bar only displays the
			// rating.
			holder.ratingBar.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			// Every branch sets visibility both ways, so a recycled row never keeps the state of
			// the row it showed before.
			holder.ratingBar.setVisibility(View.VISIBLE);
		} else
			holder.ratingBar.setVisibility(View.INVISIBLE);
		
		if(combination.getZone_system_indication() != null) {
			holder.zoneSystemIndication.setVisibility(View.VISIBLE);
			holder.zoneSystemIndication.setText(combination.getZone_system_indication());
		} else {
			holder.zoneSystemIndication.setVisibility(View.INVISIBLE);
			holder.zoneSystemIndication.setText("");
		}
		
		// Users with a thumbnail get it loaded from its URL, users without one get ic_user, and a
		// missing user or user ID gets ic_factory.
		if(combination.getUser() != null && combination.getUser().getUser_id() != null) {
			if(combination.getUser().getThumb_filename() != null) {
				ImageLoader.getInstance().displayImage(DataLoader.getProfileThumbUrl(combination.getUser().getThumb_filename()), holder.profileThumb);
			} else {
				holder.profileThumb.setImageResource(R.drawable.ic_user);
			}
		} else {
			holder.profileThumb.setImageResource(R.drawable.ic_factory);
		}
		
		// Only the value 1 marks the row as a favorite.
		if(combination.getFavorite() != null && combination.getFavorite() == 1)
			holder.favorite.setVisibility(View.VISIBLE);
		else
			holder.favorite.setVisibility(View.INVISIBLE);
		
		return convertView;
	}

	private class ViewHolder {
		public TextView time;
		public TextView description;
		public RatingBar ratingBar;
		public TextView zoneSystemIndication;
		public ImageView profileThumb;
		public ImageView favorite;
	}
}
