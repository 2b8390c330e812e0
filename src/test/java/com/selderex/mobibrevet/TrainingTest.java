/*
 * Drives the revision screen through Robolectric. Each test picks a subject, a duration and a
 * priority through each row's "Aucune" or "Modifier" list, then taps the next button through the
 * items. Questions are answered by calling the page's JavaScript bridge directly with a score. The
 * main looper's clock is then moved on so a timed session ends, and the bilan texts and trophies 8
 * to 11 are checked. All the helpers read their views from the activity that freshApp starts.
 */
package com.selderex.mobibrevet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.TrophiesTools;
import com.selderex.mobibrevet.test.JavaScriptInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Training, then the rules it rests on: the priority orders, the end of a session, the counts and trophies 8 to 11. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

	/**
	 * Set anew before every test by freshApp; the helpers find their views through it.
	 */
	private MainActivity main;

	@Before
	public void freshApp() throws Exception {
		AppDriver.resetSingletons();
		// Every media file reports a 200 ms length and no preparation delay, so sounds end within
		// the driver's short idles.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		main = new AppDriver().start();
		AppDriver.tap(main.findViewById(R.id.btn_training));
	}

	@Test
	public void sessionRunsTheChosenSubjectInPriorityOrderUntilTimeIsUp() throws Exception {
		// A fresh setup screen has three rows, each showing "Aucune" (nothing chosen) with its own
		// "Modifier", and then the start button.
		assertEquals(asList("Révisions", "Matière", "Aucune", "Modifier", "Durée", "Aucune", "Modifier", "Priorité", "Aucune",
				"Modifier", "Commencer"), texts());
		// The first "Aucune" belongs to the subject row, so this opens the subject list.
		AppDriver.tapText(screen(), "Aucune");
		assertEquals(asList("Révisions", "Matière", "Français", "Mathématiques"), texts());
		AppDriver.tapText(screen(), "Français");
		assertEquals(asList("Matière", "Français", "Modifier", "Durée", "Aucune"), texts().subList(1, 6));
		// "5 min" is not on screen, so start first opens the next row still at "Aucune", which is
		// the duration row.
		start("5 min", "Ordre du programme");
		assertEquals("Français (5 min.)", text(R.id.page_midsubtitle));
		// Two questions are answered, 1 of 2 and then 1 of 1, and the walk stops at the next
		// question, which has no pair.
		List<String> seen = walk(99, 1, 2, 1, 1);
		assertEquals(asList("La phrase", "Le son [a]", "Adjectif", "Nature des mots (1/3)", "Nature des mots (3/3)"),
				asList(seen.get(0), seen.get(4), seen.get(9), seen.get(14), seen.get(16)));
		assertEquals(0, DataMethods.getInstance(main).countContentProgressByImcdocIdAndContentIds("fra", "fra_t01",
				asList("fra_t01_q1", "fra_t01_q2", "fra_t01_q3"))); // a test's questions count all at once
		// Moving the looper on by the chosen 5 minutes ends the session on time, so the real
		// duration below also reads 5:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// The average is the mean of the two tests' fractions: (1/2 + 1/1) / 2 = 0.75, which shows
		// as 15/20.
		assertEquals(asList("Bilan", "Matière", "Français", "Priorité", "Ordre du programme", "Durée choisie", "5:00", "Durée réelle",
				"5:00", "Pages lues", "4", "Sons écoutés", "5", "Mots du lexique", "5", "Tests", "2", "Moyenne", "15/20"),
				texts().subList(2, 21));
		assertEquals(asList(8), trophies());
		// Redo goes back to the setup screen with the last choices still filled in.
		AppDriver.tap(main.findViewById(R.id.test_redo));
		assertEquals(asList("Français", "Modifier", "Durée", "5 min", "Modifier", "Priorité", "Ordre du programme"), texts().subList(2, 9));
		AppDriver.tap(main.findViewById(R.id.btn_back));
		AppDriver.tapText(screen(), "Français");
		AppDriver.tapText(screen(), "Tests");
		AppDriver.play(main, "Nature des mots", 1, 1, 1, 1, 1, 1);
		AppDriver.tap(main.findViewById(R.id.test_exit));
		AppDriver.tap(main.findViewById(R.id.btn_back));
		List<String> dashboard = texts();
		assertEquals("60%", dashboard.get(dashboard.indexOf("Tests") - 1)); // 3 of the 5 questions
	}

	@Test
	public void unseenFirstPutsViewedItemsLastAndASessionEndsWhenNoItemIsLeft() throws Exception {
		// With nothing chosen, starting shows a toast and stays on the setup screen.
		AppDriver.tapText(screen(), "Commencer");
		assertEquals("Veuillez faire un choix pour chaque rubrique.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts().contains("Commencer"));
		start("Français", "10 min", "Contenus non vus d'abord");
		// Only the first item is opened, which marks "La phrase" as viewed before the session is
		// left.
		assertEquals(asList("La phrase"), walk(1));
		AppDriver.tap(main.findViewById(R.id.btn_back));
		AppDriver.tapText(screen(), "Commencer");
		List<String> seen = walk(99, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		// In the second run the item viewed before is no longer first and comes only at index 17.
		assertEquals(asList("Les accords", "La phrase", "Le verbe"), asList(seen.get(0), seen.get(17), seen.get(18)));
		// Ten answered questions run the list out long before 10 minutes, so the session ends by
		// itself and its real duration is under a minute.
		assertEquals("Bilan", text(R.id.page_subtitle));
		assertEquals("10:00", text(R.id.training_bilan_selected_duration));
		assertTrue(text(R.id.training_bilan_real_duration).startsWith("0:"));
		AppDriver.tap(main.findViewById(R.id.test_redo));
		// Tapping the current priority reopens its list, so start finds the new choice already on
		// screen.
		AppDriver.tapText(screen(), "Contenus non vus d'abord");
		start("Ordre du programme");
		// Program order starts at "La phrase" again, even though it was viewed.
		assertEquals("La phrase", text(R.id.page_subtitle));
	}

	@Test
	public void averageWeighsEveryQuestionAndTrophiesFollowDurationAndFullMarks() throws Exception {
		// Four sessions run in a row in one app, so each entry of won holds every trophy won up to
		// that round. Only the 20-minute rounds add 10, and only full marks add 9 or 11.
		String[] durations = {"10 min", "20 min", "5 min", "20 min"};
		int[][] marks = {{1, 2}, {1, 1, 1, 2}, {1, 1}, {1, 1}};
		String[] averages = {"10/20", "15/20", "20/20", "20/20"};
		List<?>[] won = {asList(), asList(10), asList(9, 10), asList(9, 10, 11)};
		start("Français", "10 min", "Ordre du programme");
		for (int i = 0; i < durations.length; i++) {
			if (i > 0) {
				// The duration row shows the previous round's choice; tapping it reopens the
				// duration list for start to use.
				AppDriver.tapText(screen(), durations[i - 1]);
				start(durations[i]);
			}
			walk(99, marks[i]);
			// Twenty minutes covers the longest duration, so every round ends by time before its
			// bilan is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
			// Each (score, total) pair answers one test, so the test count is half the array
			// length.
			assertEquals(String.valueOf(marks[i].length / 2), text(R.id.training_bilan_tests));
			assertEquals(averages[i], text(R.id.training_bilan_average));
			assertEquals(won[i], trophies());
			AppDriver.tap(main.findViewById(R.id.test_redo));
		}
	}

	/** Picks each choice on the list the last tapped row opened (the first row with no choice when none is open), then starts. */
	private void start(String... picks) {
		for (String pick : picks) {
			if (AppDriver.viewWithText(screen(), pick) == null) AppDriver.tapText(screen(), "Aucune");
			AppDriver.tapText(screen(), pick);
		}
		AppDriver.tapText(screen(), "Commencer");
	}

	/**
	 * Taps the shown next button through at most `steps` items; the questions met get the (score, total) pairs given;
	 * stops at a question left without one. Returns the titles shown.
	 */
	private List<String> walk(int steps, int... marks) {
		List<String> seen = new ArrayList<String>();
		// The loop ends after `steps` titles, or when the next button is gone because the session
		// has ended.
		for (int m = 0; seen.size() < steps && main.findViewById(R.id.btn_test_next) != null; ) {
			seen.add(text(R.id.page_subtitle));
			// A visible validate button marks a question page.
			if (main.findViewById(R.id.btn_test_validate).isShown()) {
				// The title is already recorded, so the walk returns with this question
				// unanswered.
				if (m == marks.length) break;
				AppDriver.tap(main.findViewById(R.id.btn_test_validate));
				WebView page = AppDriver.firstOfType(screen(), WebView.class);
				// Validating only asks the page to run validateTest(); the bridge's score call is
				// then made here in place of the page's script.
				assertEquals("javascript:validateTest()", shadowOf(page).getLastLoadedUrl());
				((JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android")).handleScore(marks[m++], marks[m++]);
				// Lets the score handling posted on the looper finish before the next tap.
				AppDriver.idle(300);
			}
			AppDriver.tap(main.findViewById(R.id.btn_test_next));
		}
		return seen;
	}

	private List<Integer> trophies() {
		TrophiesTools tools = new TrophiesTools(main);
		List<Integer> won = new ArrayList<Integer>();
		// Only trophies 8 to 11 are checked; those are the ones training can unlock.
		for (int id = 8; id <= 11; id++) if (tools.loadTrophyById(id).isUnlocked()) won.add(id);
		tools.closeDatabase();
		return won;
	}

	private View screen() {
		return main.findViewById(R.id.centerInnerLayout_id);
	}

	private List<String> texts() {
		return AppDriver.texts(screen());
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
