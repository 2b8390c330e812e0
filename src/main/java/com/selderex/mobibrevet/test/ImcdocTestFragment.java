/*
 * Runs an imcdoc quiz in a web view, one question page at a time, with a fixed bottom bar holding
 * info, validate and next buttons. onCreateView reads the tree and imcdoc arguments from the
 * bundle, loads the question ids from the subject database and shows the first question through
 * updateImcdoc. Validate calls the page's validateTest(); scores come back through
 * handleTestScore, which blocks the screen with an overlay for a delay and then shows the 'why'
 * dialog and the next button. Next loads the following question, or on the last one passes the
 * per-question scores gathered by the JavaScript interface to the results fragment. The database
 * opened here is closed and the web view destroyed in onDestroy.
 */
package com.selderex.mobibrevet.test;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.CustomWebChromeClient;
import com.selderex.mobibrevet.helper.ImcdocTools;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.CustomWebView;
import com.selderex.mobibrevet.view.TextAwesome;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImcdocTestFragment extends Fragment implements CustomFragmentInterface, TestScoreManagerFragment {

    private static final String LOG_TAG = "ImcdocTestFragment";

    /**
     * Opened in onCreateView and closed in onDestroy; every question id, page and 'why' text is
     * read through it.
     */
    private ImcdocTools imcdocTools;

    private LinearLayout imcdocLayout;
    private CustomWebView imcdocWebView;
    /**
     * Keeps the per-question score and total lists that are read when the last question is passed.
     */
    private JavaScriptInterface jsInterface;
    private LinearLayout imcdocButtons;
    /**
     * A click-consuming layer that is laid over the activity's main frame while a correction is
     * pending.
     */
    private LinearLayout overlayLayout;

    private Button settingsButton;
    private Button backButton;

    private Handler handler;
    private TextView testProgress;
    private ImageButton btnTestInfo, btnTestValidate, btnTestNext;
    /**
     * Built once by createOnClickListeners; the validate and next listeners are attached and
     * removed repeatedly to control when those buttons respond.
     */
    private View.OnClickListener clickTestInfo, clickTestValidate, clickTestNext;

    private List<String> testIds;

    /**
     * Question number starting at 1, kept between 1 and testIds.size(); the matching id is
     * testIds.get(currentTest - 1).
     */
    private int currentTest;

    /**
     * Score and total of the current question only, reset for each question and shown in the 'why'
     * dialog.
     */
    private int score;
    private int total;

    /**
     * Explanation text for the current question; when null or empty no dialog is shown.
     */
    private String imcWhy;
    private String htmlPage;

    /**
     * The tree values are only passed on, to the JavaScript interface and to the results and
     * test-list fragments.
     */
    private String treeSubjectId;
    private int treeContentIdx;
    private String treeSuffixe;

    private String imcdocId;
    private String imcdocTitle;
    private String subjectDb;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get buttons
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        // overlay
        overlayLayout = new LinearLayout(getActivity());

        // An empty listener still makes the overlay clickable, so while it is attached it takes
        // the taps meant for the views beneath it.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });

        LinearLayout.LayoutParams overlayParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        overlayLayout.setLayoutParams(overlayParams);

        // get layout
        imcdocLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);


        // get bundle arguments
        Bundle args = getArguments();

        treeSubjectId = args.getString("treeSubjectId");
        treeContentIdx = args.getInt("treeContentIdx");
        treeSuffixe = args.getString("treeSuffixe");
        Log.v(LOG_TAG, "IMCTREE - treeSubjectId: " + treeSubjectId + ", treeContentIdx: "
                + treeContentIdx + ", treeSuffixe: " + treeSuffixe);

        imcdocId = args.getString("imcdocId");
        imcdocTitle = args.getString("imcdocTitle");
        subjectDb = args.getString("subjectDb");
        Log.v(LOG_TAG, "IMCDOC - imcdocId: " + imcdocId
                + ", imcdocTitle: " + imcdocTitle
                + ", subjectDb: " + subjectDb);

        // get imcdoc tools from database
        imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);

        // get test ids for imcdoc
        currentTest = 1;
        // The list must hold at least one id, because updateImcdoc reads testIds.get(0) right
        // away.
        testIds = imcdocTools.loadImcdocTestQuestionIds(imcdocId);

        // header
        LinearLayout viewHeader = (LinearLayout) imcdocLayout.findViewById(R.id.page_header);
        viewHeader.setVisibility(View.VISIBLE);

        // get subject from database
        Subject subject = Utils.getSubject(subjectDb, getActivity());

        // With no subject found, the header stays visible but keeps the layout's default title,
        // icons and background.
        if (subject != null) {
            // page title
            TextView pageTitle = (TextView) imcdocLayout.findViewById(R.id.page_title);
            pageTitle.setText(subject.getTitle());
            pageTitle.setVisibility(View.VISIBLE);
            // A null resource id leaves the layout's default header background in place.
            Integer resId = subject.getColorResource(1);
            if (resId!=null)
                viewHeader.setBackgroundResource(resId);

            // page title icon
            TextAwesome pageTitleIcon = (TextAwesome) imcdocLayout.findViewById(R.id.page_title_icon);
            pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            pageTitleIcon.setVisibility(View.VISIBLE);

            // hidden second icon, for alignment of elements
            TextAwesome pageTitleIcon2 = (TextAwesome) imcdocLayout.findViewById(R.id.page_title_icon2);
            pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            // Invisible rather than gone, so the hidden icon still takes up space and balances the
            // visible one around the title.
            pageTitleIcon2.setVisibility(View.INVISIBLE);

        }

        // page subtitle
        if (imcdocTitle != null) {
            TextView pageSubTitle = (TextView) imcdocLayout.findViewById(R.id.page_subtitle);
            pageSubTitle.setText(imcdocTitle);
            pageSubTitle.setVisibility(View.VISIBLE);
        }

        // prepare HTML page
        imcdocWebView = new CustomWebView(getActivity());

        // optimize WebView's settings
        WebSettings webSettings = imcdocWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript is needed both for the bridge added below and for the validateTest() and
        // finishLoading calls made through loadUrl.
        webSettings.setJavaScriptEnabled(true);

        // add zoom adaptation
        imcdocWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), imcdocWebView));
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // activate zoom buttons
        webSettings.setBuiltInZoomControls(true);

        // handler for zooming out webview
        handler = new ZoomOutHandler(this);

        // add interface between javascript and java for scoring events
        jsInterface = new JavaScriptInterface(getActivity(), this, handler, subjectDb,
                treeSubjectId, treeContentIdx, treeSuffixe, imcdocId);

        // Page scripts reach the interface under the global name "Android".
        imcdocWebView.addJavascriptInterface(jsInterface, "Android");
        imcdocWebView.setWebChromeClient(new CustomWebChromeClient());


        // add buttons for test (fixed at bottom of screen)
        imcdocButtons = (LinearLayout) inflater.inflate(R.layout.test_buttons, null);

        testProgress = (TextView) imcdocButtons.findViewById(R.id.test_progress);
        btnTestInfo = (ImageButton) imcdocButtons.findViewById(R.id.btn_test_info);
        btnTestValidate = (ImageButton) imcdocButtons.findViewById(R.id.btn_test_validate);
        btnTestNext = (ImageButton) imcdocButtons.findViewById(R.id.btn_test_next);

        // set onClickListeners
        createOnClickListeners();

        // info is set only here
        btnTestInfo.setOnClickListener(clickTestInfo);

        updateImcdoc();

        // add HTML page to layout
        LinearLayout.LayoutParams imcdocWebViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        imcdocWebViewParams.setMargins(0, 30, 0, 0);
        // With weight 1, the web view fills the space left above the wrap-content button bar added
        // next.
        imcdocWebViewParams.weight = 1.0f;
        imcdocLayout.addView(imcdocWebView, imcdocWebViewParams);

        // and the test buttons
        LinearLayout.LayoutParams imcdocButtonsParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        imcdocLayout.addView(imcdocButtons, imcdocButtonsParams);

        // back button behavior
        AndroidUtils.BACK_ENABLED = true;

        return imcdocLayout;
    }

    /**
     * Loads question number currentTest: resets the score, updates the progress text, reads the
     * page and 'why' text, then loads the page into the web view.
     */
    private void updateImcdoc() {

        // A fresh client is set on each call. onPageStarted removes the validate and next
        // listeners and onPageFinished restores them, so neither button responds while a page is
        // still loading.
        imcdocWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Tells the page script that loading has finished by triggering a 'finishLoading'
                // event on window through $.
                view.loadUrl("javascript: $(window).trigger('finishLoading');");
                btnTestValidate.setOnClickListener(clickTestValidate);
                btnTestNext.setOnClickListener(clickTestNext);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                btnTestValidate.setOnClickListener(null);
                btnTestNext.setOnClickListener(null);
            }
        });

        // reset score
        score = 0;
        // Cleared so that opening the info dialog before validating does not show the previous
        // question's score.
        total = 0;

        // test progression indication
        testProgress.setText(getActivity().getString(R.string.test_progress, currentTest, testIds.size()));

        // get imcdoc page content
        String imcdocPage = imcdocTools.loadImcdocTestQuestionContent(imcdocId, testIds.get(currentTest - 1));

        // get 'why' field for the current test
        imcWhy = imcdocTools.loadImcWhyForImcdoc(imcdocId, testIds.get(currentTest - 1));

        // get html page
        int viewportWidth = Constants.getViewportWidth(getActivity());
        htmlPage = Constants.HTML_TEST_BEGIN(viewportWidth)
                + "<style>body { width: " + viewportWidth + "px }</style>"
                + imcdocPage + Constants.HTML_TEST_END;

        // set html page
        imcdocWebView.loadDataWithBaseURL(Constants.ASSETS_BASE_URL, htmlPage, "text/html", "UTF-8", null);
    }

    /**
     * Static and holding the fragment only through a weak reference, so pending messages do not
     * keep a destroyed fragment alive; messages arriving after it is collected are dropped.
     */
    static class ZoomOutHandler extends Handler {

        WeakReference<ImcdocTestFragment> fragmentRef;

        public ZoomOutHandler(ImcdocTestFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            // weak reference
            ImcdocTestFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // Only what == 0 does anything, resetting the web view to its initial zoom; other
                // codes are ignored.
                switch (msg.what) {
                    case 0:
                        fragment.imcdocWebView.backToInitialZoom();
                        break;

                    default:
                        break;

                }
            }
        }
    }

    // increment the current test
    private void incrementCurrentTest() {

        // Stops at the last question, so on that question currentTest stays unchanged, which the
        // next listener takes as the end of the test.
        if (currentTest < testIds.size())
            currentTest++;

    }

    private void createOnClickListeners() {

        // on click listener for "btn_test_info"
        clickTestInfo = new View.OnClickListener() {
            public void onClick(View v) {

                // if dialog is not visible
                if (!TestImcWhyDialog.getInstance().isDialogShowing())
                    displayImcWhyDialog();
            }
        };

        // on click listener for "btn_test_validate"
        clickTestValidate = new View.OnClickListener() {
            public void onClick(View v) {
                // reset the zoom
                imcdocWebView.backToInitialZoom();

                // validate the test in javascript
                imcdocWebView.loadUrl("javascript:validateTest()");

                // remove event listener on button
                btnTestValidate.setOnClickListener(null);
            }
        };

        // on click listener for "btn_test_next"
        clickTestNext = new View.OnClickListener() {
            public void onClick(View v) {

                // if dialog is not visible
                if (!TestImcWhyDialog.getInstance().isDialogShowing()) {

                    // increment current test
                    int previousTest = currentTest;
                    incrementCurrentTest();

                    // check if next test number is different from the last one
                    // if so, this means there is another test
                    if (currentTest != previousTest) {
                        // The bar is reset for a new, unanswered question: validate shown, next
                        // and info hidden until the correction arrives.
                        btnTestValidate.setVisibility(View.VISIBLE);
                        btnTestNext.setVisibility(View.INVISIBLE);
                        btnTestInfo.setVisibility(View.INVISIBLE);

                        // update test page
                        updateImcdoc();
                    }
                    // this is the last test, end test activity
                    else if (currentTest == testIds.size()) {
                        // get fragment manager
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        // get score and total
                        ArrayList<Integer> globalScore = jsInterface.getGlobalScore();
                        ArrayList<Integer> globalTotal = jsInterface.getGlobalTotal();

                        // add missing elements
                        while (globalScore.size() != testIds.size()) {
                            globalScore.add(0);
                            Log.v(LOG_TAG, "globalScore not ok");
                        }
                        Log.v(LOG_TAG, "globalScore ok");
                        while (globalTotal.size() != testIds.size()) {
                            globalTotal.add(Constants.MAX_SCORE);
                            Log.v(LOG_TAG, "globalTotal not ok");
                        }
                        Log.v(LOG_TAG, "globalTotal ok");

                        // Passes the padded lists and the question count to the results fragment,
                        // along with the ids needed to return to the tree.
                        AndroidUtils.launchBilanTestFragment(fragmentManager, false,
                                imcdocId, imcdocTitle, subjectDb, testIds.size(),
                                globalScore, globalTotal, treeSubjectId, treeContentIdx, treeSuffixe);
                    } else
                        // we have ended the test, remove onClicklistener
                        btnTestNext.setOnClickListener(null);
                }
            }
        };
    }

    /**
     * Stores this question's result, hides validate and covers the screen; the correction step
     * only runs after Constants.IMCWHY_POPUP_DELAY milliseconds.
     */
    @Override
    public void handleTestScore(int score, int total) {

        Log.v(LOG_TAG, "handleTestScore called");
        this.score = score;
        this.total = total;

        // display overlay
        btnTestValidate.setVisibility(View.INVISIBLE);
        displayOverlay();

        // wait IMCWHY_POPUP_DELAY ms before testCorrected()
        Handler correctionHandler = new Handler();
        // The overlay added just above blocks every tap during this wait and is removed by
        // testCorrected.
        correctionHandler.postDelayed(new Runnable() {
            public void run() {
                testCorrected();
            }
        }, Constants.IMCWHY_POPUP_DELAY);

    }

    /**
     * Shows the 'why' dialog with the stored score, switches the bar to next and info, and lifts
     * the overlay added in handleTestScore.
     */
    private void testCorrected() {
        displayImcWhyDialog();

        btnTestNext.setVisibility(View.VISIBLE);
        btnTestValidate.setVisibility(View.GONE);
        btnTestInfo.setVisibility(View.VISIBLE);

        // hide overlay
        hideOverlay();
    }

    private void displayOverlay() {
        FrameLayout mainFrame = (FrameLayout) getActivity().findViewById(R.id.main_frame);
        // The overlay is attached to the activity's main_frame rather than to this fragment's
        // layout, so it covers the whole frame.
        mainFrame.addView(overlayLayout);
    }

    private void hideOverlay() {
        FrameLayout mainFrame = (FrameLayout) getActivity().findViewById(R.id.main_frame);
        // Removes the same overlay instance that displayOverlay attached.
        mainFrame.removeView(overlayLayout);
    }

    // display 'why' dialog showing the score of the test
    private void displayImcWhyDialog() {

        // check if there is something to display for the 'why' field
        if (imcWhy != null && !imcWhy.isEmpty())
            TestImcWhyDialog.getInstance().showImcWhy(getActivity(), imcWhy, score, total);

    }

    @Override
    public void onResume() {
        super.onResume();

        // hide/show buttons
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        // close bottom bar if opened
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // The shared bottom drawer may have been left open by an earlier screen, so it is closed
        // whenever the test comes back to the foreground.
        if (bottomBarLayout.isOpened())
            bottomBarLayout.animateClose();

    }

    /**
     * The database is closed first, then the views are detached and the web view destroyed; the
     * field is nulled so the destroyed web view is not used again.
     */
    @Override
    public void onDestroy() {

        // close imcdoc database
        imcdocTools.closeDatabase();

        // release views and web view
        imcdocLayout.removeAllViews();
        imcdocWebView.destroy();
        imcdocWebView = null;

        super.onDestroy();

    }

    @Override
    public void onBackPressed() throws InterruptedException {

        // The keyboard is hidden first so it does not stay over the confirmation dialog.
        AndroidUtils.hideSoftKeyboard(getActivity());

        // display confirmation dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.test_cancel_dialog);
        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false);

        // button "test_cancel_continue"
        ImageButton btnTestContinue = (ImageButton) dialog.findViewById(R.id.test_cancel_continue);
        btnTestContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Continue only closes the dialog and leaves the test where it was.
                dialog.cancel();

            }
        });

        // button "test_cancel_confirm_ending"
        ImageButton btnTestConfirmEnding = (ImageButton) dialog.findViewById(R.id.test_cancel_confirm_ending);
        btnTestConfirmEnding.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Ending the test goes back to the test list for the same tree position and
                // discards the scores collected so far.
                AndroidUtils.launchTestListFragmentTransaction(fragmentManager, true, treeSubjectId, subjectDb, treeContentIdx, treeSuffixe);

                dialog.cancel();
            }
        });

        dialog.show();

    }
}
