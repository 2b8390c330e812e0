/*
 * UI tests for course, methodology, coaching and lexicon pages, each starting from a fresh app on
 * the dashboard. They navigate by tapping visible texts through AppDriver, read each page from the
 * HTML last loaded into the WebView's shadow, and check back targets, check marks and progress
 * labels. Lexicon links are followed by calling the page's JavaScriptInterface directly, and
 * swipes are sent as a down and up MotionEvent pair. The lexicon filter posts its result from a
 * worker thread, so waitForRows polls the adapter before asserting.
 */
package com.selderex.mobibrevet;

import static com.selderex.mobibrevet.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.selderex.mobibrevet.helper.ImcdocTools;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.test.ImcdocTestFragment;
import com.selderex.mobibrevet.test.JavaScriptInterface;

import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Course, methodology, coaching and lexicon pages, their swipes, links and back targets. */
@RunWith(RobolectricTestRunner.class)
public class PagesAndLexiconTest {
	MainActivity main;

	@Before
	public void start() throws Exception {
		// Clears progress and the database kept by singletons from a previous test, so percentages
		// start from zero.
		resetSingletons();
		main = new AppDriver().start();
	}

	View center() { return main.findViewById(R.id.centerInnerLayout_id); }

	/**
	 * Whatever fragment occupies the center container, which is how tests tell the dashboard,
	 * lists and pages apart.
	 */
	Fragment shown() { return main.getSupportFragmentManager().findFragmentById(R.id.centerInnerLayout_id); }

	void back() { tap(main.findViewById(R.id.btn_back)); }

	/** Opens a content row of a subject on the dashboard, opening the subject first when it is closed. */
	void open(String subject, String content) {
		// A closed subject hides its content rows; tapping the subject's title first shows them.
		if (!viewWithText(subjectRow(subject), content).isShown()) tapText(center(), subject);
		tapText(subjectRow(subject), content);
	}

	View subjectRow(String subject) {
		View v = viewWithText(center(), subject);
		while (v.findViewById(R.id.row_contents) == null) v = (View) v.getParent();
		return v;
	}

	String percent(String subject, String content) {
		// Passing the subject as its own content reads the subject header's label; otherwise it
		// reads the label in the content row's parent.
		View row = subject.equals(content) ? subjectRow(subject) : (View) viewWithText(subjectRow(subject), content).getParent();
		TextView label = (TextView) row.findViewById(content.equals(subject) ? R.id.subject_header_progress_label : R.id.subject_item_progress_label);
		return label.getText().toString();
	}

	boolean checked(String title) {
		ImageView check = (ImageView) ((View) viewWithText(center(), title).getParent()).findViewById(R.id.imctree_item_check_icon);
		// A row counts as checked only when its icon was created from the dark blue check
		// drawable.
		return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.picto_darkblue_check;
	}

	WebView page() { return firstOfType(center(), WebView.class); }

	/**
	 * Only the latest loadDataWithBaseURL is seen, so this reflects the page most recently loaded.
	 */
	String html() { return shadowOf(page()).getLastLoadDataWithBaseURL().data; }

