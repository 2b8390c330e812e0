/*
 * Tests settings, reset, the exam calendar and the dashboard's next-exam popup with no active
 * network, so every start shows the default splash. clock() moves the wall clock the app reads
 * before or between dashboard showings. popup() steps the looper through the popup's show and hide
 * times. Tests seed and inspect the database and shared preferences directly to check what reset
 * clears and keeps.
 */
package com.selderex.mobibrevet;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibrevet.helper.DataMethods;

import java.time.Duration;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and calendar, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
// the app's System.currentTimeMillis() then reads the host clock that SystemClock.setCurrentTimeMillis sets
@Config(instrumentedPackages = "com.selderex.mobibrevet")
public class SettingsAndCalendarTest {

	/**
	 * JUnit creates a new instance per test, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void freshAppWithoutNetwork() throws Exception {
		AppDriver.resetSingletons();
		// whether an ad server answers on this machine decides nothing here: the default splash
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private static void clock(String instant) {
		// The assertion makes sure the clock actually took the requested time.
		assertTrue(SystemClock.setCurrentTimeMillis(Instant.parse(instant).toEpochMilli()));
	}

	private static View center(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.centerInnerLayout_id).getView();
	}

	private static String progressOf(MainActivity main, String subject) {
		View title = AppDriver.viewWithText(center(main), subject);
		// The progress label is looked up in the parent of the subject's title view.
		return ((TextView) ((View) title.getParent()).findViewById(R.id.subject_header_progress_label)).getText().toString();
	}

	private static void answerReset(MainActivity main, int button) {
		AppDriver.tap(main.findViewById(R.id.btn_reset));
		// Presses the given button on the confirmation dialog the reset button opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppDriver.idle(300);
	}

	/** The popup's text when the dashboard, just shown, shows it 3 s later for 5 s; null when it stays hidden. */
	private static String popup(MainActivity main) {
		View header = main.findViewById(R.id.popup_header);
		// idle runs one more 50 ms step than ms/50, so this advances 2350 ms and the next call
		// advances 550 ms more; by 2900 ms the popup must have appeared, or it never does.
		AppDriver.idle(2300);
		assertEquals(View.GONE, header.getVisibility());
		AppDriver.idle(500);
		if (header.getVisibility() == View.GONE) {
			AppDriver.idle(6000);
			assertEquals(View.GONE, header.getVisibility());
			return null;
		}
		String text = ((TextView) main.findViewById(R.id.popup_title)).getText().toString();
		// Here 4450 ms pass with the popup still up, and then 550 ms more hide it.
		AppDriver.idle(4400);
		assertEquals(View.VISIBLE, header.getVisibility());
		AppDriver.idle(500);
		assertEquals(View.GONE, header.getVisibility());
		return text;
	}

	@Test
	public void settingsShowTheLegalPageAndTheConfirmedResetClearsProgress() throws Exception {
		MainActivity main = app.start();
		AppDriver.tapText(center(main), "Français");
		AppDriver.tapText(center(main), "Cours");
		AppDriver.tapText(center(main), "La phrase");
		AppDriver.tap(main.findViewById(R.id.btn_back));
		// Two backs return from the page to the dashboard, where Français now shows a non-zero
		// share.
		AppDriver.tap(main.findViewById(R.id.btn_back));
		String viewed = progressOf(main, "Français");
		assertNotEquals("0%", viewed);

		AppDriver.tap(main.findViewById(R.id.btn_settings));
		WebView legal = (WebView) main.findViewById(R.id.legal_info);
		String page = shadowOf(legal).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<link rel='StyleSheet' href='css/imcdoc.css'"));
		main.getAssets().open("www/css/imcdoc.css").close();
		assertTrue(page.contains("Mentions légales"));
		// The greedy leading .* picks the last http link in the page; if none matches, the whole
		// page is returned unchanged.
		String link = page.replaceAll("(?s).*<a href=\"(http[^\"]+)\".*", "$1");
		// Returning true means the WebView does not load the link itself; the app instead starts
		// an ACTION_VIEW intent for it.
		assertTrue(shadowOf(legal).getWebViewClient().shouldOverrideUrlLoading(legal, link));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());

