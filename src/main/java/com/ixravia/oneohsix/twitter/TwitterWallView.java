package com.ixravia.oneohsix.twitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixravia.oneohsix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tweet wall: a grid of slots, each holding at most one bubble. Added items wait in two queues
 * (public and celebrity, newest first) and are put on the wall one at a time by displayNewBubble,
 * which runs every BUBBLE_INTERVAL_MS while items wait. A new bubble takes the first free slot,
 * or else the slot whose bubble has been up longest.
 */
public class TwitterWallView extends ViewGroup implements TwitterPhotoManager.PhotoRequestListener {
	private static final long BUBBLE_INTERVAL_MS = 1500L;
	private static final int SLOT_WIDTH_DP = 150;
	private static final int SLOT_HEIGHT_DP = 110;
	private static final int SLOT_GAP_DP = 4;
	private static final int PHOTO_SIZE_DP = 40;

	/**
	 * One tweet as the wall shows it. compareTo orders items newest first.
	 */
	public interface BubbleItem extends Comparable<Object> {
		long getId();
		BubbleView populateView(BubbleView view);
		boolean isSpecial();
		String getProfilePhotoUrl();
		long getTime();
	}

	public interface TweetWallListener {
		void onTweetClicked(BubbleView view);
		void onDisplayingTweets();
	}

	public interface BubbleItemProvider {
		boolean onNeedMoreBubbles(boolean isForCelebrities);
	}

	/**
	 * One bubble: the user name in bold over the tweet text, the profile photo at its left once
	 * it arrives. Inflated from R.layout.tweet_text, whose root is this class.
	 */
	public static class BubbleView extends TextView {
		private boolean mIsSpecial;
		private boolean mIsUserTweet;
		private long mTweetId;

		public BubbleView(Context context) {
			super(context);
		}

		public BubbleView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setText(String userName, String text) {
			SpannableStringBuilder sb = new SpannableStringBuilder(userName);
			sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append("\n").append(text);
			setText(sb);
		}

		public void setIsSpecial(boolean isSpecial) {
			mIsSpecial = isSpecial;
			updateBackground();
		}

		/**
		 * The user's own tweet stands out like a celebrity one.
		 */
		public void setIsUserTweet(boolean isUserTweet) {
			mIsUserTweet = isUserTweet;
			updateBackground();
		}

		public void setTweetId(long tweetId) {
			mTweetId = tweetId;
		}

		private void updateBackground() {
			setBackgroundResource(mIsSpecial || mIsUserTweet ? R.drawable.twitter_bubble_background_special
					: R.drawable.twitter_bubble_background);
		}

		public void setPhoto(Bitmap bitmap) {
			Drawable photo = new BitmapDrawable(getResources(), bitmap);
			int size = (int) (PHOTO_SIZE_DP * getResources().getDisplayMetrics().density);
			photo.setBounds(0, 0, size, size);
			setCompoundDrawables(photo, null, null, null);
		}

		public boolean hasPhoto() {
			return getCompoundDrawables()[0] != null;
		}
	}

	private TweetWallListener mListener;
	private TwitterPhotoManager mPhotoManager;

	/** Bubbles on the wall by slot. */
	private TreeMap<Integer, BubbleView> mBubbles = new TreeMap<Integer, BubbleView>();
	/** Occupied slots, the longest shown first. */
	private LinkedList<Integer> mDisplayOrder = new LinkedList<Integer>();

	private ArrayList<BubbleItem> mPublicQueue = new ArrayList<BubbleItem>();
	private ArrayList<BubbleItem> mCelebrityQueue = new ArrayList<BubbleItem>();
	/** Ids queued or shown, so an item given again is not shown twice. */
	private HashSet<Long> mKnownIds = new HashSet<Long>();
	private boolean mNextIsCelebrity = true;

	private int mSlotWidth;
	private int mSlotHeight;
	private int mGap;
	private int mColumns;
	private int mRows;

	private Handler mHandler = new Handler();
	private boolean mTimerRunning = false;

