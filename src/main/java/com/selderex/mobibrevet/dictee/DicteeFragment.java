/*
 * Shows one dictation page: a header built from the subject, two audio players fed by the first
 * two entries of the page's "tocClip" table of contents, and a web view with the page's HTML below
 * them. The fragment is the shared listener for both seek bars and both players, and tells them
 * apart by view id or by object identity. Two Handlers repost Runnables every 100 ms to move each
 * bar. Finishing either recording stores a progress record and may raise the subject's progress
 * and unlock trophies. Swiping the web view opens the neighbouring imcdoc from the tree's
 * flattened id list, and back opens the dictation list; onCreateView fills every field the other
 * callbacks use.
 */
package com.selderex.mobibrevet.dictee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.audio.SoundsUtils;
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
import com.selderex.mobibrevet.trophy.TrophiesDialogs;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.SwipingWebView;
import com.selderex.mobibrevet.view.TextAwesome;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DicteeFragment extends Fragment implements CustomFragmentInterface, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    private static final String LOG_TAG = "DicteeFragment";

    /**
     * Parsed "tocClip" entries, each a map with "title" and "contentId". Index 0 feeds the reading
     * player and index 1 the test player, so the list must hold at least two entries or the get
     * calls in the prepare methods throw.
     */
    private List<Map<String, String>> dicteeSoundsInfos;

    /**
     * Reading player group: readingHandler runs readingUpdateTimeTask, which moves
     * readingProgressSlider. The test group below is built the same way for the second recording.
     */
    private MediaPlayer readingMediaPlayer;
    private ImageButton readingPlayPauseButton;
    private ImageButton readingStopButton;
    private TextView readingPlayerTitle;
    private TextView readingPlayerDuration;
    private SeekBar readingProgressSlider;
    private Handler readingHandler;

    private MediaPlayer testMediaPlayer;
    private ImageButton testPlayPauseButton;
    private ImageButton testStopButton;
    private TextView testPlayerTitle;
    private TextView testPlayerDuration;
    private SeekBar testProgressSlider;
    private Handler testHandler;

    /**
     * Navigation state read from the fragment arguments. imcdocId is overwritten by a swipe just
     * before the fragment for the new imcdoc is launched.
     */
    private String imcdocId;
    private String subjectDb;
    private String htmlPage;
    private String treeSubjectId;
    private int treeContentIdx;
    private String treeSuffixe;
    /**
     * Imcdoc ids of every row of every section of the tree, in tree order; the swipe methods look
     * up the current id here to find its neighbours.
     */
    private List<String> imcdocIds;
    private ImcdocTools imcdocTools;
    private SwipingWebView imcdocWebView;

    private PListTools plistTools;
    private Button settingsButton;
    private Button backButton;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These buttons belong to the activity layout, not to this fragment's view, and are shown
        // or hidden in onResume.
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

        // getArguments must not be null here; these five values are the only inputs that choose
        // the page, subject and tree position.
        Bundle args = getArguments();
        imcdocId = args.getString("imcdocId");
        subjectDb = args.getString("subjectDb");
        treeSubjectId = args.getString("treeSubjectId");
        treeContentIdx = args.getInt("treeContentIdx");
        treeSuffixe = args.getString("treeSuffixe");

        plistTools = PListTools.getInstance(getActivity());
        // When getSubject returns null, the title, header colour and icons keep whatever the
        // layout defines.
        Subject subject = Utils.getSubject(subjectDb, getActivity());

        // sets header for the page
        LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
        pageHeader.setVisibility(View.VISIBLE);

        // updates page title
        if (subject != null) {
            TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
            pageTitle.setText(subject.getTitle());
            pageTitle.setVisibility(View.VISIBLE);

            // A null colour resource leaves the header background unchanged.
            Integer subjectColor1Resource = subject.getColorResource(1);
            if (subjectColor1Resource != null) {
                pageHeader.setBackgroundResource(subjectColor1Resource);
            }

            TextAwesome pageTitleIcon = (TextAwesome) view.findViewById(R.id.page_title_icon);
            pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            pageTitleIcon.setVisibility(View.VISIBLE);

            TextAwesome pageTitleIcon2 = (TextAwesome) view.findViewById(R.id.page_title_icon2);
            pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            // INVISIBLE still takes layout space, unlike GONE, so the second icon occupies room
            // without being drawn.
            pageTitleIcon2.setVisibility(View.INVISIBLE);
        }

        // updates page subtitle.
        String subTitle = plistTools.retrieveThemeName(imcdocId, treeSubjectId, treeSuffixe);
        if (subTitle != null) {
            TextView pageSubTitle = (TextView) view.findViewById(R.id.page_subtitle);
            pageSubTitle.setText(subTitle);
            pageSubTitle.setVisibility(View.VISIBLE);
        }

        // Created empty here and filled by retrieveImcdocIds further down.
        imcdocIds = new ArrayList<String>();

        LinearLayout dicteeLayout = (LinearLayout) inflater.inflate(R.layout.dictee_main, container, false);

        // Every imcdocTools read (getParsedToc here, and the loads in prepareImcdocContent) must
        // happen before closeDatabase is called further down.
        imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);

        // retrieves the recording sound informations and places in a map
        // key "title" -> contains title
        // key "contentId" -> contains contentId
        // the second recording sound informations are located in the index one.
        dicteeSoundsInfos = imcdocTools.getParsedToc(imcdocId, "tocClip");

        // initializes the first player.
        readingMediaPlayer = new MediaPlayer();

        readingPlayerTitle = (TextView) dicteeLayout.findViewById(R.id.reading_sound_title);
        readingPlayerDuration = (TextView) dicteeLayout.findViewById(R.id.reading_sound_duration);
        readingPlayPauseButton = (ImageButton) dicteeLayout.findViewById(R.id.reading_audioplayer_btn_playpause);
        readingStopButton = (ImageButton) dicteeLayout.findViewById(R.id.reading_audioplayer_btn_stop);
        readingProgressSlider = (SeekBar) dicteeLayout.findViewById(R.id.reading_audioplayer_seekbar);
        readingHandler = new Handler();
        // The widgets above must be assigned first, because prepareReadingPlayer sets text and
        // listeners on them.
        prepareReadingPlayer();

        // initializes the second player.
        testMediaPlayer = new MediaPlayer();

        testPlayerTitle = (TextView) dicteeLayout.findViewById(R.id.test_sound_title);
        testPlayerDuration = (TextView) dicteeLayout.findViewById(R.id.test_sound_duration);
        testPlayPauseButton = (ImageButton) dicteeLayout.findViewById(R.id.test_audioplayer_btn_playpause);
        testStopButton = (ImageButton) dicteeLayout.findViewById(R.id.test_audioplayer_btn_stop);
        testProgressSlider = (SeekBar) dicteeLayout.findViewById(R.id.test_audioplayer_seekbar);
        testHandler = new Handler();
        prepareTestPlayer();

        // creates the imcdocWebView, swiping loads the previous or next imcdoc
        imcdocWebView = new SwipingWebView(getActivity().getApplicationContext()) {
            @Override
            public void onRightToLeftSwipe() {
                imcdocWebView.setOnTouchListener(null);
                loadNextImcdoc();
            }

            @Override
            public void onLeftToRightSwipe() {
                imcdocWebView.setOnTouchListener(null);
                loadPreviousImcdoc();
            }
        };

        WebSettings webSettings = imcdocWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        // The initial scale is computed from the activity and this view, next to overview mode and
        // wide viewport so the page fits the screen width.
        imcdocWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), imcdocWebView));
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setBuiltInZoomControls(true);
        imcdocWebView.setWebChromeClient(new CustomWebChromeClient());

        // The id list is filled before the content loads, and both run before the database is
        // closed.
        retrieveImcdocIds();
        prepareImcdocContent();

        imcdocTools.closeDatabase();

        // Zero height with weight 1 makes the web view take the space left below the two players.
        LinearLayout.LayoutParams imcdocWebViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        imcdocWebViewParams.weight = 1;
        dicteeLayout.addView(imcdocWebView, imcdocWebViewParams);

        view.addView(dicteeLayout);

        AndroidUtils.BACK_ENABLED = true;

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // While this page is visible the settings button is hidden and the back button shown.
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        // The sliding drawer is closed if open, then trophy unlocks are rechecked for this subject
        // each time the page resumes.
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        if (bottomBarLayout.isOpened()) {
            bottomBarLayout.animateClose();
        }
        TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), treeSubjectId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Players are paused only when the screen is on; when the screen is already off they keep
        // their state. The play buttons keep at most one player running, so pausing the first one
        // found playing is enough.
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            if (readingMediaPlayer.isPlaying()) {
                if (readingMediaPlayer != null) {
                    readingPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                    readingMediaPlayer.pause();
                }
            } else if (testMediaPlayer.isPlaying()) {
                if (testMediaPlayer != null) {
                    testPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                    testMediaPlayer.pause();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The bar updates stop and both players are released with the page's views.
        readingHandler.removeCallbacks(readingUpdateTimeTask);
        testHandler.removeCallbacks(testUpdateTimeTask);
        // Callbacks are removed before release; a pending update would otherwise call getDuration
        // and getCurrentPosition on a released player.
        readingMediaPlayer.release();
        testMediaPlayer.release();
    }

    @Override
    public void onBackPressed() throws InterruptedException {

        // Stops whichever player is running; the play buttons let only one run at a time.
        if (readingMediaPlayer.isPlaying()) {
            if (readingMediaPlayer != null) {
                readingMediaPlayer.stop();
            }
        } else if (testMediaPlayer.isPlaying()) {
            if (testMediaPlayer != null) {
                testMediaPlayer.stop();
            }
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Replaces this page with the dictation list for the same subject, tree index and suffix.
        AndroidUtils.launchDicteeListFragmentTransaction(fragmentManager, true, treeSubjectId, subjectDb, treeContentIdx, treeSuffixe);
    }

    /**
     * Prepares the reading player
     */
    private void prepareReadingPlayer() {

        // contentId gives both the asset name and the duration key: a contentId of "abc" opens
        // "sounds/abc.m4a". The shown duration comes from the plist data, not from the
        // MediaPlayer.
        Map<String, String> readingAudioInfos = dicteeSoundsInfos.get(0);

        String soundId = readingAudioInfos.get("contentId");
        String soundTitle = readingAudioInfos.get("title");
        int duration = plistTools.retrieveDurationFromFile(soundId);
        String soundDuration = AndroidUtils.formatDuration(duration);

        try {
            // reset returns the player to the idle state, the only state in which setDataSource is
            // accepted.
            readingMediaPlayer.reset();

            String fileName = "sounds/" + soundId + ".m4a";
            AssetFileDescriptor descriptor = getActivity().getAssets().openFd(fileName);

            // openFd works on uncompressed assets, whose offset and length point inside the APK.
            // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
            readingMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // Synchronous prepare; after it, getDuration and getCurrentPosition used by the update
            // task return valid values.
            readingMediaPlayer.prepare();
            readingPlayerTitle.setText(soundTitle);
            readingPlayerDuration.setText("(" + soundDuration + ")");
            readingProgressSlider.setProgress(0);
            // The bar works in percent, 0 to 100; SoundsUtils converts between this scale and
            // milliseconds in both directions.
            readingProgressSlider.setMax(100);

            readingProgressSlider.setOnSeekBarChangeListener(this);
            readingMediaPlayer.setOnCompletionListener(this);

            // Pauses the test player first so that only one recording plays, then toggles this
            // player between start and pause and swaps the button icon.
            readingPlayPauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // check for already playing
                    if (testMediaPlayer.isPlaying()) {
                        if (testMediaPlayer != null) {
                            testMediaPlayer.pause();
                            testPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                        }
                    }

                    // check for already playing
                    if (readingMediaPlayer.isPlaying()) {
                        if (readingMediaPlayer != null) {
                            readingMediaPlayer.pause();
                            readingPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                        }
                    } else {
                        // Resume song
                        if (readingMediaPlayer != null) {
                            readingMediaPlayer.start();
                            readingPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_pause_black);
                        }
                    }

                }
            });

            // Stop is pause plus rewind rather than MediaPlayer.stop, so the player stays prepared
            // and can start again without another prepare call.
            readingStopButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // check for already playing
                    if (readingMediaPlayer.isPlaying()) {
                        readingMediaPlayer.pause();
                    }

                    readingMediaPlayer.seekTo(0);
                    readingPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                }
            });

            // Starts a loop that reposts itself every 100 ms. The seek bar touch callbacks and
            // onDestroyView remove it.
            updateReadingProgressBar();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update timer on seekbar
     * */
    private void updateReadingProgressBar() {
        // The first update runs 100 ms later; after that the Runnable reposts itself.
        readingHandler.postDelayed(readingUpdateTimeTask, 100);
    }

    /**
     * Updates the seek bar with the playback progress
     * */
    private Runnable readingUpdateTimeTask = new Runnable() {
        public void run() {
            // Duration and position in milliseconds go through getProgressPercentage and set the
            // bar, whose maximum is 100.
            long totalDuration = readingMediaPlayer.getDuration();
            long currentDuration = readingMediaPlayer.getCurrentPosition();

            int progress = SoundsUtils.getProgressPercentage(currentDuration, totalDuration);
            readingProgressSlider.setProgress(progress);

            // updating progress bar every 100 miliseconds
            readingHandler.postDelayed(this, 100);
        }
    };

    /**
     * Prepares the test player
     */
    private void prepareTestPlayer() {
        // Entry 1 of the tocClip list; the setup mirrors prepareReadingPlayer step for step.
        Map<String, String> testAudioInfos = dicteeSoundsInfos.get(1);

        String soundId = testAudioInfos.get("contentId");
        String soundTitle = testAudioInfos.get("title");
        int duration = plistTools.retrieveDurationFromFile(soundId);
        String soundDuration = AndroidUtils.formatDuration(duration);

        try {
            testMediaPlayer.reset();

            String fileName = "sounds/" + soundId + ".m4a";
            AssetFileDescriptor descriptor = getActivity().getAssets().openFd(fileName);

            testMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            testMediaPlayer.prepare();
            testPlayerTitle.setText(soundTitle);
            testPlayerDuration.setText("(" + soundDuration + ")");
            testProgressSlider.setProgress(0);
            testProgressSlider.setMax(100);

            testProgressSlider.setOnSeekBarChangeListener(this);
            testMediaPlayer.setOnCompletionListener(this);

            // Pauses the reading player first so that only one recording plays, then toggles the
            // test player.
            testPlayPauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // check for already playing
                    if (readingMediaPlayer.isPlaying()) {
                        if (readingMediaPlayer != null) {
                            readingMediaPlayer.pause();
                            readingPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                        }
                    }

                    // check for already playing
                    if (testMediaPlayer.isPlaying()) {
                        if (testMediaPlayer != null) {
                            testMediaPlayer.pause();
                            testPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                        }
                    } else {
                        // Resume song
                        if (testMediaPlayer != null) {
                            testMediaPlayer.start();
                            testPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_pause_black);
                        }
                    }
                }
            });

            // Pause plus rewind keeps the test player prepared for the next start.
            testStopButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // check for already playing
                    if (testMediaPlayer.isPlaying()) {
                        testMediaPlayer.pause();
                    }

                    testMediaPlayer.seekTo(0);
                    testPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
                }
            });

            // Starts the test bar's self-reposting loop; the seek bar touch callbacks and
            // onDestroyView remove it.
            updateTestProgressBar();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update timer on seekbar
     * */
    private void updateTestProgressBar() {
        // First test bar update after 100 ms; the Runnable then reposts itself.
        testHandler.postDelayed(testUpdateTimeTask, 100);
    }

    /**
     * Updates the seek bar with the playback progress
     * */
    private Runnable testUpdateTimeTask = new Runnable() {
        public void run() {
            // Same computation as the reading task, against the test player and test bar.
            long totalDuration = testMediaPlayer.getDuration();
            long currentDuration = testMediaPlayer.getCurrentPosition();

            int progress = SoundsUtils.getProgressPercentage(currentDuration, totalDuration);
            testProgressSlider.setProgress(progress);

            // updating progress bar every 100 miliseconds
            testHandler.postDelayed(this, 100);
        }
    };

    /**
     * Progress changes, including those made by the update tasks, are ignored; seeking happens
     * only when the user lifts the thumb in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    }

    /**
     * When user starts moving the progress
     * */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Stops the matching update loop so it does not move the thumb while the user drags it.
        if (seekBar.getId() == R.id.reading_audioplayer_seekbar) {
            readingHandler.removeCallbacks(readingUpdateTimeTask);
        } else if (seekBar.getId() == R.id.test_audioplayer_seekbar) {
            testHandler.removeCallbacks(testUpdateTimeTask);
        } else {
            Log.e(LOG_TAG, "Unrecognized seek bar for onStartTrackingTouch method.");
        }
    }

    /**
     * When user stops moving the progress hanlder
     * */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Both values are in milliseconds, derived from the thumb position on the 0 to 100 scale.
        int totalDuration;
        int currentPosition;

        if (seekBar.getId() == R.id.reading_audioplayer_seekbar) {
            // Removed again before restarting, so updateReadingProgressBar never leaves two copies
            // of the loop posted.
            readingHandler.removeCallbacks(readingUpdateTimeTask);
            totalDuration = readingMediaPlayer.getDuration();
            currentPosition = SoundsUtils.progressToTimer(seekBar.getProgress(), totalDuration);

            // forward or backward to certain seconds
            readingMediaPlayer.seekTo(currentPosition);

            // update timer progress again
            updateReadingProgressBar();
        } else if (seekBar.getId() == R.id.test_audioplayer_seekbar) {
            // Same sequence for the test player: drop pending updates, convert the percentage to
            // milliseconds, seek, restart the loop.
            testHandler.removeCallbacks(testUpdateTimeTask);
            totalDuration = testMediaPlayer.getDuration();
            currentPosition = SoundsUtils.progressToTimer(seekBar.getProgress(), totalDuration);

            // forward or backward to certain seconds
            testMediaPlayer.seekTo(currentPosition);

            // update timer progress again
            updateTestProgressBar();
        } else {
            Log.e(LOG_TAG, "Unrecognized seek bar for onStopTrackingTouch method.");
        }

    }

    /**
     * On playback completed, rewinds the player and records the progress
     * */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // The completion listener is shared, so the finished player is recognised by identity to
        // reset the right button icon.
        if (mp == readingMediaPlayer) {
            readingPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
        } else if (mp == testMediaPlayer) {
            testPlayPauseButton.setImageResource(R.drawable.audioplayer_btn_play_black);
        }

        // Rewinds so the next press of play starts from the beginning.
        mp.seekTo(0);

        // updates progress.
        DataMethods dataMethods = DataMethods.getInstance(getActivity());
        // Content id "1" and type "page" are fixed, so finishing either recording produces a
        // record with the same fields apart from the date.
        ContentProgress contentProgress = new ContentProgress();
        contentProgress.setDate(new Date());
        contentProgress.setImcdocId(imcdocId);
        contentProgress.setContentId("1");
        contentProgress.setContentType("page");
        contentProgress.setSubjectId(treeSubjectId);

        // Subject progress for treeContentIdx rises by 1 only when addContentProgress reports the
        // record as new, so a completion not reported as new does not count again.
        boolean isNew = dataMethods.addContentProgress(contentProgress);
        if (isNew) {
            AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), treeSubjectId, treeContentIdx, 1);
        }
        // Trophy unlocks are rechecked after every completion, whether or not the record was new.
        TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), treeSubjectId);
    }

    private void prepareImcdocContent() {

        // Takes the "page" entry from the "toc" contents, then lets parseJdocLinkLexicon rewrite
        // its lexicon links before wrapping.
        String imcdocPage = imcdocTools.loadImcdocContentsFromToc(imcdocId, "toc", "toc").get("page");
        imcdocPage = imcdocTools.parseJdocLinkLexicon(imcdocPage);

        // The same viewport width goes into the HTML header and into a body width style, so the
        // page content matches the viewport.
        final int viewportWidth = Constants.getViewportWidth(getActivity());

        htmlPage = Constants.HTML_BEGIN(viewportWidth) + "<style>" + "body { width: " + viewportWidth + "px }" + "</style>" + imcdocPage
                + Constants.HTML_END;

        // Relative resource paths in the page resolve against ASSETS_BASE_URL.
        imcdocWebView.loadDataWithBaseURL(Constants.ASSETS_BASE_URL, htmlPage, "text/html", "UTF-8", null);
    }

    private void retrieveImcdocIds() {

        // Cleared first so a repeated call does not append the ids twice.
        imcdocIds.clear();

        List<ImctreeSection> sections = plistTools.getImctreeContent(subjectDb, treeSubjectId, treeSuffixe);
        for (ImctreeSection s : sections) {
            for (ImctreeItem i : s.getRows()) {
                imcdocIds.add(i.getImcdocId());
            }
        }
    }

    private void loadPreviousImcdoc() {

        // With ids [a, b, c] and current b, idx is 1 and a is opened. If the current id is
        // missing, indexOf gives -1 and nothing happens here.
        int idx = imcdocIds.indexOf(imcdocId);

        if (idx > 0) {
            imcdocId = imcdocIds.get(idx - 1);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            AndroidUtils.launchDicteeFragment(fragmentManager, true, imcdocId, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
        }
    }

    private void loadNextImcdoc() {

        int idx = imcdocIds.indexOf(imcdocId);

        // With ids [a, b, c] and current c, idx is 2 and 2 < 2 fails, so nothing happens. A
        // current id missing from the list gives -1, which opens a, the first id.
        if (idx < (imcdocIds.size() - 1)) {
            imcdocId = imcdocIds.get(idx + 1);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            AndroidUtils.launchDicteeFragment(fragmentManager, false, imcdocId, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
        }
    }
}
