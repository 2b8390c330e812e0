/*
 * Runs a timed revision session over one subject: onCreateView reads the subject, duration and
 * priority from the arguments, builds the ordered item list and shows the first item. Each press
 * of next advances position and calls showItem, which clears the previous view and player and then
 * shows a page, a sound or a question according to the item's kind. Pages are counted and recorded
 * when shown and sounds when played to the end; questions are scored by the page's script through
 * JavaScriptInterface, which calls handleTestScore. A Runnable posted on the handler in onResume,
 * removed in onPause and timed from startTime, calls endSession, which hands the counters and
 * score lists to the bilan. The ended flag stops a second end, later scores and further next
 * presses.
 */
package com.selderex.mobibrevet.training;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.data.ContentProgress;
import com.selderex.mobibrevet.data.UsersTest;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.CustomWebChromeClient;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.ImcdocTools;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.model.SubjectContent;
import com.selderex.mobibrevet.test.JavaScriptInterface;
import com.selderex.mobibrevet.test.TestImcWhyDialog;
import com.selderex.mobibrevet.test.TestScoreManagerFragment;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.CustomWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Revision session: the chosen subject's pages, sounds, lexicon entries and test questions one at a time, in the
 * order of the chosen priority, until the chosen duration is over or no item is left; then the bilan.
 * Progress is recorded as the normal screens record it; a test's questions only once all of them are answered.
 */
public class TrainingFragment extends Fragment implements CustomFragmentInterface, TestScoreManagerFragment {

	private static final String LOG_TAG = "TrainingFragment";

	/**
	 * One step of the session. contentIdx is the kind: 0/4 page, 1 sound, 2 lexicon entry, 3 test question.
	 */
	private static class Item {
		final int contentIdx;
		/**
		 * questionId is set only for test items and duration, already formatted, only for sounds;
		 * suffixe is passed on to JavaScriptInterface for questions.
		 */
		final String imcdocId, questionId, title, suffixe, duration;

		Item(int contentIdx, String imcdocId, String questionId, String title, String suffixe, String duration) {
			this.contentIdx = contentIdx; this.imcdocId = imcdocId; this.questionId = questionId;
			this.title = title; this.suffixe = suffixe; this.duration = duration;
		}
	}

	/**
	 * Buttons of the activity's own bar, not of this page; onResume hides one and shows the other.
	 */
	private Button settingsButton, backButton;
	private LinearLayout itemLayout;
	private TextView pageSubtitle, testProgress;
	/**
	 * playPauseBtn belongs to the current sound's view and is replaced by each showSound.
	 */
	private ImageButton btnTestValidate, btnTestNext, playPauseBtn;
	/**
	 * The current item's web view, or null; the validate button drives it and clearItemView
	 * destroys it.
	 */
	private CustomWebView webView;
	/**
	 * Null when the current item is not a sound or its file could not be loaded; the play/pause
	 * listener and onPause check for that.
	 */
	private MediaPlayer player;

	/**
	 * Null when the subject is not found; it is opened in onCreateView and its database is closed
	 * in onDestroyView.
	 */
	private ImcdocTools imcdocTools;
	private String subjectId, subjectDb;
	/**
	 * duration counts blocks of 5 minutes, so 3 means 15 min. in the subtitle and a 900000 ms
	 * timer; priority 0 puts items not yet done first.
	 */
	private int duration, priority;
	private List<Item> items;
	/**
	 * Index into items; after next on the last item it equals items.size() and the session ends.
	 */
	private int position;
	private boolean itemDone; // the current question is scored, the current sound listened
	/**
	 * Set by endSession and by Back; it also makes the next button and handleTestScore do nothing.
	 */
	private boolean ended;
	/**
	 * The explanation for the current question, loaded in showQuestion and shown after scoring
	 * when it is not empty.
	 */
	private String imcWhy;

	/**
	 * startTime is never moved, so time spent paused still counts against the duration.
	 */
	private long startTime;
	private int nbPages, nbSounds, nbLexicons, nbTests;
	/**
	 * Parallel lists with one entry per scored question, in answer order: scores.get(i) is out of
	 * totals.get(i).
	 */
	private ArrayList<Integer> scores, totals;
	/**
	 * Keys are test imcdocIds; once a set holds every question id of its test, the whole test is
	 * recorded.
	 */
	private final Map<String, Set<String>> answeredQuestions = new HashMap<String, Set<String>>(); // by test, in this session

	// session timer; also given to the test pages' JavaScriptInterface
	private final Handler handler = new Handler();

	/**
	 * The same Runnable instance is posted and removed, so removeCallbacks in onPause cancels
	 * exactly this timer.
	 */
	private final Runnable endTask = new Runnable() {
		public void run() { endSession(); }
	};