	private Runnable mDisplayRunnable = new Runnable() {
		@Override
		public void run() {
			displayNewBubble();
			if (mPublicQueue.isEmpty() && mCelebrityQueue.isEmpty()) {
				mTimerRunning = false;
			} else {
				mHandler.postDelayed(this, BUBBLE_INTERVAL_MS);
			}
		}
	};

	private View.OnClickListener mBubbleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onTweetClicked((BubbleView) v);
			}
		}
	};

	public TwitterWallView(Context context) {
		super(context);
		init();
	}

	public TwitterWallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mSlotWidth = (int) (SLOT_WIDTH_DP * density);
		mSlotHeight = (int) (SLOT_HEIGHT_DP * density);
		mGap = (int) (SLOT_GAP_DP * density);
	}

	public void setTweetWallListener(TweetWallListener listener) {
		mListener = listener;
		// Bubbles restored from a location mapping are already showing.
		if (mListener != null && !mBubbles.isEmpty()) {
			mListener.onDisplayingTweets();
		}
	}

	public void setPhotoManager(TwitterPhotoManager photoManager) {
		mPhotoManager = photoManager;
		mPhotoManager.addPhotoRequestListener(this);
		for (BubbleView view : mBubbles.values()) {
			requestPhoto(view);
		}
	}

	/**
	 * The items on the wall by slot, to hand to the next instance after a configuration change.
	 */
	public TreeMap<Integer, BubbleItem> getLocationMapping() {
		TreeMap<Integer, BubbleItem> map = new TreeMap<Integer, BubbleItem>();
		for (Map.Entry<Integer, BubbleView> entry : mBubbles.entrySet()) {
			map.put(entry.getKey(), (BubbleItem) entry.getValue().getTag(R.id.tag_bubble));
		}
		return map;
	}

	public void setLocationMapping(TreeMap<Integer, BubbleItem> map) {
		if (map != null) {
			for (Map.Entry<Integer, BubbleItem> entry : map.entrySet()) {
				mKnownIds.add(entry.getValue().getId());
				placeBubble(entry.getKey(), entry.getValue());
			}
		}
	}

	public void addPublicItems(List<BubbleItem> items) {
		addItems(mPublicQueue, items);
	}

	public void addCelebrityItems(List<BubbleItem> items) {
		addItems(mCelebrityQueue, items);
	}

	private void addItems(ArrayList<BubbleItem> queue, List<BubbleItem> items) {
		for (BubbleItem item : items) {
			if (mKnownIds.add(item.getId())) {
				queue.add(item);
			}
		}
		Collections.sort(queue);
		if (!mTimerRunning && !queue.isEmpty()) {
			mTimerRunning = true;
			mHandler.post(mDisplayRunnable);
		}
	}

	/**
	 * Shows the user's tweet at once, marked as the user's own.
	 */
	public void showUserPostedTweet(Tweet tweet) {
		tweet.setIsUserTweet(true);
		mKnownIds.add(tweet.getId());
		int slot = nextSlot();
		if (slot >= 0) {
			placeBubble(slot, tweet);
		} else {
			// Not laid out yet: it goes first in line.
			mPublicQueue.add(0, tweet);
			if (!mTimerRunning) {
				mTimerRunning = true;
				mHandler.post(mDisplayRunnable);
			}
		}
	}

	/**
	 * Puts the next waiting item on the wall, celebrity and public ones in turn. Does nothing
	 * while nothing waits or the wall has no size yet.
	 */
	public void displayNewBubble() {
		int slot = nextSlot();
		if (slot < 0) {
			return;
		}
		ArrayList<BubbleItem> queue;
		if (mCelebrityQueue.isEmpty() || (!mNextIsCelebrity && !mPublicQueue.isEmpty())) {
			queue = mPublicQueue;
		} else {
			queue = mCelebrityQueue;
		}
		if (queue.isEmpty()) {
			return;
		}
		mNextIsCelebrity = queue == mPublicQueue;
		placeBubble(slot, queue.remove(0));
	}

	/**
	 * The first free slot, or else the one shown longest; -1 before the wall has a size.
	 */
	private int nextSlot() {
		int numSlots = mColumns * mRows;
		for (int slot = 0; slot < numSlots; slot++) {
			if (!mBubbles.containsKey(slot)) {
				return slot;
			}
		}
		for (Integer slot : mDisplayOrder) {
			if (slot < numSlots) {
				return slot;
			}
		}
		return -1;
	}

	private void placeBubble(int slot, BubbleItem item) {
		BubbleView old = mBubbles.remove(slot);
		if (old != null) {
			removeView(old);
			mDisplayOrder.remove(Integer.valueOf(slot));
		}

		BubbleView view = (BubbleView) LayoutInflater.from(getContext()).inflate(R.layout.tweet_text, this, false);
		item.populateView(view);
		view.setTag(R.id.tag_bubble, item);
		view.setOnClickListener(mBubbleClickListener);
		mBubbles.put(slot, view);
		mDisplayOrder.add(slot);
		addView(view);
		requestPhoto(view);

		if (mListener != null) {
			mListener.onDisplayingTweets();
		}
	}

	private void requestPhoto(BubbleView view) {
		if (mPhotoManager != null) {
			Bitmap bitmap = mPhotoManager.requestPhoto((BubbleItem) view.getTag(R.id.tag_bubble));
			if (bitmap != null) {
				view.setPhoto(bitmap);
			}
			mPhotoManager.setDrawingStateHint(this, TwitterPhotoManager.DRAW_STATE_STILL);
		}
	}

	/**
	 * Photo URLs of bubbles on the wall still without their photo, the newest bubble first.
	 */
	public List<String> getPriorityImages() {
		ArrayList<String> urls = new ArrayList<String>();
		for (Integer slot : mDisplayOrder) {
			BubbleView view = mBubbles.get(slot);
			String url = ((BubbleItem) view.getTag(R.id.tag_bubble)).getProfilePhotoUrl();
			if (!view.hasPhoto() && url != null && !urls.contains(url)) {
				urls.add(0, url);
			}
		}
		return urls;
	}

	@Override
	public void onNewPhoto(Bitmap bitmap, String remoteUrl) {
		if (bitmap == null) {
			return;
		}
		for (BubbleView view : mBubbles.values()) {
			BubbleItem item = (BubbleItem) view.getTag(R.id.tag_bubble);
			if (remoteUrl.equals(item.getProfilePhotoUrl())) {
				view.setPhoto(bitmap);
			}
		}
	}

	public void onDestroy() {
		mHandler.removeCallbacks(mDisplayRunnable);
		mTimerRunning = false;
		if (mPhotoManager != null) {
			mPhotoManager.removePhotoRequestListener(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		mColumns = width / mSlotWidth;
		mRows = height / mSlotHeight;
		if (width > 0 && height > 0) {
			mColumns = Math.max(1, mColumns);
			mRows = Math.max(1, mRows);
			int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width / mColumns - mGap), MeasureSpec.AT_MOST);
			int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height / mRows - mGap), MeasureSpec.AT_MOST);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(childWidth, childHeight);
			}
		}
	}

	/**
	 * Each bubble is centred in its slot. A slot beyond the grid (after a change to a smaller
	 * size) keeps its bubble out of sight until the slot is reused.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int numSlots = mColumns * mRows;
		for (Map.Entry<Integer, BubbleView> entry : mBubbles.entrySet()) {
			int slot = entry.getKey();
			BubbleView view = entry.getValue();
			if (slot < numSlots) {
				int slotWidth = (r - l) / mColumns;
				int slotHeight = (b - t) / mRows;
				int left = (slot % mColumns) * slotWidth + (slotWidth - view.getMeasuredWidth()) / 2;
				int top = (slot / mColumns) * slotHeight + (slotHeight - view.getMeasuredHeight()) / 2;
				view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
			} else {
				view.layout(0, 0, 0, 0);
			}
		}
	}
}
