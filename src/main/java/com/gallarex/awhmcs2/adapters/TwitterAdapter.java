/*
 * Feeds a list of TableCell items to a list widget and builds a tweet row for each TwitterCell.
 * getView passes TwitterCell items to getTwitterItemRowView. That method inflates twitter_row only
 * when no view is being recycled, keeps the row's five child views in a TwitterHolder stored as
 * the view's tag, and then fills them from the cell. Profile images load through the ImageLoader
 * that NetManager supplies when the adapter is built, so NetManager must be ready before
 * construction.
 */
package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TwitterCell;
import com.gallarex.awhmcs2.network.NetManager;

import java.util.List;

public class TwitterAdapter extends ArrayAdapter<TableCell>
{

	/**
	 * Built from the constructor's context and used for every row inflation.
	 */
	private LayoutInflater inflater = null;
	private ImageLoader mImageLoader = null;
	private Handler handler = new Handler();
	
	public TwitterAdapter(Context context, List<TableCell> list) {
		// The layout id given to the superclass is not used for rows, because getView is
		// overridden and builds its own views.
		super(context, R.layout.standard_list_row, list);
		
		mImageLoader = NetManager.getImageLoader();
		inflater = LayoutInflater.from(context);
  
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items are inserted or
		// removed before it.
		return position;
	}

	/**
     * Provides the number of different view types for this adapter
     */
    @Override
    public int getViewTypeCount() 
    {
    	return 1;
    }
    
	/**
     * Returns an integer that identifies the view type of the specified position. Only a single
     * view type is used, so this is always 0.
     */
    @Override
    public int getItemViewType(int position)
    {
        TableCell tableItem = getItem(position);
        
        if(tableItem instanceof TwitterCell) {
        	
        }
        
    	return 0;
        
    }
    
    /**
     * Returns a view for each item in the list. Items are TableCell instances, not View
     * instances; a row view is built for each TwitterCell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TableCell item = getItem(position);
      
        View rowView = convertView;
        // Items that are not TwitterCell get convertView back unchanged, which is null when no
        // view is being recycled.
        if(item instanceof TwitterCell) {
        	rowView = getTwitterItemRowView(position, item, convertView, parent);
        }
        
        return rowView;
    }
    
	private View getTwitterItemRowView(int position, TableCell itemRow,
		View convertView, ViewGroup parent) {

    	TwitterCell item = (TwitterCell)itemRow;
    	
    	TwitterHolder holder = null;
    	
        // A null convertView means a fresh row is needed. Otherwise the recycled row already
        // carries its holder in its tag, so the findViewById lookups are skipped.
        View rowView = convertView;
        if(rowView == null) {
        	holder = new TwitterHolder();
        	rowView = inflater.inflate(R.layout.twitter_row, parent, false);
        	
        	holder.nameLabel = (TextView) rowView.findViewById(R.id.nameLabel);
        	holder.screenNameLabel = (TextView) rowView.findViewById(R.id.screenNameLabel);
        	holder.postDateLabel = (TextView) rowView.findViewById(R.id.postDateLabel);
        	holder.tweetLabel = (TextView) rowView.findViewById(R.id.tweetLabel);
        	holder.thumbView = (NetworkImageView) rowView.findViewById(R.id.profileImage);
        	rowView.setTag(holder);
        } else {
        	// This cast holds because every row built here gets a TwitterHolder tag and the
        	// adapter reports a single view type.
        	holder = (TwitterHolder)rowView.getTag();
        }
        
        holder.nameLabel.setText(item.getName());
        holder.screenNameLabel.setText(item.getScreenName());
        holder.postDateLabel.setText(item.getPostDate());
        holder.tweetLabel.setText(item.getTweet());
        // The shared loader is passed on each bind so that a recycled image view switches to this
        // row's URL.
        holder.thumbView.setImageUrl(item.getThumbURL(), mImageLoader);
        
        return rowView;
    }
    
    /**
     * Keeps the row's child views so that binding a recycled row needs no view lookups.
     */
    static class TwitterHolder {
    	TextView nameLabel;
    	TextView screenNameLabel;
    	TextView postDateLabel;
    	TextView tweetLabel;
    	NetworkImageView thumbView;
    }
	
}