	/**
	 * The arguments must hold subjectId; with an unknown subject the session has no items, nothing
	 * is shown and onResume ends it at once.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		Bundle args = getArguments();
		subjectId = args.getString("subjectId");
		duration = args.getInt("duration");
		priority = args.getInt("priority");

		LinearLayout page = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		LinearLayout pageHeader = (LinearLayout) page.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);
		pageHeader.setBackgroundResource(R.color.colorREV1);
		TextView pageTitle = (TextView) page.findViewById(R.id.page_title);
		pageTitle.setText(R.string.revisions_title);
		pageTitle.setVisibility(View.VISIBLE);
		pageSubtitle = (TextView) page.findViewById(R.id.page_subtitle);
		pageSubtitle.setVisibility(View.VISIBLE);

		// the current item's view takes the space between the header and the buttons
		itemLayout = new LinearLayout(getActivity());
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		itemParams.weight = 1.0f;
		page.addView(itemLayout, itemParams);

		LinearLayout buttons = (LinearLayout) inflater.inflate(R.layout.test_buttons, null);
		testProgress = (TextView) buttons.findViewById(R.id.test_progress);
		buttons.findViewById(R.id.btn_test_info).setVisibility(View.GONE);
		btnTestValidate = (ImageButton) buttons.findViewById(R.id.btn_test_validate);
		btnTestNext = (ImageButton) buttons.findViewById(R.id.btn_test_next);
		createOnClickListeners();
		page.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Created before the subject lookup, so items.size() in the log and items.isEmpty() in
		// onResume work even when the subject is missing.
		items = new ArrayList<Item>();
		scores = new ArrayList<Integer>();
		totals = new ArrayList<Integer>();
		Subject subject = Utils.getSubject(subjectId, getActivity());
		if (subject != null) {
			TextView pageMidSubtitle = (TextView) page.findViewById(R.id.page_midsubtitle);
			pageMidSubtitle.setText(subject.getTitle() + " (" + (duration * 5) + " min.)");
			pageMidSubtitle.setVisibility(View.VISIBLE);
			subjectDb = subject.getDbPrefix();
			// Must exist before buildItems, which uses it for lexicon entries and test question
			// ids.
			imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);
			buildItems(subject);
		}
		Log.v(LOG_TAG, "subjectId: " + subjectId + ", duration: " + duration + ", priority: " + priority
				+ ", items: " + items.size());

		// the same clock as the Handler's timer
		startTime = SystemClock.uptimeMillis();
		if (!items.isEmpty())
			showItem();

		AndroidUtils.BACK_ENABLED = true;
		return page;
	}

	/**
	 * The items of the subject's contents in programme order; for priority 0 those not yet viewed, listened or
	 * answered come first, then the others.
	 */
	private void buildItems(Subject subject) {
		PListTools plistTools = PListTools.getInstance(getActivity());
		DataMethods dataMethods = DataMethods.getInstance(getActivity());
		List<String> viewedIds = dataMethods.getViewedPageImcdocIds(subjectId);
		List<String> listenedIds = dataMethods.getListenedSoundsImcdocIds(subjectId);
		List<Item> doneItems = new ArrayList<Item>();

		// Contents follow the subject's own order of subcategories, each an index into the plist's
		// subject contents.
		for (Integer idx : subject.getSubCategories()) {
			SubjectContent content = plistTools.getSubjectContents().get(idx);
			int contentIdx = content.getIndex();
			String suffixe = content.getSuffixe();
			List<ImctreeItem> rows = new ArrayList<ImctreeItem>();
			if (contentIdx == Constants.IMCDOC_CONTENT_INDEX || contentIdx == Constants.METHODOLOGY_CONTENT_INDEX)
				addRows(rows, plistTools.getImctreeContent(subjectDb, subjectId, suffixe));
			else if (contentIdx == Constants.SOUND_CONTENT_INDEX)
				addRows(rows, plistTools.getImctreeSounds(subjectId, suffixe));
			else if (contentIdx == Constants.LEXICON_CONTENT_INDEX)
				rows.addAll(imcdocTools.loadLexiconItems());
			else if (contentIdx == Constants.TEST_CONTENT_INDEX)
				addRows(rows, plistTools.getImctreeTests(subjectDb, subjectId, suffixe));
			// dictées (6) are not part of a session

			for (ImctreeItem row : rows) {
				String imcdocId = row.getImcdocId();
				if (contentIdx == Constants.TEST_CONTENT_INDEX) {
					// one item per question
					List<String> questionIds = imcdocTools.loadImcdocTestQuestionIds(imcdocId);
					// One item per question, titled with its rank, for example question 2 of 5
					// becomes "Title (2/5)".
					for (int i = 0; i < questionIds.size(); i++) {
						// A question counts as done when at least one progress row exists for its
						// id.
						boolean done = dataMethods.countContentProgressByImcdocIdAndContentIds(subjectId, imcdocId,
								Collections.singletonList(questionIds.get(i))) > 0;
						(priority == 0 && done ? doneItems : items).add(new Item(contentIdx, imcdocId, questionIds.get(i),
								row.getTitle() + " (" + (i + 1) + "/" + questionIds.size() + ")", suffixe, null));
					}
				} else {
					// Pages and lexicon entries are checked against the viewed ids, sounds against
					// the listened ones.
					boolean done = (contentIdx == Constants.SOUND_CONTENT_INDEX ? listenedIds : viewedIds).contains(imcdocId);
					(priority == 0 && done ? doneItems : items).add(new Item(contentIdx, imcdocId, null, row.getTitle(),
							suffixe, contentIdx == Constants.SOUND_CONTENT_INDEX ? row.getFormattedDuration() : null));
				}
			}
		}
		// With priority 0 the done items follow the others, for example [A done, B new, C done]
		// becomes [B, A, C]; with any other priority doneItems stays empty and the order is the
		// programme's.
		items.addAll(doneItems);
	}

