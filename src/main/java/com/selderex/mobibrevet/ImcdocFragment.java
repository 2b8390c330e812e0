/*
 * Builds the page for one imcdoc from its launch arguments: it styles the header for coaching or
 * for the subject, loads the page HTML from the subject database into a swiping WebView, and then
 * records the view in the user's progress. Swipes open the previous or next item of the flattened
 * imctree, except on pages reached through the lexicon. A JavaScript bridge named "Android" lets
 * lexicon links push the current id onto the PREVIOUS_LEXICON preference before leaving.
 * onBackPressed pops that stack to walk back through the chain, and keepPrevious tells
 * onDestroyView whether to keep the stack or erase it. When there is no stack, back goes to the
 * originating test, the lexicon list or the tree.
 */
package com.selderex.mobibrevet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.data.ContentProgress;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.CustomWebChromeClient;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.ImcdocTools;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.test.JavaScriptInterface;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.SwipingWebView;
import com.selderex.mobibrevet.view.TextAwesome;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows one imcdoc page (course, methodology, coaching or lexicon entry). Swipes open the
 * neighbouring pages of the same tree; lexicon links open lexicon pages.
 */
public class ImcdocFragment extends Fragment implements CustomFragmentInterface {

	/**
	 * Activity preference: ids of the pages that opened the current lexicon page, comma separated,
	 * last one on top. LexiconFragment.onResume removes it.
	 */
	private static final String PREVIOUS_LEXICON = "previousLexicon";

	/**
	 * Id of the shown page. goToLexicon pushes it onto the stack and loadNeighbourImcdoc looks it
	 * up in the tree.
	 */
	private String imcdocId;
	private boolean isHealth;
	private boolean fromLexicon;
	private String subjectDb;
	private String subjectId;
	/**
	 * Index of the subject content the page belongs to. onBackPressed compares it with
	 * Constants.LEXICON_CONTENT_INDEX to tell pages opened from the lexicon list.
	 */
	private int contentIdx;
	private String suffixe;
	/**
	 * Passed to the JavaScript bridge and to every earlier lexicon page launched by onBackPressed,
	 * so the whole chain still knows which test to return to.
	 */
	private String originImcdocId; // test d'où vient la page de lexique, ou null

	/**
	 * Starts false and is only ever set to true, just before a navigation that stays in the
	 * lexicon chain; while it is false, onDestroyView erases the stack.
	 */
	private boolean keepPrevious; // vrai quand on part vers une autre page de la chaîne
	private PListTools plistTools;
	private SwipingWebView imcdocWebView;
	private Button settingsButton;
	private Button backButton;

	public ImcdocFragment() {
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// These buttons belong to the activity's top bar, not to this fragment's layout, so they
		// are looked up on the activity; onResume switches them.
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.page_main, container, false);

		Bundle args = getArguments();
		// Arguments come from AndroidUtils.launchImcdocFragment; absent keys read as null, false
		// or 0.
		imcdocId = args.getString("imcdocId");
		subjectId = args.getString("subjectId");
		// A lexicon link of a coaching page opens its entry with isHealth false.
		isHealth = args.getBoolean("isHealth")
				|| Constants.HEALTH_SUBJECT_ID.equals(subjectId);
		// True when the page was opened as a lexicon entry: swipes are then ignored and the
		// subtitle and progress index switch to the lexicon.
		fromLexicon = args.getBoolean("fromLexicon");
		subjectDb = args.getString("subjectDb");
		contentIdx = args.getInt("contentIdx");
		suffixe = args.getString("suffixe");
		originImcdocId = args.getString("originImcdocId");

		plistTools = PListTools.getInstance(getActivity());
		Subject subject = Utils.getSubject(subjectId, getActivity());

		LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);
		TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
		pageTitle.setVisibility(View.VISIBLE);

		// Coaching pages use the coaching colour and show the tree title as the main title; other
		// pages show the subject's title, colour and icon, with the tree or lexicon title as
		// subtitle.
		if (isHealth) {
			pageHeader.setBackgroundResource(R.color.colorCOACH1);
			pageTitle.setText(plistTools.getImctreeTitle(subjectId, suffixe));
			((LinearLayout.LayoutParams) pageTitle.getLayoutParams()).setMargins(0, 0, 0, 10);
		} else {
			// Utils.getSubject can return null (coaching is no plist subject); the title, colour
			// and icons then keep their layout defaults.
			if (subject != null) {
				pageTitle.setText(subject.getTitle());
				Integer subjectColor1Resource = subject.getColorResource(1);
				if (subjectColor1Resource != null) {
					pageHeader.setBackgroundResource(subjectColor1Resource);
				}
				TextAwesome pageTitleIcon = (TextAwesome) view.findViewById(R.id.page_title_icon);
				pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
				pageTitleIcon.setVisibility(View.VISIBLE);
				TextAwesome pageTitleIcon2 = (TextAwesome) view.findViewById(R.id.page_title_icon2);
				pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
				// INVISIBLE, unlike GONE, keeps the second icon's space in the layout.
				pageTitleIcon2.setVisibility(View.INVISIBLE);
			}
			// Lexicon entries show the lexicon title whichever tree they were opened from; null
			// hides no subtitle, it just leaves it as laid out.
			String subTitle = fromLexicon ? Constants.LEXICON_TITLE
					: plistTools.getImctreeTitle(subjectId, suffixe);
			if (subTitle != null) {
				TextView pageSubTitle = (TextView) view.findViewById(R.id.page_subtitle);
				pageSubTitle.setText(subTitle);
				pageSubTitle.setVisibility(View.VISIBLE);
			}
		}

		// les swipes ouvrent la page suivante / précédente de l'arbre (pas pour le lexique)
		imcdocWebView = new SwipingWebView(getActivity()) {
			@Override
			public void onRightToLeftSwipe() {
				// +1 opens the next item of the flattened tree; the left-to-right swipe below uses
				// -1 for the previous one.
				loadNeighbourImcdoc(1);
			}

			@Override
			public void onLeftToRightSwipe() {
				loadNeighbourImcdoc(-1);
			}
		};
		WebSettings webSettings = imcdocWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		// The initial scale is computed for this view; together with overview mode and the wide
		// viewport it fits the fixed-width body to the screen.
		imcdocWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), imcdocWebView));
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setBuiltInZoomControls(true);
		imcdocWebView.setWebChromeClient(new CustomWebChromeClient());

		// Lexicon links call Android.goToLexicon; the current page is remembered first so that
		// back on the entry returns here.
		imcdocWebView.addJavascriptInterface(new JavaScriptInterface(getActivity(), null,
				new Handler(), subjectDb, subjectId, contentIdx, suffixe, originImcdocId) {
			@Override
			@JavascriptInterface
			public void goToLexicon(String lexiconImcdocId) {
				// The stack is a comma-separated string with the newest id last: "" with current
				// "A" becomes "A", then "A" with current "B" becomes "A,B". keepPrevious is set
				// before super.goToLexicon navigates away, so onDestroyView keeps the stack.
				SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
				String previous = prefs.getString(PREVIOUS_LEXICON, "");
				String current = ImcdocFragment.this.imcdocId;
				prefs.edit().putString(PREVIOUS_LEXICON, previous.isEmpty() ? current
						: previous + "," + current).commit();
				keepPrevious = true;
				super.goToLexicon(lexiconImcdocId);
			}
		}, "Android");

		// The database is opened only long enough to read the toc's "page" entry and pass it
		// through parseJdocLinkLexicon; once closed, only the resulting string is used.
		ImcdocTools imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);
		String imcdocPage = imcdocTools.parseJdocLinkLexicon(
				imcdocTools.loadImcdocContentsFromToc(imcdocId, "toc", "toc").get("page"));
		imcdocTools.closeDatabase();

		// The body is pinned to the viewport width in pixels, e.g. 360 gives "body { width: 360px
		// }".
		int viewportWidth = Constants.getViewportWidth(getActivity());
		String htmlPage = Constants.HTML_BEGIN(viewportWidth) + "<style>body { width: "
				+ viewportWidth + "px }</style>" + imcdocPage + Constants.HTML_END;
		// The base URL lets relative paths in the page resolve against Constants.ASSETS_BASE_URL.
		imcdocWebView.loadDataWithBaseURL(Constants.ASSETS_BASE_URL, htmlPage, "text/html", "UTF-8", null);

		// Height 0 with weight 1 makes the web view fill the space left under the header.
		LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		webViewParams.weight = 1;
		view.addView(imcdocWebView, webViewParams);

		// Runs on each creation of the view, including a return through back; recordViewedPage
		// counts only new rows.
		recordViewedPage(subject);

		return view;
	}

	/**
	 * Records the page as viewed ("page", content "1") and counts it once in the subject's
	 * progress. Coaching is no plist subject (subject null): no progress to count.
	 */
	private void recordViewedPage(Subject subject) {
		// The row is keyed by imcdocId with content id "1" and type "page", as every page view is.
		ContentProgress contentProgress = new ContentProgress();
		contentProgress.setDate(new Date());
		contentProgress.setImcdocId(imcdocId);
		contentProgress.setContentId("1");
		contentProgress.setContentType("page");
		contentProgress.setSubjectId(subjectId);

		// addContentProgress returns whether the row is new, so reopening a page never adds to the
		// progress twice.
		boolean isNew = DataMethods.getInstance(getActivity()).addContentProgress(contentProgress);
		// Lexicon entries count in the lexicon content, wherever they were opened from.
		int progressIdx = fromLexicon ? Constants.LEXICON_CONTENT_INDEX : contentIdx;
		// Progress grows by 1 only when the subject has a content with that index; otherwise the
		// view is stored but not counted.
		if (isNew && subject != null && hasContent(subject, progressIdx)) {
			AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), subjectId, progressIdx, 1);
		}
		// Trophy unlocks are checked on every view, even when nothing new was counted.
		TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), subjectId);
	}

	/**
	 * The subject's subcategory values are used as positions in getSubjectContents; returns true
	 * as soon as one of those contents has the given index.
	 */
	private boolean hasContent(Subject subject, int index) {
		for (Integer i : subject.getSubCategories()) {
			if (plistTools.getSubjectContents().get(i).getIndex() == index)
				return true;
		}
		return false;
	}

	// pages de l'arbre à plat, dans l'ordre des sections
	private static List<ImctreeItem> flatten(List<ImctreeSection> sections) {
		List<ImctreeItem> items = new ArrayList<ImctreeItem>();
		for (ImctreeSection s : sections) {
			items.addAll(s.getRows());
		}
		return items;
	}

	/**
	 * Returns the first matching position, or -1 when the id is absent.
	 */
	private static int indexOf(List<ImctreeItem> items, String id) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getImcdocId().equals(id))
				return i;
		}
		return -1;
	}

	/**
	 * Lexicon pages have no place in the tree, so swipes do nothing there. With 5 items, idx 4 and
	 * step 1, idx + step is 5, which is out of range, so nothing opens; an id missing from the
	 * tree (idx -1) also opens nothing.
	 */
	private void loadNeighbourImcdoc(int step) {
		if (fromLexicon)
			return;
		List<ImctreeItem> items = flatten(plistTools.getImctreeContent(subjectDb, subjectId, suffixe));
		int idx = indexOf(items, imcdocId);
		if (idx >= 0 && idx + step >= 0 && idx + step < items.size()) {
			imcdocWebView.setOnTouchListener(null);
			// step < 0 is passed as the back flag; the neighbour keeps this page's health flag and
			// tree arguments and is not opened as a lexicon page.
			AndroidUtils.launchImcdocFragment(getActivity().getSupportFragmentManager(), step < 0,
					items.get(idx + step).getImcdocId(), isHealth, false, subjectDb, subjectId,
					contentIdx, suffixe);
		}
	}

	@Override
	public void onResume() {
		// Shows back and hides settings in the activity's top bar, closes the bottom drawer if it
		// is open, and lets back reach this fragment again through BACK_ENABLED.
		super.onResume();

		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity()
				.findViewById(R.id.slidingMenuDrawer);
		if (bottomBarLayout.isOpened()) {
			bottomBarLayout.animateClose();
		}
		AndroidUtils.BACK_ENABLED = true;
	}

	@Override
	public void onDestroyView() {
		// Leaving the chain of lexicon pages (tab, tree, test...) forgets the previous pages.
		if (!keepPrevious) {
			// commit() writes the preference synchronously, so the stack is gone before the next
			// fragment reads it.
			getActivity().getPreferences(Context.MODE_PRIVATE).edit().remove(PREVIOUS_LEXICON).commit();
		}
		((ViewGroup) imcdocWebView.getParent()).removeView(imcdocWebView);
		imcdocWebView.destroy();
		super.onDestroyView();
	}

	// surcharge l'action associée à la touche back
	@Override
	public void onBackPressed() throws InterruptedException {
		// Back is chosen in this order: the lexicon stack, then the originating test, then the
		// lexicon list, then the tree.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		String previous = prefs.getString(PREVIOUS_LEXICON, "");

		if (fromLexicon && !previous.isEmpty()) {
			// page qui a ouvert celle-ci : une page de lexique, sauf le cours d'où part la chaîne
			int cut = previous.lastIndexOf(',');
			prefs.edit().putString(PREVIOUS_LEXICON, cut < 0 ? "" : previous.substring(0, cut)).commit();
			keepPrevious = true;
			// The popped page is a lexicon entry when older ids remain, or when the chain started
			// from a test or from the lexicon list. Otherwise it is the tree page the chain
			// started from, and it opens out of lexicon mode so its swipes work.
			boolean previousFromLexicon = cut >= 0 || originImcdocId != null
					|| contentIdx == Constants.LEXICON_CONTENT_INDEX;
			AndroidUtils.launchImcdocFragment(fm, true, previous.substring(cut + 1), isHealth,
					previousFromLexicon, subjectDb, subjectId, contentIdx, suffixe, originImcdocId);
		} else if (originImcdocId != null) {
			// the test is started again from its first question
			List<ImctreeItem> tests = flatten(plistTools.getImctreeTests(subjectDb, subjectId, suffixe));
			int idx = indexOf(tests, originImcdocId);
			AndroidUtils.launchImcdocTestFragment(fm, true, originImcdocId,
					idx < 0 ? null : tests.get(idx).getTitle(), subjectDb, subjectId, contentIdx, suffixe);
		} else if (fromLexicon && contentIdx == Constants.LEXICON_CONTENT_INDEX) {
			// A lexicon entry opened from the lexicon list, with nothing stacked, returns to that
			// list.
			AndroidUtils.launchLexiconFragment(fm, true, subjectId, subjectDb, contentIdx, suffixe);
		} else {
			// Every other page returns to its subject tree.
			AndroidUtils.launchImctreeFragmentTransaction(fm, true, subjectId, subjectDb, contentIdx, suffixe);
		}
	}

}
