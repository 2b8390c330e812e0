/*
 * Checks trophy unlocks under Robolectric. Launches come from pausing and resuming the activity
 * controller, and time in the app from moving the main looper's clock on. The night and morning
 * trophies come from moving the default time zone until the local clock reads a chosen hour, and
 * the subject trophies from AllProgress and TrophiesDialogs. A "won" popup is spotted as a shown
 * AlertDialog titled "Trophée débloqué !". The list screen marks a won row by its title colour.
 * The default zone is saved when the test instance is built and put back after each test, because
 * setLocalTime changes it for the whole JVM.
 */
package com.selderex.mobibrevet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.GlobalPreferences;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Launch trophies and the trophies list, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrophiesTest {

	private final TimeZone hostZone = TimeZone.getDefault();
	private AppDriver app = new AppDriver();

	@Before
	public void freshAppAtNoon() throws Exception {
		AppDriver.resetSingletons();
		setLocalTime(12); // the night (0-3 h) and morning (6-8 h) trophies follow the machine's clock
		// offline phone: no ad from a stand-in server that may be up holds the launch counters back
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(hostZone);
	}

	@Test
	public void trophyButtonListsGreyTrophiesAndATapShowsDetails() throws Exception {
		ListView list = openTrophies(app.start());
		// The list has 18 rows, none won, and a row not yet won uses the grey picture.
		assertEquals(18, list.getCount());
		assertEquals(asList(), wonTitles(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.trophy_thm_grey,
				shadowOf(((ImageView) row.findViewById(R.id.trophy_picto)).getDrawable()).getCreatedFromResId());
		// Tapping a trophy not yet won opens a details dialog whose message says so.
		AppDriver.tapText(list, "Premiers pas");
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Premiers pas", shadowOf(details).getTitle().toString());
		assertTrue(shadowOf(details).getMessage().toString().contains("pas encore gagné"));
	}

	@Test
	public void launchesAndTimeInAppUnlockTheirTrophiesOnceUntilTheSettingsReset() throws Exception {
		MainActivity main = app.start(); // launch 1
		// Four launches so far, which is not yet enough for a popup.
		relaunch(3);
		assertEquals(asList(), popups());
		relaunch(1); // 5th launch of the day
		assertEquals(asList("Accro"), popups());
		Dialog popup = ShadowDialog.getLatestDialog();
		// The popup closes by itself within 8 seconds of looper time.
		AppDriver.idle(8000);
		assertFalse(popup.isShowing());
		// 5 + 15 = 20 launches unlock the second launch trophy.
		relaunch(15); // 20th launch
		assertEquals(asList("Accro", "Fidèle"), popups());
		SharedPreferences prefs = main.getSharedPreferences("globalPreferences", 0);
		// Both counters read 20 because every launch so far fell on the same day.
		assertEquals(20, prefs.getInt("appLaunch", 0));
		assertEquals(20, prefs.getInt("nbLaunchByDay", 0));

		// Forty minutes of looper time, moved on in two steps, unlock two more trophies.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		assertEquals(asList("Accro", "Fidèle", "Premiers pas", "Studieux"), popups());
		// Another launch and 40 more minutes show no new popup, so each trophy unlocks only once.
		relaunch(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40));
		assertEquals(4, popups().size());
		// The list keeps its own order, which differs from the order the popups appeared in.
		assertEquals(asList("Premiers pas", "Studieux", "Fidèle", "Accro"), wonTitles(openTrophies(main)));

		AppDriver.tap(main.findViewById(R.id.btn_back));
		AppDriver.tap(main.findViewById(R.id.btn_settings));
		AppDriver.tap(main.findViewById(R.id.btn_reset));
		// Confirming the reset dialog clears every won trophy.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.tap(main.findViewById(R.id.btn_back)); // the dashboard opens the bottom bar again
		assertEquals(asList(), wonTitles(openTrophies(main)));
	}

	@Test
	public void launchCountersFollowTheDayAndTheHour() throws Exception {
		app.start();
		GlobalPreferences prefs = GlobalPreferences.getInstance();
		// The last launch is put 20 days back with 4 launches counted that day. The next launch
		// starts a new day, so the count becomes 1, not 5, and no trophy follows.
		prefs.setLastLaunchDay(daysAgo(20));
		prefs.setNbLaunchByDay(4);
		relaunch(1);
		assertEquals(asList(), popups()); // a new day: the day's counter starts again
		assertEquals(1, prefs.getNbLaunchByDay());
		// A 21-day gap unlocks "Le retour", where the 20-day gap above did not.
		prefs.setLastLaunchDay(daysAgo(21));
		relaunch(1);
		assertEquals(asList("Le retour"), popups());

		// A launch at 1:30 unlocks the night trophy and one at 7:30 the morning trophy.
		setLocalTime(1);
		relaunch(1);
		setLocalTime(7);
		relaunch(1);
		assertEquals(asList("Le retour", "Oiseau de nuit", "Lève-tôt"), popups());
	}

	@Test
	public void unlockHappensOnceAndSubjectTrophiesFollowTheirPercentage() throws Exception {
		MainActivity main = app.start();
		TrophiesDialogs trophies = TrophiesDialogs.getInstance();
		trophies.showUnlock(main, 14);
		// The second call for trophy 14 shows nothing.
		trophies.showUnlock(main, 14);
		assertEquals(asList("Mélomane"), popups());

		AllProgress progress = AllProgress.getInstance();
		progress.updateProgress(main, "mat", 0, 4);
		progress.updateProgress(main, "mat", 4, 2);
		trophies.checkSubjectUnlock(main, "mat");
		// The two updates leave mathematics at 42 percent, and checking then adds no popup.
		assertEquals(42, progress.getProgressForSubject(main, "mat"));
		assertEquals(1, popups().size());
		// After this update the check unlocks the half-way trophy. Repeated checks add nothing,
		// and "fra" adds nothing either.
		progress.updateProgress(main, "mat", 4, 1);
		trophies.checkSubjectUnlock(main, "mat");
		trophies.checkSubjectUnlock(main, "mat");
		trophies.checkSubjectUnlock(main, "fra");
		trophies.checkSubjectUnlock(main, Constants.HEALTH_SUBJECT_ID); // no trophy of its own
		assertEquals(asList("Mélomane", "Maths à moitié"), popups());
	}

	/** Pauses and resumes MainActivity n times, each a launch. */
	private void relaunch(int n) {
		for (int i = 0; i < n; i++) {
			// A pause followed by a resume counts as one launch; the idle lets the work it posts
			// on the looper run.
			app.mainController.pause().resume();
			AppDriver.idle(100);
		}
	}

	/** Names of the trophies whose "won" popup was shown, in order. */
	private static List<String> popups() {
		List<String> names = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The first line of the message is the trophy's name.
			if (d instanceof AlertDialog && "Trophée débloqué !".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				names.add(shadowOf((AlertDialog) d).getMessage().toString().split("\n")[0]);
		}
		return names;
	}

	private static ListView openTrophies(MainActivity main) {
		AppDriver.tap(main.findViewById(R.id.btn_trophy));
		// The trophies page is the fragment in the centre layout; its title is checked before its
		// first ListView is returned.
		View page = main.getSupportFragmentManager().findFragmentById(R.id.centerInnerLayout_id).getView();
		assertTrue(AppDriver.texts(page).contains("Trophées"));
		return AppDriver.firstOfType(page, ListView.class);
	}

	/** Titles of the rows shown in colour (won), top to bottom. */
	private static List<String> wonTitles(ListView list) {
		List<String> won = new ArrayList<String>();
		// A won row's title uses the main text colour, and any other colour means not won.
		int wonColour = list.getResources().getColor(R.color.mainTextColor);
		for (int i = 0; i < list.getCount(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.trophy_title);
			if (title.getCurrentTextColor() == wonColour) won.add(title.getText().toString());
		}
		return won;
	}

	/** Puts the local time at hour:30 today by choosing the default zone's offset from UTC. */
	private static void setLocalTime(int hour) {
		ZonedDateTime utc = ZonedDateTime.now(java.time.ZoneOffset.UTC);
		// For hour 1 at 23:10 UTC: floorMod(90 - 1390, 1440) = 140, so the zone is GMT+02:20 and
		// the local time is 01:30.
		int offset = Math.floorMod(hour * 60 + 30 - (utc.getHour() * 60 + utc.getMinute()), 1440);
		// Keeps the offset between -11:59 and +12:00. The local date may then differ from the UTC
		// date.
		if (offset > 720) offset -= 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	private static java.util.Date daysAgo(int days) {
		Calendar day = Calendar.getInstance();
		// Counts back from GlobalPreferences.getCurrentDay in the default zone that setLocalTime
		// chose.
		day.setTime(GlobalPreferences.getCurrentDay());
		day.add(Calendar.DAY_OF_MONTH, -days);
		return day.getTime();
	}
}
