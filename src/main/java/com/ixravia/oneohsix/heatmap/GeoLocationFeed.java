/*
 * Turns a geocoding JSON response into a city and state. The constructor walks each result's
 * address components and matches their type strings. For the locality, the second-level area and
 * the first-level area it keeps the short name, or the long name when no short name exists. The
 * getters then read those fields, and the city falls back from the locality to the second-level
 * area.
 */
package com.ixravia.oneohsix.heatmap;

import com.ixravia.oneohsix.BaseFeed;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationFeed extends BaseFeed {
   private static final String ADDRESS_COMPONENTS    = "address_components";
   private static final String LONG_NAME             = "long_name";
   private static final String RESULTS               = "results";
   private static final String SHORT_NAME            = "short_name";
   private static final String TYPES                 = "types";

   private static final String ADMIN_LEVEL_1         = "administrative_area_level_1";
   private static final String ADMIN_LEVEL_2         = "administrative_area_level_2";
   private static final String LOCALITY              = "locality";

   private String              admin_area_2;
   private String              locality;
   private String              state;

   public GeoLocationFeed(String jsonString) throws JSONException,
         ParseException {
      JSONObject json = new JSONObject(jsonString);
      JSONArray results = json.getJSONArray(RESULTS);
      // Scanning stops once both state and locality are set; admin_area_2 plays no part in
      // stopping. A later matching component overwrites an earlier one until then.
      for (int i = 0; i < results.length() && (state == null || locality == null); ++i) {
         JSONObject result = (JSONObject) results.get(i);
         JSONArray address_components = result.getJSONArray(ADDRESS_COMPONENTS);

         for (int j = 0; j < address_components.length()
               && (state == null || locality == null); ++j) {
            JSONObject component = address_components.getJSONObject(j);
            // Matching is a substring test on the types value, so one component can set several
            // fields.
            String type = component.getString(TYPES);
            if (type.contains(LOCALITY)) {
               // optString with a null default gives null only when short_name is absent; the
               // long_name fallback then gives an empty string if that is absent too.
               locality = component.optString(SHORT_NAME, null);
               if (locality == null) {
                  locality = component.optString(LONG_NAME);
               }
            }
            if (type.contains(ADMIN_LEVEL_2)) {
               admin_area_2 = component.optString(SHORT_NAME, null);
               if (admin_area_2 == null) {
                  admin_area_2 = component.optString(LONG_NAME);
               }
            }
            if (type.contains(ADMIN_LEVEL_1)) {
               state = component.optString(SHORT_NAME, null);
               if (state == null) {
                  state = component.optString(LONG_NAME);
               }
            }
         }
      }
   }

   /**
    * Known means a first-level area was found, even if the city is still null.
    */
   public boolean isKnown() {
      return state != null;
   }

   public String getCity() {
      return locality != null ? locality : admin_area_2;
   }

   public String getState() {
      return state;
   }

   /**
    * For example, locality "Austin" and state "TX" give "Austin, TX"; with no locality and no
    * second-level area, only the state is returned.
    */
   public String getCityState() {
      if (locality != null) {
         return locality + ", " + state;
      }

      if (admin_area_2 != null) {
         return admin_area_2 + ", " + state;
      }

      return state;
   }
}