	/**
	 * Flattens the sections' rows into one list, keeping their order.
	 */
	private static void addRows(List<ImctreeItem> rows, List<ImctreeSection> sections) {
		for (ImctreeSection section : sections)
			rows.addAll(section.getRows());
	}

	/**
	 * Requires position < items.size(); the previous item's view and player are released first.
	 */
	private void showItem() {
		clearItemView();
		Item item = items.get(position);
		// Reset for each item, so a new sound or question can be counted once.
		itemDone = false;
		pageSubtitle.setText(item.title);
		testProgress.setText(getString(R.string.test_progress, position + 1, items.size()));
		// A question shows validate and hides next until handleTestScore swaps them; other items
		// can be skipped at once.
		btnTestValidate.setVisibility(item.contentIdx == Constants.TEST_CONTENT_INDEX ? View.VISIBLE : View.GONE);
		btnTestNext.setVisibility(item.contentIdx == Constants.TEST_CONTENT_INDEX ? View.GONE : View.VISIBLE);

		if (item.contentIdx == Constants.SOUND_CONTENT_INDEX)
			showSound(item);
		else if (item.contentIdx == Constants.TEST_CONTENT_INDEX)
			showQuestion(item);
		else
			showPage(item);
	}

	// a page or a lexicon entry as the page screen shows it, recorded as viewed when shown
	private void showPage(Item item) {
		// The page's "page" entry from its contents; when it is absent an empty page is shown.
		String imcdocPage = imcdocTools.loadImcdocContentsFromToc(item.imcdocId, "toc", "toc").get("page");
		imcdocPage = imcdocTools.parseJdocLinkLexicon(imcdocPage != null ? imcdocPage : "");
		int viewportWidth = Constants.getViewportWidth(getActivity());
		addWebView(new CustomWebView(getActivity())).loadDataWithBaseURL(Constants.ASSETS_BASE_URL,
				Constants.HTML_BEGIN(viewportWidth) + "<style>body { width: " + viewportWidth + "px }</style>"
						+ imcdocPage + Constants.HTML_END, "text/html", "UTF-8", null);
		// Counted and recorded as soon as it is shown, however briefly; kinds 0 and 4 count as
		// pages, a lexicon entry as a lexicon entry.
		if (item.contentIdx == Constants.LEXICON_CONTENT_INDEX)
			nbLexicons++;
		else
			nbPages++;
		record("page", item, Collections.singletonList("1"));
	}

