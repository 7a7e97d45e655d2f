/*
 * Parses the home-screen JSON feed into countdown times, a show duration and a list of timed
 * buttons, and picks which buttons apply right now. The constructor reads every field and derives
 * the west-coast start from the east-coast start plus a delay in minutes. It also stores that
 * delay in shared preferences, where getWestCoastDelay reads it back. getValidButtons shifts the
 * current time back by that delay on the west coast, then keeps, for each position, the latest
 * button whose time has passed. shouldRedownload reports when the parse is more than two minutes
 * old.
 */
package com.ixravia.oneohsix.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixravia.oneohsix.BaseFeed;
import com.ixravia.oneohsix.Util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Screen config feed parser
 * 
 */

@SuppressWarnings("unused")
public class HomeFeed extends BaseFeed implements Serializable 
{
	private static final String TAG = "HomeConfig";
	private static final long serialVersionUID = 2735813726524224965L;
	private static final String HOME_CONFIG_FILE = "HomeConfig";
	private static final String HOME_CONFIG_WEST_COAST_DELAY = "westCoastDelay";
	
	public static final long CACHE_LIFETIME = 1000 * 60 * 20; // 20 minutes
	private static final long TIME_BETWEEN_PARSES = 1000 * 60 * 2;// 2 minutes
	
	private static final int DEFAULT_DURATION = 120;
	
	//-- JSON attribute names
	private static final String TIMESTAMP = "ts";
	private static final String EAST_COAST_START = "east_coast_start";
	private static final String WEST_DELAY = "west_delay";
	private static final String COUNTDOWN_DELAY = "countdown_delay";
	private static final String HM_UP_START = "hm_up_start";
	private static final String HM_UP_END = "hm_up_end";
	private static final String RESET = "reset";
	private static final String BUTTONS = "buttons";
	private static final String DURATION= "show_duration";
	
	public Date timestamp;
	public Date eastCoastStart;
	public Date westCoastStart;
	public int westCoastDelay;
	public int countdownDelay;
	public Date heatMapUpStart;
	public Date heatMapUpEnd;
	public boolean reset;
	private List<Button> buttons;
	private int duration;
	private boolean mIsWestCoast;
	private long mParseTime;

	/**
	 * Create a new HomeFeed from the raw JSON data 
	 * @param raw the JSON to be parsed
	 * @throws ParseException thrown if there is a date parse error
	 * @throws JSONException thrown if there is a JSON parse error 
	 */

	public HomeFeed(String raw, Context context) throws JSONException, ParseException
	{
		// Every key except show_duration is required; a missing key or a malformed date throws out
		// of the constructor.
		JSONObject root = new JSONObject(raw);

		// Read once per parse; the same flag selects the countdown date and the time shift in
		// getValidButtons.
		mIsWestCoast = Util.isWestCoast();
		Log.d(TAG, "West coast: "+mIsWestCoast);
		
		timestamp = parseDateString(root.getString(TIMESTAMP));
		eastCoastStart = parseDateString(root.getString(EAST_COAST_START));
		westCoastDelay = root.getInt(WEST_DELAY);
		countdownDelay = root.getInt(COUNTDOWN_DELAY); 
		heatMapUpStart = parseDateString(root.getString(HM_UP_START));
		heatMapUpEnd = parseDateString(root.getString(HM_UP_END));
		reset = root.getBoolean(RESET);
		duration = root.optInt(DURATION, DEFAULT_DURATION); 
		
		westCoastStart = new Date();
		// The delay is in minutes: an east start of 20:00 with a delay of 180 gives a west start
		// of 23:00.
		westCoastStart.setTime(eastCoastStart.getTime() + 1000 * 60 * westCoastDelay);
		
		// Each successful parse overwrites the stored delay.
		storeWestCoastDelay(context, westCoastDelay);
		
		buttons = loadButtons(root.getJSONArray(BUTTONS));
		
		// The parse time is what shouldRedownload measures against.
		mParseTime = System.currentTimeMillis();
	}
	
