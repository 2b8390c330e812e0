/*
 * Covers app launch, upgrade reset and the dashboard: the splash screen and its two start tasks,
 * the 3-second minimum before MainActivity, the clearing of an old install's data, the subject
 * accordion and its percentages, plus the progress arithmetic and the copying of databases from
 * assets. Each test resets singletons and first removes the active network. The helpers write rows
 * straight into content_progress and users_test through DataMethods' database, the same tables the
 * app computes progress and marks from. splashAsksReset deletes every database and rewrites the
 * preferences on each call, so its calls do not affect one another.
 */
package com.selderex.mobibrevet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.DatabaseHelper;
import com.selderex.mobibrevet.helper.TrophiesTools;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Start, upgrade reset and dashboard, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartAndDashboardTest {

	/**
	 * The application context whose preferences and databases the app under test also uses.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void freshApp() throws Exception {
		AppDriver.resetSingletons();
		// the phone is offline: the ads check keeps the default splash, whatever serves ads_json_uri here
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * The file these tests read the launch counters, lastLaunchDay and lastVersionCode from.
	 */
	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("globalPreferences", Context.MODE_PRIVATE);
	}

	/** Stored progress rows "subject imcdoc content type", as the app writes them. */
	private void viewed(String... rows) {
		// Each row is split on spaces into the four bound values, so a row must hold exactly four
		// space-free words; repeated rows are inserted again.
		for (String row : rows)
			DataMethods.getInstance(ctx).getWritableDatabase().execSQL("INSERT INTO content_progress(subject_id, imcdoc_id, content_id, content_type) VALUES(?,?,?,?)", row.split(" "));
	}

	/**
	 * Full marks on the first question of fra_t01, which the dashboard turns into three stars for
	 * Tests.
	 */
	private void fraTestDoneAt20() {
		DataMethods.getInstance(ctx).getWritableDatabase().execSQL("INSERT INTO users_test(subject_id, imcdoc_id, content_id, point, maximum) VALUES('fra', 'fra_t01', 'fra_t01_q1', 20, 20)");
	}

	private long rows(String table) {
		return DatabaseUtils.queryNumEntries(DataMethods.getInstance(ctx).getReadableDatabase(), table);
	}

	private AlertDialog resetAlert() { // trophy popups may come after it
		// Dialogs are matched by title, because trophy popups may be shown around the reset alert
		// and the latest dialog need not be it.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (ctx.getString(R.string.reset_alert_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		return null;
	}

	@Test
	public void startShowsSplashRunsBothTasksThenMain() throws Exception {
		AppDriver app = new AppDriver();
		MainActivity main = app.start();

		// The end year follows the device's current year.
		assertEquals("\u00a9 2014-" + Calendar.getInstance().get(Calendar.YEAR) + " Studio Exemple",
				((TextView) app.splash.findViewById(R.id.copyrightText)).getText().toString());
		assertNotNull(((ImageView) app.splash.findViewById(R.id.splash_image)).getDrawable());
		assertEquals(0, com.selderex.mobibrevet.helper.AdsHelper.getInstance().getCurrentAdsIndex()); // ads task
		// 8 is the version code the data task stores after it runs.
		assertEquals(8, prefs().getInt("lastVersionCode", 0)); // data task
		assertTrue(app.splash.isFinishing());
		assertEquals(R.anim.fadein, shadowOf(app.splash).getPendingTransitionEnterAnimationResourceId());
		assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("Tableau de bord"));
		// A fresh install shows no reset alert.
		assertNull(resetAlert());
	}

	@Test
	public void upgradeFromOldAppClearsDataAndShowsResetAlert() throws Exception {
		// An install that looks older than this version: a won trophy, a viewed page, a test mark
		// and launch counters, with no lastVersionCode stored.
		TrophiesTools trophies = new TrophiesTools(ctx); // the old app's trophies.db, one trophy won
		trophies.unlockTrophy(17);
		trophies.closeDatabase();
		viewed("fra fra_c01 1 page");
		fraTestDoneAt20();
		prefs().edit().putInt("appLaunch", 7).putInt("nbLaunchByDay", 3).commit();

		new AppDriver().start();

		AlertDialog alert = resetAlert();
		assertTrue(alert.isShowing());
		assertEquals(ctx.getString(R.string.reset_alert_after_upgrade), shadowOf(alert).getMessage().toString());
		// Progress and test rows are deleted, and trophy 17 is locked again.
		assertEquals(0, rows("content_progress"));
		assertEquals(0, rows("users_test"));
		trophies = new TrophiesTools(ctx);
		assertFalse(trophies.loadTrophyById(17).isUnlocked());
		trophies.closeDatabase();
		// The preferences are cleared before this launch counts itself, so appLaunch restarts at 1
		// and not 8.
		assertEquals(1, prefs().getInt("appLaunch", 0)); // cleared, then this launch
		assertEquals(8, prefs().getInt("lastVersionCode", 0));
	}

	@Test
	public void dashboardShowsSubjectsAccordionAndDrawer() throws Exception {
		viewed("fra fra_c01 1 page");
		fraTestDoneAt20();
		MainActivity main = new AppDriver().start();

		// The dashboard shows settings and calendar and hides back.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_settings).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_back).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_calendar).getVisibility());
		assertTrue(((CustomSlidingDrawer) main.findViewById(R.id.slidingMenuDrawer)).isOpened());
		assertEquals(Arrays.asList("Révisions", "Coaching", "Trophées"), AppDriver.texts(main.findViewById(R.id.bottomMenuFragment)));

		View decor = main.getWindow().getDecorView();
		// The label sits two levels below its subject row, and the row holds both the header and
		// row_contents.
		View fra = (View) AppDriver.viewWithText(decor, "Français").getParent().getParent();
		View mat = (View) AppDriver.viewWithText(decor, "Mathématiques").getParent().getParent();
		ViewGroup fraContents = fra.findViewById(R.id.row_contents), matContents = mat.findViewById(R.id.row_contents);
		IntFunction<String> icon = main::getString;
		// One viewed item out of 21 is 4.76 %, shown truncated as 4%.
		assertEquals(Arrays.asList(icon.apply(R.string.icon_fra), "4%", "Français"), AppDriver.texts(fra)); // 1 of 21 items

		AppDriver.tapText(decor, "Français");
		assertEquals(View.VISIBLE, fraContents.getVisibility());
		// Cours is at 25% because fra_c01 is one of 4 course pages; Tests stays 0% even with a
		// mark.
		assertEquals(Arrays.asList(icon.apply(R.string.icon_cours), "25%", "Cours", icon.apply(R.string.icon_sons), "0%", "Sons",
				icon.apply(R.string.icon_lexique), "0%", "Lexique", icon.apply(R.string.icon_tests), "0%", "Tests",
				icon.apply(R.string.icon_dictees), "0%", "Dictées"), AppDriver.texts(fraContents));
		// Child 3 is Tests; the 20/20 mark scales to the full three stars.
		assertEquals(3f, ((RatingBar) fraContents.getChildAt(3).findViewById(R.id.subject_item_stars)).getRating(), 0); // 20/20
		// Only the Tests item shows stars; Cours hides its rating bar.
		assertEquals(View.GONE, fraContents.getChildAt(0).findViewById(R.id.subject_item_stars).getVisibility());

		AppDriver.tapText(decor, "Mathématiques"); // accordion: one subject open at a time
		AppDriver.idle(500);
		assertEquals(View.VISIBLE, matContents.getVisibility());
		assertEquals(View.GONE, fraContents.getVisibility());
		ListView list = AppDriver.firstOfType(decor, ListView.class); // a scroll hands Français' view to Mathématiques
		// Passing Français' row as the convertView for position 1 imitates list recycling; the
		// contents must be rebuilt with Mathématiques' three items, not keep the five French ones.
		View recycled = list.getAdapter().getView(1, list.getChildAt(0), list);
		assertEquals(Arrays.asList(icon.apply(R.string.icon_cours), "0%", "Cours", icon.apply(R.string.icon_tests), "0%", "Tests",
				icon.apply(R.string.icon_methodo), "0%", "Méthodologie"), AppDriver.texts(recycled.findViewById(R.id.row_contents)));

		main.onBackPressed();
		// Back on the dashboard sends the task to the background instead of going to an earlier
		// screen.
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void splashSwitchesOnlyAfterThreeSecondsAndOnlyWhileShown() throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Set up and then paused; the loop idles in 100 ms steps, with real sleeps for the
		// background tasks, until the splash finishes or 500 rounds pass.
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup().pause(); // the user left
		for (int i = 0; i < 500 && !left.get().isFinishing(); i++) {
			Thread.sleep(10);
			looper.idleFor(Duration.ofMillis(100));
		}
		assertTrue(left.get().isFinishing());
		// A splash that was left finishes without starting MainActivity.
		assertNull(shadowOf(left.get()).getNextStartedActivity());

		long t0 = System.currentTimeMillis(); // the clock the splash reads
		SplashActivity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = null;
		// Stops when MainActivity has started, or when the splash has queued its delayed switch,
		// which makes the next task time non-zero.
		for (int i = 0; i < 500 && next == null && looper.getNextScheduledTaskTime().isZero(); i++) { // until both tasks are done
			Thread.sleep(10);
			looper.idle();
			next = shadowOf(shown).getNextStartedActivity();
		}
		long waited = System.currentTimeMillis() - t0;
		if (next == null) { // the tasks took less than 3 s: the splash waits the rest
			// For example, if waited is 400, idling 2599 ms stops 1 ms before the 3 s mark and
			// nothing must start; the next 401 ms pass it.
			looper.idleFor(Duration.ofMillis(2999 - waited));
			assertNull(shadowOf(shown).getNextStartedActivity());
			looper.idleFor(Duration.ofMillis(waited + 1));
			next = shadowOf(shown).getNextStartedActivity();
		} else {
			// The tasks outlasted 3 s, so the switch came without extra delay, and at least 3000
			// ms have passed.
			assertTrue(waited >= 3000);
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Starts the splash on a phone holding only the given old database; true when it asks for the reset. */
	private boolean splashAsksReset(String oldDb, int storedVersion) throws Exception {
		AppDriver.resetSingletons();
		// Every database is deleted and the preferences hold only the given version, so each call
		// sees only the old database it is given.
		for (String db : ctx.databaseList()) ctx.deleteDatabase(db);
		prefs().edit().clear().putInt("lastVersionCode", storedVersion).commit();
		// Opening at version 3 copies the named database from the assets, so its file exists when
		// the splash looks for old data.
		if (oldDb != null) new DatabaseHelper(ctx, oldDb, 3).openDataBase().close();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits for the started MainActivity and reads the needDataReset flag the splash put on
		// the intent.
		return AppDriver.waitForStartedActivity(splash, 100).getBooleanExtra("needDataReset", false);
	}

	@Test
	public void upgradeIsDetectedFromAnyOldDatabaseOnlyWithoutStoredVersion() throws Exception {
		// With no old database nothing is reset, and the current version is still stored.
		assertFalse(splashAsksReset(null, 0)); // fresh install
		assertEquals(8, prefs().getInt("lastVersionCode", 0));
		assertTrue(splashAsksReset("fra.db", 0));
		assertTrue(splashAsksReset("coaching.db", 0));
		// An old database alone is not enough: a stored version of 8 means this version already
		// ran.
		assertFalse(splashAsksReset("trophies.db", 8)); // already this version
	}

	@Test
	public void launchCountersFollowTheDays() throws Exception {
		// Local midnight today in epoch milliseconds, the value lastLaunchDay is expected to hold.
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		AppDriver app = new AppDriver();
		app.start();
		// Pausing and resuming MainActivity counts as another launch.
		app.mainController.pause().resume(); // second launch the same day
		assertEquals(2, prefs().getInt("appLaunch", 0));
		assertEquals(2, prefs().getInt("nbLaunchByDay", 0));
		assertEquals(today, prefs().getLong("lastLaunchDay", 0));

		// Moves the last launch day back one day, so the next resume starts a new day: appLaunch
		// grows to 3 and nbLaunchByDay restarts at 1.
		prefs().edit().putLong("lastLaunchDay", today - 24 * 3600 * 1000).commit();
		AppDriver.resetSingletons(); // read back from the preferences
		app.mainController.pause().resume(); // first launch of a new day
		assertEquals(3, prefs().getInt("appLaunch", 0));
		assertEquals(1, prefs().getInt("nbLaunchByDay", 0));
		assertEquals(today, prefs().getLong("lastLaunchDay", 0));
	}

	@Test
	public void progressPercentagesCountTheRealItems() {
		// Includes a repeated page and fra_zz, which matches no real item; neither counts, so
		// French has 4 viewed items.
		viewed("fra fra_c01 1 page", "fra fra_c01 1 page", "fra fra_lex_verbe 1 page", "fra fra_t01 fra_t01_q1 test",
				"fra fra_t02 fra_t02_q2 test", "fra fra_zz 1 page", "mat mat_c01 1 page");
		AllProgress progress = AllProgress.getInstance();
		progress.retrieveAllProgress(ctx);
		assertEquals(25, progress.getProgressForSubjectContent(ctx, "fra", 0)); // 1 of 4 pages, a page counts once
		assertEquals(20, progress.getProgressForSubjectContent(ctx, "fra", 2)); // 1 of 5 lexicon entries
		assertEquals(40, progress.getProgressForSubjectContent(ctx, "fra", 3)); // 2 of 5 questions
		// 4 of 21 is 19.05 %, truncated to 19.
		assertEquals(19, progress.getProgressForSubject(ctx, "fra")); // 4 of 21, truncated
		assertEquals(7, progress.getProgressForSubject(ctx, "mat")); // 1 of 14
		// Content type 0 counts fra_c01 and mat_c01, 2 of the 8 course pages in the two subjects.
		assertEquals(25, progress.getProgressForContent(ctx, 0)); // 2 of 8 pages in both subjects
		// The two fra test questions are the only type-3 rows.
		assertEquals(2, progress.getNbViewedForContent(ctx, 3));
	}

	@Test
	public void databaseIsCopiedFromTheAssetsOnlyWhenMissing() {
		DatabaseHelper trophies = new DatabaseHelper(ctx, "trophies.db", 4);
		// No copy exists before the first open, which copies the database from the assets.
		assertFalse(trophies.checkDataBase());
		SQLiteDatabase db = trophies.openDataBase();
		assertTrue(trophies.checkDataBase());
		db.execSQL("UPDATE trophy SET unlocked = 1 WHERE id = 3");
		db.close();
		// Reopening finds the file and keeps the row changed above, so an existing database is
		// never overwritten.
		db = trophies.openDataBase(); // kept, not copied again
		assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT unlocked FROM trophy WHERE id = 3", null));
		db.close();

		DatabaseHelper missing = new DatabaseHelper(ctx, "nothing.db", 1);
		// With no asset to copy, opening throws and leaves neither a database nor a .tmp file
		// behind.
		assertThrows(RuntimeException.class, missing::openDataBase);
		assertFalse(missing.checkDataBase());
		assertFalse(new File(ctx.getDatabasePath("nothing.db").getPath() + ".tmp").exists());
	}
}
