package com.selderex.mobibrevet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selderex.mobibrevet.test.JavaScriptInterface;
import com.selderex.mobibrevet.view.CustomWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host's part: starts the app as a phone does (SplashActivity, then the activity it
 * opens), lets time pass and taps views. It holds no class, layout or data of the app.
 */
public class AppDriver {

	public SplashActivity splash;
	public MainActivity main;
	public ActivityController<MainActivity> mainController;

	/** Runs the main looper for the given host time, in small steps so background tasks can post back. */
	public static void idle(long ms) {
		for (long t = 0; t <= ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Idles in short real-time steps until the activity starts another one, then returns its intent. */
	public static Intent waitForStartedActivity(Activity activity, long hostMs) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hostMs));
		}
		throw new AssertionError("no activity started by " + activity);
	}

	/** The launcher start: splash, its tasks and its 3 s, then MainActivity with the intent the splash fired. */
	public MainActivity start() throws InterruptedException {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = waitForStartedActivity(splash, 100);
		mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = mainController.get();
		idle(500);
		return main;
	}

	/** A finger reaches only a view that is shown: itself and its ancestors visible, in a window. */
	private static void assertShown(View view) {
		if (!view.isShown()) throw new AssertionError(view + " is not shown");
	}

	/** Clicks a view and lets the looper run the resulting transactions. */
	public static void tap(View view) {
		assertShown(view);
		view.performClick();
		idle(300);
	}

	/** Clicks a list row the way a finger does. */
	public static void tapRow(AdapterView<?> list, int position) {
		assertShown(list);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle(300);
	}

	/** Visible texts of a view tree, top to bottom in tree order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** The first descendant view showing exactly this text. */
	public static View viewWithText(View root, String text) {
		if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = viewWithText(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Drops the app's static singletons (closing an open database) so a test starts from a fresh app. */
	public static void resetSingletons() throws Exception {
		String[] names = {"PListTools", "DataMethods", "GlobalPreferences", "SessionSave", "AllProgress", "AdsHelper"};
		for (String name : names) reset(Class.forName("com.selderex.mobibrevet.helper." + name));
		reset(Class.forName("com.selderex.mobibrevet.trophy.TrophiesDialogs"));
	}

	private static void reset(Class<?> c) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField("uniqueInstance");
		f.setAccessible(true);
		Object o = f.get(null);
		if (o instanceof AutoCloseable) ((AutoCloseable) o).close();
		f.set(null, null);
	}

	/** Taps the view showing this text as a finger would: its nearest ancestor with a click listener, or the list row holding it. */
	public static void tapText(View root, String text) {
		View v = viewWithText(root, text);
		if (v == null) throw new AssertionError("nothing shows " + text);
		assertShown(v);
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				tap(v);
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				idle(300);
				return;
			}
		}
		throw new AssertionError(text + " cannot be tapped");
	}

	/** Opens a test of the shown list and answers its questions (score, total pairs), closing each explanation, up to the bilan. */
	public static void play(MainActivity main, String title, int... answers) {
		tapText(main.getWindow().getDecorView(), title);
		for (int i = 0; i < answers.length; i += 2) {
			Dialog why = answer(main, answers[i], answers[i + 1]);
			if (why.isShowing()) tap(why.findViewById(R.id.test_popup_close_button));
			tap(main.findViewById(R.id.btn_test_next));
		}
	}

	/** The test page loads, validate runs validateTest(), and the page's script reports its score. */
	public static Dialog answer(MainActivity main, int score, int total) {
		WebView web = firstOfType(main.getWindow().getDecorView(), CustomWebView.class);
		// the host finishes the page load (the 4.18.1 shadow's performSuccessfulPageLoadClientCallbacks would also fire on javascript: URLs)
		shadowOf(web).getWebViewClient().onPageStarted(web, "file:///android_asset/www/", null);
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/");
		tap(main.findViewById(R.id.btn_test_validate));
		if (!"javascript:validateTest()".equals(shadowOf(web).getLastLoadedUrl())) throw new AssertionError("validate ran no validateTest()");
		((JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).handleScore(score, total);
		idle(1100);
		return ShadowDialog.getLatestDialog();
	}

	/** The first descendant view of this class, in tree order. */
	public static <T extends View> T firstOfType(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = firstOfType(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
