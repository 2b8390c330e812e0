/*
 * Covers the French tests screens: the list with marks and averages, a test run one question at a
 * time with its explanation popup, and the bilan with score, stars and comment. It then calls the
 * star, comment and average rules directly. AppDriver.play and answer take one (points, maximum)
 * pair per question page; store writes question rows through setCurrentUsersTest, and the averages
 * read those rows back. Each test resets singletons and clears TestImcWhyDialog's static
 * uniqueInstance by reflection, so no explanation dialog from an earlier test is reused.
 */
package com.selderex.mobibrevet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selderex.mobibrevet.data.UsersTest;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.test.TestImcWhyDialog;
import com.selderex.mobibrevet.view.CustomWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Tests list, test run and bilan, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TestsTest {

	/**
	 * Set by openTests; every view helper reads from this activity.
	 */
	private MainActivity main;

	@Before
	public void freshApp() throws Exception {
		AppDriver.resetSingletons();
		java.lang.reflect.Field why = TestImcWhyDialog.class.getDeclaredField("uniqueInstance");
		why.setAccessible(true);
		why.set(null, null);
	}

	@Test
	public void listShowsMarksBySectionAverageAndResetClearsThem() throws Exception {
		openTests();
		assertTrue(texts().containsAll(asList("Tests de français", "Grammaire", "Nature des mots", "-", "Orthographe", "Les accords")));
		// Pairs 1/1 and 1/2 rescale to 20 and 10, which averages to the 15/20 shown in the list.
		AppDriver.play(main, "Les accords", 1, 1, 1, 2);
		AppDriver.tap(main.findViewById(R.id.test_exit));
		assertTrue(texts().contains("15/20"));
		AppDriver.tap(main.findViewById(R.id.btn_test_average));
		assertEquals("Moyenne : 15/20 sur 1 test", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both answered questions count as viewed: 2 of the 5 French questions is 40.
		assertEquals(40, AllProgress.getInstance().getProgressForSubjectContent(main, "fra", 3));
		AppDriver.tap(main.findViewById(R.id.btn_reset_scores));
		// Confirming the reset removes the mark, the question progress and the subject average.
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(texts().contains("15/20"));
		assertEquals(0, AllProgress.getInstance().getProgressForSubjectContent(main, "fra", 3));
		assertEquals("Aucun test effectué", DataMethods.getInstance(main).getSubjectAverage("fra"));
	}

	@Test
	public void testRunsOneQuestionAtATimeWithItsExplanation() throws Exception {
		openTests();
		AppDriver.tapText(screen(), "Nature des mots");
		// The counter shows the current question out of the test's three.
		assertEquals("1/3", progress());
		assertTrue(page().contains("Quel mot est un"));
		// Full points, 1 of 1, give the good-answer popup.
		Dialog why = AppDriver.answer(main, 1, 1);
		assertTrue(shadowOf((WebView) why.findViewById(R.id.test_popup_content)).getLastLoadDataWithBaseURL().data.contains("est un verbe"));
		assertWhy(why, R.color.testGoodResponseDialog, "Bonne réponse");
		// The info button reopens the same explanation for the current question.
		AppDriver.tap(main.findViewById(R.id.btn_test_info));
		assertWhy(ShadowDialog.getLatestDialog(), R.color.testGoodResponseDialog, "Bonne réponse");
		AppDriver.tap(main.findViewById(R.id.btn_test_next));
		assertEquals("2/3", progress());
		assertTrue(page().contains("Coche les adjectifs"));
		// Partial points, 1 of 2, give the incomplete-answer colour and title, and 0 of 1 gives
		// the wrong-answer ones.
		assertWhy(AppDriver.answer(main, 1, 2), R.color.testIncompleteResponseDialog, "Réponse incomplète");
		AppDriver.tap(main.findViewById(R.id.btn_test_next));
		assertWhy(AppDriver.answer(main, 0, 1), R.color.testWrongAnswerDialog, "Mauvaise réponse");
		AppDriver.tap(main.findViewById(R.id.btn_back));
		// Choosing to continue keeps the test running on its third question.
		AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.test_cancel_continue));
		assertEquals("3/3", progress());
		AppDriver.tap(main.findViewById(R.id.btn_back));
		// Confirming the ending leaves for the list; the question counter is gone.
		AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.test_cancel_confirm_ending));
		assertTrue(texts().containsAll(asList("Grammaire", "Nature des mots")));
		assertFalse(texts().contains("3/3"));
	}

	@Test
	public void bilanRecordsEveryQuestionAndShowsScoreStarsComment() throws Exception {
		openTests();
		// 1/1, 1/2 and 0/1 rescale to 20, 10 and 0, so the bilan shows 30 × 20 / 60 = 10.
		AppDriver.play(main, "Nature des mots", 1, 1, 1, 2, 0, 1);
		assertEquals("10/20", text(R.id.test_bilan_score));
		assertEquals(1.5f, ((RatingBar) main.findViewById(R.id.test_bilan_stars)).getRating(), 0);
		assertEquals("La moyenne est atteinte, continue !", text(R.id.test_bilan_comment));
		assertEquals("3", text(R.id.test_bilan_number));
		// Each of the three questions is stored as viewed content, answered or not.
		assertEquals(3, DataMethods.getInstance(main).countContentProgressByImcdocIdAndContentIds("fra", "fra_t01",
				asList("fra_t01_q1", "fra_t01_q2", "fra_t01_q3")));
		AppDriver.tap(main.findViewById(R.id.test_exit));
		assertTrue(texts().containsAll(asList("Nature des mots", "10/20")));
	}

	@Test
	public void eachScoreRangeHasItsComment() throws Exception {
		openTests();
		int[] scores = {0, 1, 4, 5, 8, 9, 10, 11, 14, 15, 19, 20};
		// The comment index for each score: 0 gives 0, 1 to 4 give 1, 5 to 8 give 2, 9 gives 3, 10
		// gives 4, 11 to 14 give 5, 15 to 19 give 6, and 20 gives 7.
		int[] range = {0, 1, 1, 2, 2, 3, 4, 5, 5, 6, 6, 7};
		List<String> comments = PListTools.getInstance(main).getComments();
		for (int i = 0; i < scores.length; i++) {
			// Opens the bilan directly with two pages both at the score out of 20, so the shown
			// score equals the score under test.
			AndroidUtils.launchBilanTestFragment(main.getSupportFragmentManager(), false, "fra_t02", "Les accords", "fra", 2,
					new ArrayList<Integer>(asList(scores[i], scores[i])), new ArrayList<Integer>(asList(20, 20)), "fra", 3, "_tests");
			AppDriver.idle(300);
			assertEquals(scores[i] + "/20", text(R.id.test_bilan_score));
			assertEquals(comments.get(range[i]), text(R.id.test_bilan_comment));
		}
	}

	@Test
	public void starsScaleTheScoreToThreeInHalfSteps() {
		int[] scores = {-5, 1, 3, 10, 17, 20, 25};
		// Scores scale by 3/20 to the nearest half star: 3 gives 0.45, shown as 0.5; 17 gives
		// 2.55, shown as 2.5; scores outside 0 to 20 clamp to 0 and 3.
		float[] stars = {0f, 0f, 0.5f, 1.5f, 2.5f, 3f, 3f};
		for (int i = 0; i < scores.length; i++) assertEquals(stars[i], AndroidUtils.retrieveStarForScore(scores[i]), 0);
	}

	@Test
	public void averagesGoOverEveryTestOfTheSubject() {
		DataMethods data = DataMethods.getInstance(RuntimeEnvironment.getApplication());
		store(data, "fra", "fra_t01", 20, 20, 20);
		store(data, "fra", "fra_t02", 10, 5); // 7.5, truncated as in the bilan
		store(data, "mat", "mat_t01", 20);
		// The mark is returned as [score, 20].
		assertEquals(asList(7, 20), data.getTestMark("fra", "fra_t02"));
		assertEquals("Moyenne : 14/20 sur 2 tests", data.getSubjectAverage("fra"));
		assertEquals(14, data.getSubjectAverageOnMaxScore("fra"));
		// fra_t01 and mat_t01 are at 20/20, and fra_t02 is the one below the average.
		assertEquals(2, data.countMaxScoredTests());
		assertEquals(1, data.countMinusAverageScoredTests());
		// Storing q1 and q2 again replaces the rows rather than adding to them.
		store(data, "fra", "fra_t02", 20, 20); // a redone test replaces its questions
		assertEquals("Moyenne : 20/20 sur 2 tests", data.getSubjectAverage("fra"));
		data.clearUsersTestBySubject("fra");
		assertEquals("Aucun test effectué", data.getSubjectAverage("fra"));
		// Clearing French leaves mat_t01 as the only full-mark test.
		assertEquals(1, data.countMaxScoredTests());
	}

	@Test
	public void pageScoresAreRescaledTo20AndTheBilanTruncates() throws Exception {
		openTests();
		// 7/12 -> 11, 0/0 -> 0, 9/10 -> 18; bilan (11+0+18)*20/60 = 9.67 -> 9
		AppDriver.play(main, "Nature des mots", 7, 12, 0, 0, 9, 10);
		assertEquals("9/20", text(R.id.test_bilan_score));
		AppDriver.tap(main.findViewById(R.id.test_exit));
		assertTrue(texts().contains("9/20"));
	}

	/* ---------- driving ---------- */

	private void openTests() throws Exception {
		main = new AppDriver().start();
		AppDriver.tapText(screen(), "Français");
		AppDriver.tapText(screen(), "Tests");
	}

	private void assertWhy(Dialog why, int colour, String title) {
		assertTrue(why.isShowing());
		assertEquals(main.getResources().getColor(colour), ((ColorDrawable) why.findViewById(R.id.test_imcwhy_layout).getBackground()).getColor());
		assertEquals(title, ((TextView) why.findViewById(R.id.test_popup_title)).getText().toString());
		AppDriver.tap(why.findViewById(R.id.test_popup_close_button));
	}

	/**
	 * Each point becomes question imcdocId_qN, numbered from 1, with a maximum of 20.
	 */
	private static void store(DataMethods data, String subjectId, String imcdocId, int... points) {
		for (int i = 0; i < points.length; i++) {
			UsersTest q = new UsersTest();
			q.setSubjectId(subjectId);
			q.setImcdocId(imcdocId);
			q.setContentId(imcdocId + "_q" + (i + 1));
			q.setPoint(points[i]);
			q.setMaximum(20);
			data.setCurrentUsersTest(q);
		}
	}

	private View screen() {
		return main.getWindow().getDecorView();
	}

	private List<String> texts() {
		return AppDriver.texts(screen());
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String progress() {
		return text(R.id.test_progress);
	}

	private String page() {
		// The HTML last loaded into the test page's web view.
		return shadowOf(AppDriver.firstOfType(screen(), CustomWebView.class)).getLastLoadDataWithBaseURL().data;
	}

	private String alertMessage() {
		// The alert's message is read from the standard android.R.id.message view.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
