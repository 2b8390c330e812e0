/*
 * Holds app-wide settings as static constants: timings in milliseconds or seconds as marked,
 * layout sizes, screen and content ids, trophy ids, subject codes and HTML head fragments. Each
 * no-argument HTML_* builder passes width 0, which leaves out the viewport meta tag.
 * getDeviceWidth, getViewportWidth and getWVInitialScale chain together: the viewport width is
 * derived from the device pixel width and vertical dpi, and the initial scale compares the usable
 * device width with that viewport.
 */
package com.selderex.mobibrevet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class Constants {
	//Constantes portant sur les popup des parcours guidés
	public static final long ADS_DISPLAY_TIME_INTERVAL = 24 * 60 * 60 * 1000; //24h
	public static final int MAX_DAYS_BEFORE_NEXT_TEST = 15; //15j
	public static final String ADS_JSON_IMAGE_KEY = "image-Android";
	/**
	 * Given in seconds, unlike the millisecond popup timings around it.
	 */
	public static final int ADS_SPLASH_DURATION = 5; //Durée de la publicité en s.
	public static final int NEXT_TEST_POPUP_DELAY = 3000; //Durée d'attente avant l'apparition de la popup de nouveau test.
	public static final int NEXT_TEST_POPUP_DURATION = 5000; //Durée de la popup de nouveau test.
	public static final int TROPHY_POPUP_DURATION = 8000; //Durée de la popup de trophée gagné.
	public static final int IMCWHY_POPUP_DELAY = 1000; //Apparition du popup de L'iMC, c'est quoi ?
	
	//Constantes UNIVERSELLES des moteurs
	public static final String FONT_FONT_AWESOME = "fonts/FontAwesome.ttf";
	public static final String FONT_FONTELLO = "fonts/fontello.ttf";
	public static final String MATICON_PREFIX = "maticon_";
	/**
	 * Prefix that maps to the assets/www folder bundled in the app.
	 */
	public static final String ASSETS_BASE_URL = "file:///android_asset/www/";
	public static final int TREE_PADDING_TOP = 5;
	public static final int TREE_PADDING_RIGHT = 5;
	public static final int TREE_PADDING_BOTTOM = 0;
	public static final int TREE_PADDING_LEFT = 5;
	public static final int TABBAR_HEIGHT = 52;
	public static final int NAV_BAR_HEIGHT = 44;
	public static final int TREE_ROW_HEIGHT = 44;
	public static final int TREE_SECTION_HEIGHT = 53;
	public static final int TREE_SEPARATOR_HEIGHT = 15;
	public static final int SPLASH_DURATION = 3000;
	public static final int AUDIO_TREE_PADDING_TOP = 5;
	public static final int AUDIO_TREE_PADDING_RIGHT = 5;
	public static final int AUDIO_TREE_PADDING_BOTTOM = 0;
	public static final int AUDIO_TREE_PADDING_LEFT = 5;
	/**
	 * Written as products: 2 × 20 = 40 and 2 × 24 = 48.
	 */
	public static final int WEL_CONT_CELL_HEIGHT = (2 * 20);
	public static final int WEL_SUBJ_CELL_HEIGHT = (2 * 24);
	public static final int WEL_SUBJ_DIV_HEIGHT = 15;
	public static final int WEL_SUBJ_PADDING_TOP = 5;
	public static final int WEL_SUBJ_PADDING_RIGHT = 5;
	public static final int WEL_SUBJ_PADDING_BOTTOM = 0;
	public static final int WEL_SUBJ_PADDING_LEFT = 5;
	public static final int WEL_TRAINING_CHOICE_SEPARATOR_HEIGHT = 15;
	public static final int WEL_TRAINING_CHOICE_PADDING_TOP = 15;
	public static final int WEL_TRAINING_CHOICE_PADDING_RIGHT = 5;
	public static final int WEL_TRAINING_CHOICE_PADDING_BOTTOM = 0;
	public static final int WEL_TRAINING_CHOICE_PADDING_LEFT = 5;
	public static final int WEL_TROPHIES_LIST_ITEM_PADDING_TOP =  5;
	public static final int WEL_TROPHIES_LIST_ITEM_PADDING_RIGHT = 0;
	public static final int WEL_TROPHIES_LIST_ITEM_PADDING_BOTTOM = 5;
	public static final int WEL_TROPHIES_LIST_ITEM_PADDING_LEFT = 0;
	public static final int WEL_TROPHIES_LIST_PADDING_TOP = 0;
	public static final int WEL_TROPHIES_LIST_PADDING_RIGHT = 15;
	public static final int WEL_TROPHIES_LIST_PADDING_BOTTOM = 0;
	public static final int WEL_TROPHIES_LIST_PADDING_LEFT = 15;
	
	//Constantes spécifiques du moteur iMC
	public final static int TRAINING_VIEW_ID = 100;
	public final static int SIMULATOR_VIEW_ID = 101;
	public final static int HEALTH_VIEW_ID = 102;
	public final static int TROPHY_VIEW_ID = 103;
	/**
	 * Content indices 0 to 4; the health tab passes IMCDOC_CONTENT_INDEX.
	 */
	public static final int IMCDOC_CONTENT_INDEX = 0;
	public static final int SOUND_CONTENT_INDEX = 1;
	public static final int LEXICON_CONTENT_INDEX = 2;
	public static final int TEST_CONTENT_INDEX = 3;
	public static final int METHODOLOGY_CONTENT_INDEX = 4;
	public static final String HEALTH_SUBJECT_ID = "coaching";
	/**
	 * Derived from the subject id, giving coaching.db.
	 */
	public static final String HEALTH_SUBJECT_DB = HEALTH_SUBJECT_ID + ".db";
	public static final String HEALTH_SUFFIXE = "_coaching";
	/**
	 * Each trophy id equals the number in its name; ids 1 to 19 and 22 to 69 are listed, in text
	 * order rather than numeric order.
	 */
	public static final int TROPHY10_ID = 10;
	public static final int TROPHY11_ID = 11;
	public static final int TROPHY12_ID = 12;
	public static final int TROPHY13_ID = 13;
	public static final int TROPHY14_ID = 14;
	public static final int TROPHY15_ID = 15;
	public static final int TROPHY16_ID = 16;
	public static final int TROPHY17_ID = 17;
	public static final int TROPHY18_ID = 18;
	public static final int TROPHY19_ID = 19;
	public static final int TROPHY1_ID = 1;
	public static final int TROPHY22_ID = 22;
	public static final int TROPHY23_ID = 23;
	public static final int TROPHY24_ID = 24;
	public static final int TROPHY25_ID = 25;
	public static final int TROPHY26_ID = 26;
	public static final int TROPHY27_ID = 27;
	public static final int TROPHY28_ID = 28;
	public static final int TROPHY29_ID = 29;
	public static final int TROPHY2_ID = 2;
	public static final int TROPHY30_ID = 30;
	public static final int TROPHY31_ID = 31;
	public static final int TROPHY32_ID = 32;
	public static final int TROPHY33_ID = 33;
	public static final int TROPHY34_ID = 34;
	public static final int TROPHY35_ID = 35;
	public static final int TROPHY36_ID = 36;
	public static final int TROPHY37_ID = 37;
	public static final int TROPHY38_ID = 38;
	public static final int TROPHY39_ID = 39;
	public static final int TROPHY3_ID = 3;
	public static final int TROPHY40_ID = 40;
	public static final int TROPHY41_ID = 41;
	public static final int TROPHY42_ID = 42;
	public static final int TROPHY43_ID = 43;
	public static final int TROPHY44_ID = 44;
	public static final int TROPHY45_ID = 45;
	public static final int TROPHY46_ID = 46;
	public static final int TROPHY47_ID = 47;
	public static final int TROPHY48_ID = 48;
	public static final int TROPHY49_ID = 49;
	public static final int TROPHY4_ID = 4;
	public static final int TROPHY50_ID = 50;
	public static final int TROPHY51_ID = 51;
	public static final int TROPHY52_ID = 52;
	public static final int TROPHY53_ID = 53;
	public static final int TROPHY54_ID = 54;
	public static final int TROPHY55_ID = 55;
	public static final int TROPHY56_ID = 56;
	public static final int TROPHY57_ID = 57;
	public static final int TROPHY58_ID = 58;
	public static final int TROPHY59_ID = 59;
	public static final int TROPHY5_ID = 5;
	public static final int TROPHY60_ID = 60;
	public static final int TROPHY61_ID = 61;
	public static final int TROPHY62_ID = 62;
	public static final int TROPHY63_ID = 63;
	public static final int TROPHY64_ID = 64;
	public static final int TROPHY65_ID = 65;
	public static final int TROPHY66_ID = 66;
	public static final int TROPHY67_ID = 67;
	public static final int TROPHY68_ID = 68;
	public static final int TROPHY69_ID = 69;
	public static final int TROPHY6_ID = 6;
	public static final int TROPHY7_ID = 7;
	public static final int TROPHY8_ID = 8;
	public static final int TROPHY9_ID = 9;
	public static final String HTML_END = "</body></html>";
	/**
	 * Closes a test page with a startGameHr div, followed by the shared body and html closing
	 * tags.
	 */
	public static final String HTML_TEST_END = "<div class='startGameHr'/>" + HTML_END;
	public static final String LEXICON_TITLE = "Concepts clés";
	public static final int MIN_DISTANCE_SWIPE_PERCENT = 40; //Largeur minimale d'un swipe en % de la largeur du device (ex: 40 = 40% de la largeur)
	public static final int MAX_SCORE = 20;
	
	//Constantes spécifiques aux Selderex
	public static final String MATHEMATICS_SUBJECT_ID = "mat";
	/**
	 * Three-letter subject codes, like the mathematics one just above.
	 */
	public static final String PHY_SUBJECT_ID = "phy";
	public static final String SVT_SUBJECT_ID = "svt";
	public static final String FRENCH_SUBJECT_ID = "fra";
	public static final String ENGLISH_SUBJECT_ID = "ang";
	public static final String HISTORY_SUBJECT_ID = "his";
	public static final String GEOGRAPHY_SUBJECT_ID = "geo";
	public static final String TEC_SUBJECT_ID = "tec";
	public static final String PHILOSOPHY_SUBJECT_ID = "phi";
	public static final String EMC_SUBJECT_ID = "emc";
	public static final String SES_SUBJECT_ID = "ses";
	public static final String EDC_SUBJECT_ID = "edc";
	public static final String PCH_SUBJECT_ID = "pch";
	
	public static final String HTML_BEGIN()
	{
		// Width 0 makes the one-argument form omit the viewport meta tag.
		return HTML_BEGIN(0);
	}
	
	public static final String HTML_BEGIN(int iPxWidth)
	{
		// A positive width adds a viewport meta, for example 480 gives width=480;
		// initial-scale=1.0; zero or a negative width adds nothing. The stylesheet and script
		// paths are relative, so they resolve against the base URL the page is loaded with.
		return( "<html><head>" 
				+ ( iPxWidth <= 0 ? "" : "<meta name='viewport' content='width=" + iPxWidth + "; initial-scale=1.0' />" )
				+ "<link rel='StyleSheet' href='css/imcdoc.css' type='text/css' /><script type='text/javascript' src='js/imcdoc.js'></script></head><body>" );
	}
	
	public static final String HTML_TEST_BEGIN()
	{
		return HTML_TEST_BEGIN(0);
	}
	
	public static final String HTML_TEST_BEGIN(int iPxWidth)
	{
		// Unlike HTML_BEGIN, this head declares UTF-8 and its viewport carries only the width.
		// Scripts run in the order listed, so jQuery loads before jQuery UI and before the plugins
		// and test scripts that build on it.
		return( "<html><head>" 
				+ "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
				+ ( iPxWidth <= 0 ? "" : "<meta name='viewport' content='width=" + iPxWidth + "' />" )
				+ "<link rel='stylesheet' href='css/imcdoc.css' type='text/css' /><link rel='stylesheet' href='css/imctest.css' type='text/css' />"
				+ "<script type='text/javascript' src='js/jquery-3.4.1.min.js'></script>"
				+ "<script type='text/javascript' src='js/jquery-ui.min.js'></script>"
				+ "<script type='text/javascript' src='js/jquery.bind.js'></script>"
				+ "<script type='text/javascript' src='js/jquery.libImctests.js'></script>"
				+ "<script type='text/javascript' src='js/imctests.js'></script>"
				+ "<script type='text/javascript' src='js/ui/jquery.ui.core.js'></script>"
				+ "<script type='text/javascript' src='js/ui/jquery.ui.widget.js'></script>"
				+ "<script type='text/javascript' src='js/ui/jquery.ui.mouse.js'></script>"
				+ "<script type='text/javascript' src='js/ui/jquery.ui.position.js'></script>"
				+ "<script type='text/javascript' src='js/ui/jquery.ui.draggable.js'></script>"
				+ "<script type='text/javascript' src='js/ui/jquery.ui.droppable.js'></script>"
				+ "<script type='text/javascript' src='js/ui/jquery.effects.core.js'></script>"
				+ "<script type='text/javascript' src='js/jquery.ui.touch.js'></script>"
				+ "</head><body>" );
	}
		
	public static final String HTML_TEST_BEGIN_NO_JS()
	{
		return HTML_TEST_BEGIN_NO_JS(0);
	}
	
	public static final String HTML_TEST_BEGIN_NO_JS(int iPxWidth)
	{
		// Same head as HTML_TEST_BEGIN, with both stylesheets, but without any script tags.
		return( "<html><head>" 
				+ "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
				+ ( iPxWidth <= 0 ? "" : "<meta name='viewport' content='width=" + iPxWidth + "' />" )
				+ "<link rel='stylesheet' href='css/imcdoc.css' type='text/css' /><link rel='stylesheet' href='css/imctest.css' type='text/css' />"
				+ "</head><body>" );
	}
	
	/**
	 * Display.getSize needs API 13, so the lint warning is suppressed; the SDK check below calls
	 * it only from API 13 up and falls back to getWidth below that.
	 */
	@SuppressLint("NewApi")
	public final static int getDeviceWidth( Context ctx )
	{
		WindowManager wm = (WindowManager) ctx.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		int deviceWidth = 0;
		if ( Build.VERSION.SDK_INT >= 13 )
		{
			Point size = new Point();
			display.getSize( size );
			deviceWidth = size.x;
		} else
			deviceWidth = display.getWidth();
		
		return deviceWidth;
	}
	
	public final static int getViewportWidth( Context ctx  )
	{
		
		int deviceWidth = getDeviceWidth( ctx );
		DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService( Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics( metrics );
        
		// deviceWidth × 4 × 120 is computed as an int, then divided by the float ydpi and
		// truncated. Example: 720 px at ydpi 320 gives 345,600 / 320 = 1080.
		return ( (int) ( deviceWidth * 4 * 120 / metrics.ydpi ) );
	}
	
	public final static int getWVInitialScale ( Context ctx, View view )
	{
		float vpWidth = (float) getViewportWidth( ctx ); //largeur du page HTML
		// Usable width leaves out the vertical scrollbar of the given view.
		float deviceWidth = (float) getDeviceWidth( ctx ) - view.getVerticalScrollbarWidth();
		float initialScale = deviceWidth / vpWidth * 100.0f;
		// Percentage of the viewport that fits on screen, rounded and then reduced by one.
		// Example: 720 usable px against a 1080 viewport gives 66.67, rounded to 67, returned as
		// 66.
		return ( Math.round(initialScale) - 1 );
	}
	
	public static int pxToDp( int pxSize, Context ctx )
	{
		// applyDimension with COMPLEX_UNIT_DIP treats pxSize as a dp value and returns pixels,
		// value × density truncated; for example 44 at density 2.0 gives 88.
		return ( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxSize, ctx.getResources().getDisplayMetrics() ) );
	}
}