	/** Swipes a finger across this share of the width: leftwards (next page) when negative. */
	void swipe(float share) {
		int w = main.getResources().getDisplayMetrics().widthPixels;
		// With share -0.6 and a width of 480 px, the finger goes down at 384 and lifts at 96, a
		// 288 px (60 %) move to the left.
		page().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * (0.5f - share / 2), 300, 0));
		page().dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, w * (0.5f + share / 2), 310, 0));
		idle(300);
	}

	/** The page's script following a lexicon link. */
	void link(String lexiconId) {
		((JavaScriptInterface) shadowOf(page()).getJavascriptInterface("Android")).goToLexicon(lexiconId);
		idle(300);
	}

	@Test
	public void courseAndMethodology() throws Exception {
		open("Français", "Cours");
		tapText(center(), "La phrase");
		assertTrue(html().contains("<h1>La phrase</h1>") && html().contains("href=\"javascript:goToLexicon('fra_lex_verbe')\""));
		// every script and stylesheet the page names is in the assets; its script holds the links' function
		Matcher named = Pattern.compile("<(?:script|link) [^>]*(?:src|href)='([^']*)'").matcher(html());
		int count = 0;
		for (; named.find(); count++) main.getAssets().open("www/" + named.group(1)).close();
		assertEquals(2, count);
		// The \A delimiter makes next() return the whole file.
		assertTrue(new Scanner(main.getAssets().open("www/js/imcdoc.js"), "UTF-8").useDelimiter("\\A").next().contains("function goToLexicon(id)"));
		link("fra_lex_verbe");
		assertTrue(html().contains("<h1>Verbe</h1>"));
		back();
		assertTrue(html().contains("<h1>La phrase</h1>"));
		swipe(-0.6f);
		assertTrue(html().contains("<h1>Le verbe</h1>"));
		back();
		assertTrue(checked("La phrase") && checked("Le verbe") && !checked("Les accords"));
		back();
		// Both pages seen count once each: with one page giving 25 % in pageRecordedOnce, the
		// course has four pages, so two give 50 %.
		assertEquals("50%", percent("Français", "Cours"));
		assertNotEquals("0%", percent("Français", "Français"));

		open("Mathématiques", "Méthodologie");
		tapText(center(), "Présenter un calcul");
		// A rightward swipe moves from "Présenter un calcul" to "Rédiger une démonstration", and
		// both pages end up checked.
		swipe(0.6f);
		assertTrue(html().contains("<h1>Rédiger une démonstration</h1>"));
		back();
		assertTrue(checked("Rédiger une démonstration") && checked("Présenter un calcul"));
		back();
		assertEquals("50%", percent("Mathématiques", "Méthodologie"));
	}

	@Test
	public void coaching() {
		// The health button opens the coaching tree, whose header takes the coaching colour.
		tap(main.findViewById(R.id.btn_health));
		assertTrue(shown() instanceof ImctreeFragment);
		assertEquals(main.getResources().getColor(R.color.colorCOACH1),
				((ColorDrawable) center().findViewById(R.id.page_header).getBackground()).getColor());
		tapText(center(), "Gérer son stress");
		swipe(-0.3f); // under 40 % of the width: no swipe
		assertTrue(html().contains("<h1>Gérer son stress</h1>"));
		swipe(-0.6f);
		assertTrue(html().contains("<h1>Lire le sujet</h1>"));
		back();
		assertTrue(checked("Gérer son stress") && checked("Lire le sujet") && !checked("Bien dormir"));
	}

	@Test
	public void lexicon() throws Exception {
		open("Français", "Lexique");
		ListView list = firstOfType(center(), ListView.class);
		// Letter headers sit among the entries, one before each group.
		assertEquals(Arrays.asList("A", "Adjectif", "Adverbe", "C", "Complément", "S", "Sujet", "V", "Verbe"), rows(list));
		ViewGroup strip = (ViewGroup) main.findViewById(R.id.sideIndex);
		// Child 3 of the strip is V, after A, C and S.
		View letterV = strip.getChildAt(3);
		// texts only walks laid-out children, so the entry is not yet visible; touching the
		// letter's middle scrolls it into view.
		assertFalse(texts(list).contains("Verbe"));
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letterV.getTop() + letterV.getHeight() / 2f, 0));
		idle(300);
		assertTrue(texts(list).containsAll(Arrays.asList("V", "Verbe")));

		filter("ADJ", 2);
		assertEquals(Arrays.asList("A", "Adjectif"), rows(list));
		// The side index is hidden while a filter is applied, and shown again after cancelling
		// restores the nine rows.
		assertEquals(View.GONE, strip.getVisibility());
		tap(main.findViewById(R.id.cancel_search));
		waitForRows(9);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// Lower case finds the same two rows as "ADJ".
		filter("adj", 2);
		tapText(center(), "Adjectif");
		assertTrue(html().contains("<h1>Adjectif</h1>"));
		back();
		assertTrue(shown() instanceof com.selderex.mobibrevet.lexicon.LexiconFragment);
		assertTrue(checked("Adjectif") && !checked("Adverbe"));
	}

	/** Back from a page: the entry that linked to it, the page a chain started from, the lexicon list, the test. */
	@Test
	public void backTargets() {
		open("Français", "Cours");
		tapText(center(), "La phrase");
		link("fra_lex_sujet");
		link("fra_lex_verbe");
		// The chain went La phrase, Sujet, Verbe: back retraces it one link at a time.
		back();
		assertTrue(html().contains("<h1>Sujet</h1>"));
		back();
		assertTrue(html().contains("<h1>La phrase</h1>"));
		back();
		// The first back returns to the course list, and the second to the dashboard.
		back();
		assertTrue(shown() instanceof MainFragment);

		open("Français", "Lexique");
		tapText(center(), "Adverbe");
		link("fra_lex_verbe");
		back();
		assertTrue(html().contains("<h1>Adverbe</h1>"));
		back();
		assertTrue(shown() instanceof com.selderex.mobibrevet.lexicon.LexiconFragment);
		back();

		open("Français", "Tests");
		tapText(center(), "Nature des mots");
		link("fra_lex_verbe");
		assertTrue(html().contains("<h1>Verbe</h1>"));
		back();
		assertTrue(shown() instanceof ImcdocTestFragment);
	}

	/** A page counts once in its content; a lexicon entry counts in the lexicon, wherever it was opened. */
	@Test
	public void pageRecordedOnce() {
		open("Français", "Cours");
		tapText(center(), "La phrase");
		back();
		tapText(center(), "La phrase");
		link("fra_lex_adjectif");
		back();
		back();
		back();
		// La phrase opened twice still counts once (1 of 4 pages, 25 %). Adjectif, reached from a
		// course page, counts in the lexicon (1 of 5 entries, 20 %).
		assertEquals("25%", percent("Français", "Cours"));
		assertEquals("20%", percent("Français", "Lexique"));
		open("Français", "Lexique");
		tapText(center(), "Adjectif");
		back();
		back();
		// Opening the same entry again from the lexicon leaves the share unchanged.
		assertEquals("20%", percent("Français", "Lexique"));
	}

	/** Letters are the titles' first letters, upper case and without accents; "#" for a blank title. */
	@Test
	public void letterMap() {
		ImcdocTools tools = new ImcdocTools("fra", main, false);
		Map<String, java.util.List<ImctreeItem>> map = tools.loadLexiconMap(Arrays.asList(
				item("zèbre"), item("Éclair"), item(" "), item("arbre"), item("été")));
		// Closes the database this ImcdocTools instance opened for loadLexiconMap.
		tools.closeDatabase();
		// Keys come out ordered even though the input starts with zèbre; the blank title falls
		// under "#", and Éclair and été both fall under E.
		assertEquals(Arrays.asList("#", "A", "E", "Z"), new java.util.ArrayList<String>(map.keySet()));
		assertEquals("été", map.get("E").get(1).getTitle());
	}

	static ImctreeItem item(String title) { return new ImctreeItem(title, title, ""); }

	void filter(String text, int rows) throws InterruptedException {
		((EditText) main.findViewById(R.id.filterText)).setText(text);
		waitForRows(rows);
	}

	/** The filter runs on a worker thread and posts its result back. */
	void waitForRows(int n) throws InterruptedException {
		ListView list = firstOfType(center(), ListView.class);
		// At most 200 rounds of a 10 ms sleep plus idle(50), which gives the worker time to post
		// before the count is read.
		for (int i = 0; i < 200 && list.getAdapter().getCount() != n; i++) {
			Thread.sleep(10);
			idle(50);
		}
		idle(300);
	}

	static java.util.List<String> rows(ListView list) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		// Builds every row from the adapter with no convertView, so off-screen entries are
		// included, unlike texts on the ListView itself.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}
}
