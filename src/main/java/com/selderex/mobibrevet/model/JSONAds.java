/*
 * Parses the ads JSON text into a list of AdsInfos plus two cache fields, which stay on the
 * instance for later reads. The stream overload reads the whole stream into bytes, decodes it as
 * UTF-8 and passes the string to the string overload. That overload clears the previous state
 * first, so each load replaces the old data and never merges with it. A JSON syntax or type error
 * resets everything to the empty state. A date that fails to parse only drops the date.
 */
package com.selderex.mobibrevet.model;

import com.selderex.mobibrevet.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Content of the ads JSON file:
 * {"cacheExpiration": seconds, "expirationDate": "yyyy-MM-dd'T'HH:mm:ss'Z'" (optional),
 *  "ads": [{"image-Android": url or resource id, "link": url, "duration": seconds}]}.
 * An empty instance (no data or bad JSON) has no ads and a cacheExpiration of 0.
 */
public class JSONAds {

	private int cacheExpiration = 0;
	private Date expirationDate = null;
	private final List<AdsInfos> ads = new ArrayList<AdsInfos>();

	/**
	 * The caller keeps the stream: it is read to its end but not closed here.
	 */
	public void loadDataOfJSON(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = inputStream.read(buffer)) != -1) out.write(buffer, 0, n);
		// Decoding happens only after all bytes are collected, so a multibyte UTF-8 character
		// split across two 4096-byte reads stays whole.
		loadDataOfJSON(out.toString("UTF-8"));
	}

	public void loadDataOfJSON(String json) {
		cacheExpiration = 0;
		expirationDate = null;
		ads.clear();
		if (json == null) return;
		try {
			JSONObject root = new JSONObject(json);
			JSONArray array = root.optJSONArray("ads");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject ad = array.getJSONObject(i);
					if (ad.isNull(Constants.ADS_JSON_IMAGE_KEY)) continue; // pas d'image, rien à afficher
					// A missing or JSON-null link gives a null link. A missing duration falls back
					// to Constants.ADS_SPLASH_DURATION.
					ads.add(new AdsInfos(ad.getString(Constants.ADS_JSON_IMAGE_KEY),
							ad.isNull("link") ? null : ad.getString("link"),
							ad.optInt("duration", Constants.ADS_SPLASH_DURATION)));
				}
			}
			if (!root.isNull("expirationDate")) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				// The trailing Z is matched as a literal, so UTC has to be set here. Without it
				// the device time zone would shift the parsed instant.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					expirationDate = format.parse(root.getString("expirationDate"));
				} catch (ParseException e) {
					expirationDate = null;
				}
			}
			cacheExpiration = root.optInt("cacheExpiration", 0);
		} catch (JSONException e) {
			// This also drops ads already added before the failing entry, so a half-read file
			// never leaves a partial list.
			cacheExpiration = 0;
			expirationDate = null;
			ads.clear();
		}
	}

	/** Null when the index is out of range. */
	public AdsInfos getAdsItem(int index) {
		return index >= 0 && index < ads.size() ? ads.get(index) : null;
	}

	public List<AdsInfos> getAds() {
		return ads;
	}

	public int getCacheExpiration() {
		return cacheExpiration;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	@Override
	public String toString() {
		return "JSONAds[cacheExpiration=" + cacheExpiration + ", expirationDate=" + expirationDate + ", ads=" + ads + "]";
	}
}
