/*
 * Lists one account's tweets from the Twitter API through twitter4j. Each onStart attaches the
 * adapter if needed and calls refreshList, which builds the rows on a worker thread and hands them
 * to the main thread through handler, where _listData is replaced and the adapter notified.
 */
package com.gallarex.awhmcs2.ui.content;

import android.os.Bundle;
import android.view.View;

import com.gallarex.awhmcs2.Constants;
import com.gallarex.awhmcs2.adapters.TwitterAdapter;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TwitterCell;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Read-only list of the vendor's tweets, fetched with app-only auth on a background thread each
 * time the fragment starts. A failure shows Twitter's message in the list's empty view.
 */
public class TwitterFragment extends BaseListFragment {

	private static final String SCREEN_NAME = "ExampleHost";

	private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
	private TwitterAdapter _listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_listAdapter = new TwitterAdapter(this.getActivity(), _listData);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getActivity().setTitle("Twitter");
		getListView().setSoundEffectsEnabled(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is attached on the first start that has a view, and later starts only redraw
		// before the refetch.
		if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
			this.getListView().setAdapter(this._listAdapter);
		}
		else {
			_listAdapter.notifyDataSetChanged();
		}
		refreshList();
	}

	private void refreshList() {
		showLoading(true);
		// The network calls run on a separate thread, because Android throws
		// NetworkOnMainThreadException for network access on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<TableCell> rows = new ArrayList<TableCell>();
				String error = null;
				try {
					// ConfigurationBuilder starts from the twitter4j.* system properties.
					Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
							.setApplicationOnlyAuthEnabled(true)
							.setOAuthConsumerKey(Constants.TWITTER_CONSUMER_KEY)
							.setOAuthConsumerSecret(Constants.TWITTER_CONSUMER_SECRET)
							.build()).getInstance();
					// Application-only auth needs a bearer token fetched first, or the timeline
					// call fails.
					twitter.getOAuth2Token();
					List<Status> statuses = twitter.getUserTimeline(SCREEN_NAME);
					PrettyTime p = new PrettyTime();
					for (int i = 0; i < statuses.size(); i++) {
						Status status = statuses.get(i);
						// The row index i goes into each cell, and PrettyTime makes the date
						// relative, so a tweet from two hours ago reads "2 hours ago".
						rows.add(new TwitterCell(i, status.getUser().getName(), "@" + status.getUser().getScreenName(),
								p.format(status.getCreatedAt()), status.getText(), status.getUser().getProfileImageURL()));
					}
				} catch (TwitterException e) {
					e.printStackTrace();
					// Twitter's own error text is preferred, and the exception message is used
					// when the response had none.
					error = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
				}
				// error is copied to a final local because the Runnable below can capture only
				// effectively final variables, and error is reassigned above.
				final String message = error;
				// The list is only changed on the main thread, where the adapter reads it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showLoading(false);
						// On failure rows is empty, so the old tweets are cleared and the empty
						// list shows the message.
						_listData.clear();
						_listData.addAll(rows);
						_listAdapter.notifyDataSetChanged();
						if (message != null) {
							setErrorMessage(message);
						}
					}
				});
			}
		}).start();
	}
}
