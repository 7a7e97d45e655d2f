package com.ixravia.oneohsix.video;

import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Parsing comes entirely from FeaturedVideosFeed; this type adds only its own cache lifetime.
 */
public class AllVideosFeed extends FeaturedVideosFeed {

	// need to generate a new one every time prototype changes
	private static final long serialVersionUID = -1826765063726390865L;

	/**
	 * One hour, i.e. 3,600,000 ms.
	 */
	public static final long CACHE_LIFETIME = TimeUnit.HOURS.toMillis(1);

	public AllVideosFeed(String stringEntity) throws JSONException,
			ParseException {
		super(stringEntity);
	}
}