	private List<Button> loadButtons(JSONArray raw) throws JSONException
	{
		List<Button> result = new ArrayList<Button>();
		for(int i = 0; i < raw.length(); i++)
		{
			Button b = new Button();
			JSONObject rawButton = raw.getJSONObject(i);
			
			b.position = rawButton.getInt(Button.POSITION);
			b.imageUrl = rawButton.getString(Button.IURL);
			b.action = rawButton.getString(Button.ACTION);
			
			try
			{
				// A missing or unparsable time leaves the button's time null; the button is still
				// added, but getValidButtons skips it.
				String rawDate = rawButton.getString(Button.TIME);
				b.time = parseDateString(rawDate);
			}
			catch(Exception e)
			{
				Log.w(TAG, "parse error", e);
			}
			result.add(b);
		}
		return result;
	}
	
	public List<Button> getValidButtons()
	{
		HashMap<Integer, Button> map = new HashMap<Integer, Button>();
		Date now = new Date();
		
		if ( mIsWestCoast )
		{
			// Example: a delay of 180 at 22:00 local time makes now 19:00, so west-coast users see
			// buttons three hours behind the east-coast schedule.
			now.setTime( now.getTime() - (westCoastDelay * 1000 * 60));
		}
		
		for (Button b : buttons)
		{
			Integer pos = b.position;
			//-- Buttons whose time failed to parse are skipped
			if (b.time != null && now.after(b.time))
			{
				// For each position, keeps the button with the latest time before now; with times
				// of 18:00 and 19:00 and now at 19:30, the 19:00 button wins whatever the list
				// order.
				Button previous = map.get(pos);
				if (previous == null)
				{
					if (b.time.before(now))
					{
						map.put(b.position, b);
					}
				}
				else
				{
					if (b.time.before(now) && b.time.after(previous.time))
					{
						map.put(b.position, b);
					}
				}
			}
		}
		
		Log.d(TAG, "found " + map.size() + " valid buttons");
		// The list order follows the HashMap and not the position, so callers key each button by
		// its own position.
		return new ArrayList<Button>(map.values());
	}
	
	public Date getCountdown()
	{
		return (mIsWestCoast ? westCoastStart : eastCoastStart);
	}
	
	
    public static void storeWestCoastDelay( Context context, int delay )
    {
        //-- Save the west coast delay to recall later
        SharedPreferences settings = context.getSharedPreferences(HOME_CONFIG_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(HOME_CONFIG_WEST_COAST_DELAY, delay);
        editor.commit();
    }
    
    public static int getWestCoastDelay( Context context )
    {
        SharedPreferences prefs = context.getSharedPreferences(HOME_CONFIG_FILE, Context.MODE_PRIVATE);
        
        // Returns 180 when no feed has been parsed yet on this device.
        return prefs.getInt(HOME_CONFIG_WEST_COAST_DELAY, 180);
    }
    
    public boolean shouldRedownload()
    {
        // True once more than two minutes have passed since the constructor ran.
        return (System.currentTimeMillis() - mParseTime) > TIME_BETWEEN_PARSES;
    }
    
    public int getDuration()
    {
        return duration;
    }
    /**
     * One grid button entry: its 1-based position, image URL, action string, and an activation
     * time that may be null.
     */
    static class Button implements Serializable 
	{
		private static final String POSITION = "position";
		private static final String IURL = "iURL";
		private static final String ACTION = "action";
		private static final String TIME = "time";
	
		private int position;
		private String imageUrl;
		private String action;
		private Date time;
		
		public int getPosition() 
		{
			return position;
		}
		
		public String getImageUrl() 
		{
			// Blank or whitespace-only URLs are returned as null, so callers can skip loading an
			// image.
			return imageUrl.trim().length() == 0? null: imageUrl;
		}
		
		public String getAction() 
		{
			return action;
		}
		
		public Date getDate()
		{
			return time;
		}
	}
}
