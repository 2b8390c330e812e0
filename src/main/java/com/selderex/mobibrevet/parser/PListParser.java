/*
 * Reads an XML property list from a stream into plain Java objects: dict becomes a LinkedHashMap
 * that keeps key order, array becomes an ArrayList, and leaf tags become Integer, String, Boolean,
 * byte[], Date or Double values. The constructor calls parse straight away, so the result is ready
 * from getRoot once the object exists. parse walks the pull-parser events with a stack of open
 * containers, and pushObjectToTopContainer adds each new value to the container on top. Any
 * exception stops parsing and is only logged, so root keeps whatever had been built up to that
 * point.
 */
package com.selderex.mobibrevet.parser;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class PListParser {

	/**
	 * Set by the plist start tag; any other start tag seen before it makes parse throw.
	 */
	private Boolean isValidPList = false;

	private Stack<Object> stack = null;

	/**
	 * The first container opened; it is only set while null, so it stays the outermost dict or
	 * array.
	 */
	private Object root = null;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);

	public PListParser(InputStream inputStream) {

		// Dates are then read in GMT, to match the literal Z that the pattern expects.
		dateFormat.setTimeZone(TimeZone.getTimeZone("Z"));

		parse(inputStream);
	}

	public Object getRoot() {
		return root;
	}

	public void parse(InputStream inputStream) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();
			boolean done = false;
			// Holds the text of the last key tag read; it is not cleared after use, and it is
			// ignored when the top container is a list.
			String key = null;

			stack = new Stack<Object>();

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					Log.d("PListParser", "Start of the document");
					break;
				case XmlPullParser.END_DOCUMENT:
					Log.d("PListParser", "End of the document");
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();

					if (name.equalsIgnoreCase("plist")) {
						isValidPList = true;
						break;
					} else if (!isValidPList) {
						throw new Exception("File is not a valid PList.");
					} else if (name.equalsIgnoreCase("dict")) {
						Map<String, Object> tmpDict = new LinkedHashMap<String, Object>();
						// Added to its parent before it is pushed, so it does not land inside
						// itself; later values go into it until its end tag pops it.
						pushObjectToTopContainer(key, tmpDict);
						stack.push(tmpDict);
					} else if (name.equalsIgnoreCase("array")) {
						List<Object> tmpArr = new ArrayList<Object>();
						pushObjectToTopContainer(key, tmpArr);
						stack.push(tmpArr);
					} else if (name.equalsIgnoreCase("key")) {
						key = parser.nextText();
					} else {
						if (name.equalsIgnoreCase("integer")) {
							// Integer.valueOf gets the raw text without trimming; a non-number
							// throws and ends the whole parse.
							pushObjectToTopContainer(key, Integer.valueOf(parser.nextText()));
						} else if (name.equalsIgnoreCase("string")) {
							pushObjectToTopContainer(key, parser.nextText());
						} else if (name.equalsIgnoreCase("false")) {
							pushObjectToTopContainer(key, false);
						} else if (name.equalsIgnoreCase("true")) {
							pushObjectToTopContainer(key, true);
						} else if (name.equalsIgnoreCase("data")) {
							byte[] data = Base64.decode(parser.nextText(), Base64.DEFAULT);
							pushObjectToTopContainer(key, data);
						} else if (name.equalsIgnoreCase("date")) {
							Date dt = dateFormat.parse(parser.nextText());
							pushObjectToTopContainer(key, dt);
						} else if (name.equalsIgnoreCase("real")) {
							Double val = Double.parseDouble(parser.nextText().trim());
							pushObjectToTopContainer(key, val);
						} else {
							throw new Exception("Invalid type of tag in PList : " + name);
						}
					}

					// For
					// <plist><dict><key>a</key><array><integer>1</integer></array></dict></plist>,
					// the dict is the first container peeked here, so root ends as {a=[1]}.
					if (root == null) {
						root = stack.peek();
					}

					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();

					// Only container end tags pop the stack; nextText has already consumed the end
					// tag of each leaf.
					if (name.equalsIgnoreCase("dict") || name.equalsIgnoreCase("array")) {
						if (!stack.empty()) {
							stack.pop();
						}
					} else if (name.equalsIgnoreCase("plist")) {
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e("PListParser", "An exception has occurred : " + e.getMessage());
			e.printStackTrace();
		}

	}

	private void pushObjectToTopContainer(String key, Object object) {
		if (!stack.empty()) {
			Object topContainer = stack.peek();
			if (topContainer != null) {
				if (topContainer instanceof ArrayList) {
					List<Object> array = (ArrayList<Object>) topContainer;
					array.add(object);
				} else if (topContainer instanceof LinkedHashMap) {
					Map<String, Object> dict = (LinkedHashMap<String, Object>) topContainer;
					dict.put(key, object);
				}
			}
		}
	}

}
