/*
 * Shows the comments on a combination, one row each from list_row_comments, with a ViewHolder that
 * caches the three text views. Each row shows the username in bold, the comment text or a
 * placeholder when it is null or empty, and the rating formatted by UIUtils, which is hidden when
 * there is no rating.
 */
package it.ralrovio.android.ui;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ralrovio.android.R;
import it.ralrovio.android.beans.CombinationComment;

import java.util.List;

public class CommentsListAdapter extends ArrayAdapter<CombinationComment> {

	public CommentsListAdapter(Context context, List<CombinationComment> objects) {
		super(context, R.layout.list_row_comments, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its holder stored in the tag; a recycled row reuses that
		// holder.
		if (convertView == null) {
			convertView = View.inflate(this.getContext(), R.layout.list_row_comments, null);
			holder = new ViewHolder();
			holder.user = (TextView)convertView.findViewById(R.id.tvUser);
			holder.comment = (TextView)convertView.findViewById(R.id.tvComment);
			holder.rating = (TextView)convertView.findViewById(R.id.rating_textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CombinationComment comment = getItem(position);
		holder.user.setText(Html.fromHtml(getContext().getString(R.string.User)+": <b>"+comment.getUsername()+"</b>"));
		if(comment.getComment() != null && !comment.getComment().equals(""))
			holder.comment.setText(comment.getComment());
		else 
			holder.comment.setText(R.string.Empty_comment);
		// The visibility is set in both cases, so a recycled row does not keep the rating of
		// another comment.
		if(comment.getRate() != null) {
			holder.rating.setVisibility(View.VISIBLE);
			holder.rating.setText(UIUtils.getRatingNumberFormat().format(comment.getRate()));
		} else
			holder.rating.setVisibility(View.INVISIBLE);
		return convertView;
	}
	
	private class ViewHolder {
		public TextView user;
		public TextView comment;
		public TextView rating;
	}

}
