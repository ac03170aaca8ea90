/*
 * Feeds a list view with friends, showing each one's name and a picture loaded through
 * FacebookImageLoader, and supports a name filter and a fast-scroll letter index. The list passed
 * in is kept as friends and also starts as filteredFriends. getCount and getItem read only
 * filteredFriends, which FriendFilter replaces with a new list after each filtering. The letter
 * index is built once in the constructor from the full list, so its positions refer to the
 * unfiltered order.
 */
package com.misalor.voiceshare.view.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.FacebookUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Adapter for displaying a list of FBUsers.
 */
public class FacebookFriendListAdapter extends ArrayAdapter<FacebookUser> implements SectionIndexer {
	
	private static final String TAG = FacebookFriendListAdapter.class.getSimpleName();
    
    private HashMap<Character, Integer> indexer;
	
	private List<FacebookUser> friends;
	
	private List<FacebookUser> filteredFriends;
	
	private Filter filter;
	
	private FacebookImageLoader imageLoader;

	/**
	 * C'tor.
	 * @param context Context.
	 * @param objects Friends to be displayed.
	 */
	public FacebookFriendListAdapter(Context context, List<FacebookUser> objects) {
		super(context, R.layout.facebook_friend_list_item, R.id.facebook_friend_name_text, objects);
		
		this.friends = objects;
		this.filteredFriends = objects;
		
		imageLoader = new FacebookImageLoader(context.getResources().getInteger(R.integer.facebook_friend_image_padding));
		
		/* Building an alphindex for the listview */
        indexer = new HashMap<Character, Integer>();
        // Walking backwards lets earlier entries overwrite later ones, so each letter maps to the
        // first position whose upper-cased name starts with it; for Anna, Bob, Alex, A ends as 0
        // and B as 1. Null or empty names get no entry.
        for (int i = objects.size() - 1; i >= 0; i--) {
            FacebookUser c = objects.get(i);
            if (c.getName() != null && c.getName().length() > 0) {
            	indexer.put(c.getName().toUpperCase().charAt(0), i);
            }
        }
        Vector<Character> v = new Vector<Character>(indexer.keySet());
        Collections.sort(v);
        sections = new Character[v.size()];
        v.toArray(sections);
	}
	
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		try {
			FacebookUser fbu = getItem(position);
			TextView tv = (TextView)v.findViewById(R.id.facebook_friend_name_text);
			tv.setText(fbu.getName());
			// Clearing the drawable first keeps a recycled row from showing the previous friend's
			// picture; loadImage then sets a cached picture, a loading placeholder, or nothing
			// when the URL is null.
			tv.setCompoundDrawables(null, null, null, null);
			imageLoader.loadImage(tv, fbu.getImageUrl());
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
		
		return v;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return filteredFriends.size();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	@Override
	public FacebookUser getItem(int position) {
		return filteredFriends.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getFilter()
	 */
	@Override
	public Filter getFilter() {
		if(filter==null){
			filter = new FriendFilter();
		}
		return filter;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
    @Override
    public int getPositionForSection(int section) {
        char c = sections[section];
        // Unboxes the first position stored for that letter; a section outside the sections array
        // throws.
        return indexer.get(c);
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
    @Override
    public int getSectionForPosition(int pos) {
        return 0;
    }

    /**
     * Sorted distinct first letters from the constructor; their indices are the section numbers
     * that getPositionForSection takes.
     */
    private Character[] sections;
	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSections()
	 */
    @Override
    public Object[] getSections() {
        return sections;
    }
	
	/**
	 * Filters the friends by a case-insensitive match on their names.
	 */
	private class FriendFilter extends Filter{

		/*
		 * (non-Javadoc)
		 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Each query is matched against the whole friends list, not the last result; an empty
			// query keeps every friend who has a name.
			List<FacebookUser> filteredResults = new ArrayList<FacebookUser>();
			// A null constraint throws here; a friend with a null name matches nothing.
			String con = constraint.toString();
			con = con.toLowerCase();
			for(FacebookUser c:friends){
				if(c.getName() != null && c.getName().toLowerCase().contains(con)){
					filteredResults.add(c);
				}
			}
			
			FilterResults results = new FilterResults();
			results.values = filteredResults;
			return results;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Swaps in the new list and refreshes the view; Android calls this on the UI thread,
			// after performFiltering has run on a worker thread.
			filteredFriends = (List<FacebookUser>)results.values;
			notifyDataSetChanged();
		}
		
	}

}