	// a test question as ImcdocTestFragment shows it; its score comes back through handleTestScore
	private void showQuestion(Item item) {
		// Loaded before the view so handleTestScore can show it once this question is scored.
		imcWhy = imcdocTools.loadImcWhyForImcdoc(item.imcdocId, item.questionId);
		String question = imcdocTools.loadImcdocTestQuestionContent(item.imcdocId, item.questionId);
		int viewportWidth = Constants.getViewportWidth(getActivity());
		CustomWebView testView = new CustomWebView(getActivity());
		// The page's script reaches this fragment under the name "Android"; the score comes back
		// through the TestScoreManagerFragment callback.
		testView.addJavascriptInterface(new JavaScriptInterface(getActivity(), this, handler, subjectDb,
				subjectId, item.contentIdx, item.suffixe, item.imcdocId), "Android");
		testView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once the page has loaded, fires its jQuery finishLoading event on the window.
				view.loadUrl("javascript: $(window).trigger('finishLoading');");
			}
		});
		addWebView(testView).loadDataWithBaseURL(Constants.ASSETS_BASE_URL,
				Constants.HTML_TEST_BEGIN(viewportWidth) + "<style>body { width: " + viewportWidth + "px }</style>"
						+ question + Constants.HTML_TEST_END, "text/html", "UTF-8", null);
	}

	/**
	 * Applies the shared web settings, makes the view fill itemLayout and keeps it in webView so
	 * it is destroyed with the item.
	 */
	private CustomWebView addWebView(CustomWebView view) {
		WebSettings webSettings = view.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		view.setInitialScale(Constants.getWVInitialScale(getActivity(), view));
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setBuiltInZoomControls(true);
		view.setWebChromeClient(new CustomWebChromeClient());
		itemLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		webView = view;
		return view;
	}

	// a sound in the audioplayer layout, played at once and recorded when listened to the end
	private void showSound(final Item item) {
		RelativeLayout audioplayerView = (RelativeLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.audioplayer, itemLayout, false);
		itemLayout.addView(audioplayerView);
		((TextView) audioplayerView.findViewById(R.id.soundTitle)).setText(item.title);
		((TextView) audioplayerView.findViewById(R.id.soundDuration)).setText("(" + item.duration + ")");
		playPauseBtn = (ImageButton) audioplayerView.findViewById(R.id.audioplayer_btn_playpause);
		audioplayerView.findViewById(R.id.audioplayer_seekbar).setVisibility(View.GONE);

		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the sound could not be loaded, player is null and the button does nothing.
				if (player != null && player.isPlaying())
					pausePlayer();
				else if (player != null)
					startPlayer();
			}
		});
		audioplayerView.findViewById(R.id.audioplayer_btn_stop).setVisibility(View.GONE);

		// A new player for each sound; the previous one was released by clearItemView.
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playPauseBtn.setImageResource(R.drawable.audioplayer_btn_play_black);
				mp.seekTo(0);
				// Replays after the first full listen are neither counted nor recorded again.
				if (itemDone)
					return;
				itemDone = true;
				nbSounds++;
				record("sound", item, Collections.singletonList("1"));
				// as SoundsFragment: the 5th sound listened
				if (AllProgress.getInstance().getNbViewedForContent(getActivity().getApplicationContext(), Constants.SOUND_CONTENT_INDEX) == 5)
					TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY14_ID);
			}
		});
		try {
			// The sound is read from the assets as sounds/<imcdocId>.m4a.
			AssetFileDescriptor descriptor = getActivity().getAssets().openFd("sounds/" + item.imcdocId + ".m4a");
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			// prepare is synchronous, so playback can start right after it.
			player.prepare();
			startPlayer();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			Log.e(LOG_TAG, "cannot play sound " + item.imcdocId, e);
			player.release();
			player = null;
		}
	}

	/**
	 * Requires a prepared, non-null player.
	 */
	private void startPlayer() {
		player.start();
		playPauseBtn.setImageResource(R.drawable.audioplayer_btn_pause_black);
	}

	/**
	 * Also safe after completion: only the icon changes when nothing is playing.
	 */
	private void pausePlayer() {
		if (player.isPlaying())
			player.pause();
		playPauseBtn.setImageResource(R.drawable.audioplayer_btn_play_black);
	}

	/**
	 * Score of the current question out of 20 (JavaScriptInterface rescales it), recorded as TestBilanFragment
	 * records each question.
	 */
	@Override
	public void handleTestScore(int score, int total) {
		// Ignored after the end, for a question already scored, once the fragment is detached, or
		// when the current item is not a question; ended is tested first, so items.get is never
		// reached with position past the end.
		if (ended || itemDone || getActivity() == null || items.get(position).contentIdx != Constants.TEST_CONTENT_INDEX)
			return;
		Item item = items.get(position);
		itemDone = true;
		nbTests++;
		scores.add(score);
		totals.add(total);

		UsersTest usersTest = new UsersTest();
		usersTest.setDate(new Date());
		usersTest.setSubjectId(subjectId);
		usersTest.setImcdocId(item.imcdocId);
		usersTest.setContentId(item.questionId);
		List<String> questionIds = imcdocTools.loadImcdocTestQuestionIds(item.imcdocId);
		// The coefficient is the test's number of questions, for example 4 for a four-question
		// test.
		usersTest.setCoefficient(questionIds.size());
		usersTest.setPoint(score);
		usersTest.setMaximum(total);
		DataMethods.getInstance(getActivity()).setCurrentUsersTest(usersTest);
		// as TestBilanFragment, a test's questions are recorded all at once: when all are answered in this session
		if (!answeredQuestions.containsKey(item.imcdocId))
			answeredQuestions.put(item.imcdocId, new HashSet<String>());
		answeredQuestions.get(item.imcdocId).add(item.questionId);
		if (answeredQuestions.get(item.imcdocId).containsAll(questionIds))
			record("test", item, questionIds);

		// The question is scored: validate is hidden and next lets the session go on.
		btnTestValidate.setVisibility(View.GONE);
		btnTestNext.setVisibility(View.VISIBLE);
		if (imcWhy != null && !imcWhy.isEmpty())
			TestImcWhyDialog.getInstance().showImcWhy(getActivity(), imcWhy, score, total);
	}

	// progress of one item (of all the questions of a test); AllProgress and the subject trophies only when a record is new
	private void record(String contentType, Item item, List<String> contentIds) {
		// isNew becomes true when at least one of the rows is new; the loop goes on so that each
		// row is added.
		boolean isNew = false;
		for (String contentId : contentIds) {
			ContentProgress contentProgress = new ContentProgress();
			contentProgress.setDate(new Date());
			contentProgress.setImcdocId(item.imcdocId);
			contentProgress.setContentId(contentId);
			contentProgress.setContentType(contentType);
			contentProgress.setSubjectId(subjectId);
			isNew |= DataMethods.getInstance(getActivity()).addContentProgress(contentProgress);
		}
		if (isNew) {
			// The count passed is the number of rows, for example 3 for a three-question test and
			// 1 for a page.
			AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), subjectId, item.contentIdx,
					contentIds.size());
			TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), subjectId);
		}
	}

	/**
	 * Set once; both listeners act on whatever item is current when clicked.
	 */
	private void createOnClickListeners() {
		btnTestValidate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The view is zoomed out before the page's validateTest runs; the score then
				// arrives through handleTestScore.
				if (webView != null && !itemDone) {
					webView.backToInitialZoom();
					webView.loadUrl("javascript:validateTest()");
				}
			}
		});
		btnTestNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ended)
					return;
				// Next on the last item ends the session instead of showing an item.
				position++;
				if (position < items.size())
					showItem();
				else
					endSession();
			}
		});
	}

	// time is up or no item is left: the bilan with what was done in this session
	private void endSession() {
		// Guards against both the timer and the last next, and against a detached fragment.
		if (ended || getActivity() == null)
			return;
		ended = true;
		Bundle bundle = new Bundle();
		bundle.putString("subjectId", subjectId);
		bundle.putInt("duration", duration);
		bundle.putInt("selectedPriority", priority);
		// Elapsed seconds, truncated: 754321 ms gives 754.
		bundle.putLong("realDuration", (SystemClock.uptimeMillis() - startTime) / 1000);
		bundle.putInt("nbPages", nbPages);
		bundle.putInt("nbSounds", nbSounds);
		bundle.putInt("nbLexicons", nbLexicons);
		bundle.putInt("nbTests", nbTests);
		bundle.putSerializable("scores", scores);
		bundle.putSerializable("totals", totals);
		AndroidUtils.launchTrainingBilanFragment(getActivity().getSupportFragmentManager(), false, bundle);
	}

	/**
	 * The player is released before the views are removed, and the web view is destroyed once it
	 * is out of the layout.
	 */
	private void clearItemView() {
		if (player != null) {
			player.release();
			player = null;
		}
		itemLayout.removeAllViews();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Each resume posts the timer again; onPause removes it, so only one is ever pending.
	 */
	@Override
	public void onResume() {
		super.onResume();
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		if (bottomBarLayout.isOpened())
			bottomBarLayout.animateClose();

		// the session ends by itself when its time is up, at once when there is nothing to revise
		long remaining = duration * 5 * 60 * 1000L - (SystemClock.uptimeMillis() - startTime);
		handler.postDelayed(endTask, items.isEmpty() ? 0 : Math.max(0, remaining));
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer stops while paused but the clock does not, so the remaining time shrinks by
		// the paused time.
		handler.removeCallbacks(endTask);
		if (player != null)
			pausePlayer();
	}

	@Override
	public void onDestroyView() {
		clearItemView();
		// Null when the subject was not found.
		if (imcdocTools != null) {
			imcdocTools.closeDatabase();
			imcdocTools = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		// back ends the session without a bilan and returns to the choices
		ended = true;
		// ended is already set, so a score or the timer arriving during the switch does nothing.
		AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), true);
	}
}
