/*
 * Holds one tweet for display as a bubble on the Twitter wall. It is built either from a row of
 * the tweet content provider or from a twitter4j Status plus separately supplied text.
 * populateView copies the user name, text, celebrity flag, id and user-tweet flag into a bubble
 * view, and compareTo orders tweets by timestamp, newest first.
 */
package com.ixravia.oneohsix.twitter;

import android.content.Context;
import android.database.Cursor;

import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.artist.ArtistTwitterActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import twitter4j.Status;

class Tweet implements TwitterWallView.BubbleItem, Serializable {

	private static final long serialVersionUID = 8614125097776308175L;

	private static final boolean dbgDisplayDate = false;

	private int feedType = BetTwitterService.FEED_TYPE_PUBLIC;		// public or celebrity
	private long tweetId;
	private String userName;
	private String text;
	private Date date;
	private String photoUrl;
    private boolean mIsUserTweet;

	public Tweet(Cursor c) {
		this.tweetId = c.getLong(c.getColumnIndex(BetTwitterProvider.Tweets._ID));
		this.text = c.getString(c.getColumnIndex(BetTwitterProvider.Tweets.TEXT));
		this.userName = c.getString(c.getColumnIndex(BetTwitterProvider.Tweets.FROM_USER));
		this.photoUrl = c.getString(c.getColumnIndex(BetTwitterProvider.Tweets.PROFILE_IMAGE_URL));
		this.feedType = c.getInt(c.getColumnIndex(BetTwitterProvider.Tweets.TYPE));
		// The DATE column is read as epoch milliseconds.
		long dateLong = c.getLong(c.getColumnIndex(BetTwitterProvider.Tweets.DATE));
		this.date = new Date(dateLong);
	}
	

	public Tweet(String tweetText, Status status) {
		this.tweetId = status.getId();
		this.text = new String(tweetText);
		this.userName = status.getUser().getScreenName();
		this.photoUrl = status.getUser().getProfileImageURL().toString();

		// Tweets built from a Status keep the default public feed type and are stamped with the
		// current time, not a time read from the status.
		this.date = new Date();
	}
	
	@Override
	public long getId() {
		return tweetId;
	}

	@Override
	public TwitterWallView.BubbleView populateView(TwitterWallView.BubbleView view) {
		view.setText(userName, text);
		view.setIsSpecial(isSpecial());
		view.setTweetId(getId());
        view.setIsUserTweet(mIsUserTweet);
		return view;
	}

	@Override
	public boolean isSpecial() {
		return feedType == BetTwitterService.FEED_TYPE_CELEBRITY;
	}

	public String getUserName() {

		// dbgDisplayDate is constant false, so the user name is returned; if it were true, the
		// date would be shown instead, such as "Mar 5".
		if (!dbgDisplayDate) {
			return userName;
		} else {
			return getDateString(date);
		}
	}

	public CharSequence getText() {
		return text;
	}

	public Date getDate() {
		return date;
	}

	public int getFeedType() {
		return feedType;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
	
	@Override
	public String getProfilePhotoUrl() {
		return getPhotoUrl();
	}

	public String getElapsedTime(Context context) {
		String elapsedTimeString;
		Date curDate = new Date();

		// A date later than now gets the future-time string instead of an interval.
		if (curDate.before(date)) {
			elapsedTimeString = context
					.getString(R.string.time_from_the_future);
		} else {
			long dateTime = date.getTime();
			long curDateTime = curDate.getTime();

			elapsedTimeString = ArtistTwitterActivity.getIntervalAsString(
					curDateTime, dateTime, context);

		}

		return elapsedTimeString;

	}

	private static String getDateString(Date dt) {
		SimpleDateFormat df = new SimpleDateFormat("MMM d", Locale.US);
		return df.format(dt);
	}

	@Override
	public long getTime() {
		return date.getTime();
	}

	// Newer tweets sort first.
	@Override
	public int compareTo(Object other) {
		if (other instanceof Tweet) {
			// The sign is taken from the long difference rather than casting it to int, so large
			// gaps cannot overflow. Example: this at 2000 and other at 1000 gives diff -1000,
			// returns -1, so the newer tweet sorts first. Non-Tweet objects compare as equal.
			long diff = ((Tweet) other).getTime() - getTime();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
		return 0;
	}

    /**
     * Neither constructor sets this flag, so it stays false unless set here.
     */
    public void setIsUserTweet(boolean isUserTweet) {
        mIsUserTweet = isUserTweet;
    }
}