		// Declining leaves progress as it was; only the confirmed reset brings it back to 0%.
		answerReset(main, AlertDialog.BUTTON_NEGATIVE);
		AppDriver.tap(main.findViewById(R.id.btn_back));
		assertEquals(viewed, progressOf(main, "Français"));
		AppDriver.tap(main.findViewById(R.id.btn_settings));
		answerReset(main, AlertDialog.BUTTON_POSITIVE);
		AppDriver.tap(main.findViewById(R.id.btn_back));
		assertEquals("0%", progressOf(main, "Français"));
	}

	@Test
	public void resetClearsResultsProgressAndCountersKeepsTheVersionAndReArmsTimedTrophies() throws Exception {
		MainActivity main = app.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20)); // trophy 1 won
		app.mainController.pause().resume(); // launch 2
		SQLiteDatabase db = DataMethods.getInstance(main).getWritableDatabase();
		// Seeds a test result and a progress row so the reset has rows to delete.
		db.execSQL("INSERT INTO users_test(subject_id, imcdoc_id, content_id, point, maximum) VALUES('fra', 'fra_t01', 'q1', 20, 20)");
		db.execSQL("INSERT INTO content_progress(subject_id, imcdoc_id, content_id, content_type) VALUES('fra', 'fra_c01', '1', 'page')");
		AppDriver.tap(main.findViewById(R.id.btn_settings));
		answerReset(main, AlertDialog.BUTTON_POSITIVE);

		assertEquals(0, DatabaseUtils.queryNumEntries(db, "users_test") + DatabaseUtils.queryNumEntries(db, "content_progress"));
		SharedPreferences prefs = main.getSharedPreferences("globalPreferences", 0);
		assertEquals(1, prefs.getInt("appLaunch", 0)); // the launch counted after the reset, not 3
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Another 20 minutes after the reset bring a new trophy dialog, so the timed trophy was
		// armed again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		AlertDialog trophy = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(confirm, trophy);
		assertEquals("Trophée débloqué !", shadowOf(trophy).getTitle().toString());

		AppDriver.resetSingletons();
		new AppDriver().start(); // the next start takes the reset app for no upgraded old one
		assertSame(trophy, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void calendarListsTheExamsInOrderAndTheDashboardAnnouncesTheNextOne() throws Exception {
		clock("2027-06-10T08:00:00Z");
		MainActivity main = app.start();
		// Two weeks before the first exam, the popup names it.
		assertEquals("Prochaine épreuve :\nFrançais : 24/06/2027", popup(main));

		AppDriver.tap(main.findViewById(R.id.btn_calendar));
		ListView dates = AppDriver.firstOfType(center(main), ListView.class);
		assertEquals(asList("Français : 24/06/2027", "Mathématiques : 25/06/2027", "Histoire-Géographie : 25/06/2027",
				"Sciences : 26/06/2027"), AppDriver.texts(dates));
		AppDriver.tap(main.findViewById(R.id.btn_back));
		// Back from the calendar returns to the dashboard.
		assertNotNull(AppDriver.viewWithText(center(main), "Tableau de bord"));
	}

	@Test
	public void popupListsOnlyTheNearestLaterExamsAndOnlyWithinFifteenDays() throws Exception {
		clock("2027-06-09T07:59:40Z");
		MainActivity main = app.start();
		assertNull(popup(main)); // 15 days and some 17 s before the first exam
		clock("2027-06-09T08:00:00Z");
		// Opening the calendar and coming back shows the dashboard again, which restarts the popup
		// timeline at the new time.
		AppDriver.tap(main.findViewById(R.id.btn_calendar));
		AppDriver.tap(main.findViewById(R.id.btn_back));
		assertEquals("Prochaine épreuve :\nFrançais : 24/06/2027", popup(main));
		clock("2027-06-24T08:00:00Z"); // Français is no longer ahead; two exams share the next slot
		AppDriver.tap(main.findViewById(R.id.btn_calendar));
		AppDriver.tap(main.findViewById(R.id.btn_back));
		assertEquals("Prochaine épreuve :\nMathématiques : 25/06/2027\nHistoire-Géographie : 25/06/2027", popup(main));
		clock("2027-06-26T08:00:01Z");
		AppDriver.tap(main.findViewById(R.id.btn_calendar));
		AppDriver.tap(main.findViewById(R.id.btn_back));
		// Once the last exam's day and hour have passed, nothing is announced.
		assertNull(popup(main));
	}
}
