/*
 * Lists combination comments, either by a user ("USER" extra) or for a combination
 * ("COMBINATION_ID" extra), both read from the host activity's intent. Both values, when present,
 * go into a single DataLoader request, and each response replaces the list adapter. Tapping a
 * comment opens CombinationCommentDetailActivity for a result, and any RESULT_OK coming back
 * triggers a full reload, so edits and deletions show up without patching the list locally.
 */
package it.ralrovio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.beans.CombinationComment;
import it.ralrovio.android.beans.User;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.Comments;
import it.ralrovio.android.ui.CommentsListAdapter;
import it.ralrovio.android.ui.activities.CombinationCommentDetailActivity;
import it.ralrovio.android.utils.AnalyticsUtils;

import java.util.List;

public class CombinationCommentsListFragment extends Fragment {
	
	private User user;
	
	private Integer combinationId;
	
	/**
	 * Holds the last loaded page; it is replaced on every successful load.
	 */
	private List<CombinationComment> comments = null;
	
	private ListView lvComments = null;
	
	/**
	 * Start index and page size are sent with every request and are not changed anywhere in this
	 * class, so each load asks for items from 0 up to a count of 10000 in one call.
	 */
	private int commentsStartIndex = 0;
    private int commentsCountPerPage = 10000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackScreen(getActivity(), "Combination comments list");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_combinations_comments_list, container, false);
		
		if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("it.ralrovio.android.USER")) {
        	this.user = (User) getActivity().getIntent().getExtras().getSerializable("it.ralrovio.android.USER");
        }
		
		if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("it.ralrovio.android.COMBINATION_ID")) {
        	// Stays null when the key is absent; getInt would return 0 for a missing key, which is
        	// why containsKey is checked first.
        	this.combinationId = getActivity().getIntent().getExtras().getInt("it.ralrovio.android.COMBINATION_ID");
        }
		
		ActionBar ab = ( (AppCompatActivity) getActivity()).getSupportActionBar();
        
        if(user != null && user.getUsername() != null) {
        	ab.setTitle(user.getUsername());
        }
        
        lvComments = (ListView) rootView.findViewById(R.id.comments_list);
		
        lvComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// getItemAtPosition returns the adapter's item for the tapped row, a
        		// CombinationComment from the last load.
        		CombinationComment item = (CombinationComment) lvComments.getItemAtPosition(position);
    			
				Intent intent = new Intent(getActivity(), CombinationCommentDetailActivity.class);
	            intent.putExtra("it.ralrovio.android.COMMENT", item);
	            
	            startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_COMBINATION_COMMENT_DETAIL);
    		}
        });    
		
		return rootView;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	 @Override
	    public void onViewStateRestored(Bundle savedInstanceState) {
	        super.onViewStateRestored(savedInstanceState);
	        
	        // Loading starts here rather than in onCreateView. This callback runs each time the
	        // view is created, even when there is no saved state, so both the first display and a
	        // rebuilt view get fresh data.
	        loadData();

	    }
	 
	 private void loadData() {
			
			// At least a user id or a combination id is needed; otherwise no request is made and
			// the list stays empty. The user id is sent as null when there is no user.
			if((user != null && user.getUser_id() != null) || combinationId != null) {
				
				DataLoader.getInstance(getActivity()).loadCombinationComments(commentsStartIndex, commentsCountPerPage, user != null ? user.getUser_id() : null, combinationId, new RalrovioResponseHandler<Comments>(CombinationCommentsListFragment.this.getActivity(), Comments.class, DialogProgressListener.newInstance(CombinationCommentsListFragment.this.getActivity())) {
		            @Override
		            public void onSuccess(Comments comments) {
		            	// Responses that arrive after the fragment has left its activity are
		            	// dropped, so no adapter is built without a context.
		            	if(getActivity() != null) {
			            	CombinationCommentsListFragment.this.comments = comments.getComments();
			                lvComments.setAdapter(new CommentsListAdapter(CombinationCommentsListFragment.this.getActivity(), CombinationCommentsListFragment.this.comments));
		            	}
		            }
		        });
		        
			}
			
	    }
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Any RESULT_OK from the comment detail screen reloads the whole list, whatever ACTION
		    // it carries.
		    if(requestCode == Constants.REQUEST_CODE_VIEW_COMBINATION_COMMENT_DETAIL) {
		    	if(resultCode == Activity.RESULT_OK){	
		    		loadData();
		         }
		    }
		}
	 
	
}
