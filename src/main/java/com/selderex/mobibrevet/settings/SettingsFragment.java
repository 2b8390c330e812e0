/*
 * Builds the settings screen from the shared page layout: a coloured header with a title, then a
 * settings layout holding a reset button and a web view that shows a legal-info page read from the
 * app's assets. The reset button asks for confirmation. On confirm it wipes stored test results
 * and content progress, in-memory progress, unlocked trophies and preferences, then has
 * MainActivity rebuild its timed trophies and refresh. The activity's settings and back buttons
 * are looked up in onCreateView and toggled in onResume, which the fragment lifecycle runs
 * afterwards. Back returns to the main fragment.
 */
package com.selderex.mobibrevet.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.MainActivity;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.CustomWebViewClient;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.GlobalPreferences;
import com.selderex.mobibrevet.helper.TrophiesTools;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.CustomWebView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fragment for application settings
 */
public class SettingsFragment extends Fragment implements CustomFragmentInterface {

    // log tag
    private static final String LOG_TAG = "SettingsFragment";

    // legal info file path
    private static final String LEGAL_FILE_PATH = "www/legal_info.html";

    // buttons
    private Button settingsButton;
    /**
     * Like settingsButton, this belongs to the activity's layout rather than the fragment's view,
     * so it outlives this fragment and is only hidden or shown here.
     */
    private Button backButton;

    // html page
    private String htmlPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get buttons
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        // These lookups run on the activity's view tree, so they only succeed while the activity
        // layout holds these ids; they are cached for onResume.
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        // get layout inflater from the application context
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity().getApplicationContext());

        // main layout
        LinearLayout mainLayout = (LinearLayout) layoutInflater.inflate(R.layout.page_main, container, false);

        // header
        ViewGroup pageHeader = (ViewGroup) mainLayout.findViewById(R.id.page_header);

        // page title
        TextView pageTitle = (TextView) mainLayout.findViewById(R.id.page_title);
        pageTitle.setText(R.string.settings_title);
        pageTitle.setVisibility(View.VISIBLE);

        // This mutates the title's existing params object in place, so the 10 px bottom margin
        // takes effect at the first layout pass without a setLayoutParams call.
        LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams) pageTitle.getLayoutParams();
        newLayoutParams.setMargins(0, 0, 0, 10);

        pageHeader.setBackgroundResource(R.color.colorDASH);
        pageHeader.setVisibility(View.VISIBLE);

        // get settings layout
        LinearLayout settingsLayout = (LinearLayout) layoutInflater.inflate(R.layout.settings_main, mainLayout, false);

        // get reset settings button
        ImageButton resetButton = (ImageButton) settingsLayout.findViewById(R.id.btn_reset);

        // add onclick listener
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, so no dialog state carries over between
                // resets.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.reset_alert_title);
                builder.setMessage(R.string.reset_alert_message);
                // Not cancelable, so Back or an outside tap cannot dismiss it; only the two
                // buttons close it.
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.continue_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // reset databases
                                DataMethods dataMethods = DataMethods.getInstance(getActivity());
                                // Stored data is cleared first, then in-memory progress, so
                                // nothing cached in memory survives to be shown after the reset.
                                dataMethods.clearUsersTest();
                                dataMethods.clearContentProgress();

                                // clear all progress in memory
                                AllProgress.getInstance().clearAllProgress();

                                // reset trophies
                                TrophiesTools trophiesTools = new TrophiesTools(getActivity());
                                trophiesTools.resetUnlockedTrophy();
                                // The trophies helper is created only for this reset, so its
                                // database is closed right after use.
                                trophiesTools.closeDatabase();

                                // clear all preferences
                                GlobalPreferences.getInstance().clearSettings(getActivity());

                                // re-init timed trophies and refresh the activity
                                FragmentActivity activity = getActivity();
                                // The refresh only happens when the host is MainActivity; under
                                // any other activity the data is still cleared but nothing is
                                // redrawn.
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).initTimedTrophies();
                                    ((MainActivity) activity).onResume();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // get textview from the alert dialog and set gravity
                TextView textview = (TextView) alertDialog.findViewById(android.R.id.message);
                // The message view only exists once show() has built the dialog, so this lookup
                // must stay after alertDialog.show().
                textview.setGravity(Gravity.CENTER);

            }
        });

        // get legal info web view
        CustomWebView legalInfoWebView = (CustomWebView) settingsLayout.findViewById(R.id.legal_info);

        // Optimize WebView's settings
        WebSettings webSettings = legalInfoWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");

        // Add zoom adaptation
        legalInfoWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), legalInfoWebView));
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setBuiltInZoomControls(true);

        // custom web view client
        legalInfoWebView.setWebViewClient(new CustomWebViewClient(getActivity()));

        // get html page
        int viewportWidth = Constants.getViewportWidth(getActivity());
        // The page is assembled from a prefix, a style that pins the body to the viewport width,
        // the asset body and a suffix; with a viewport of 360 the style reads "body { width: 360px
        // }".
        htmlPage = Constants.HTML_BEGIN(viewportWidth) + "<style>body { width: " + viewportWidth + "px }</style>";

        // Whatever happens here, HTML_END is still appended below, so on failure the web view
        // loads only the opening markup and style.
        try {
            // get file from assets
            InputStream is = getActivity().getAssets().open(LEGAL_FILE_PATH);

            // get document from stream
            htmlPage = htmlPage + AndroidUtils.convertStreamToString(is);

        } catch (IOException ioe) {
            // Covers failure both to open the asset and to read it while converting.
            Log.e(LOG_TAG, "File not found in assets :" + LEGAL_FILE_PATH);
            ioe.printStackTrace();

        } catch (Exception e) {
            Log.e(LOG_TAG, "An exception has occurred during conversion of file "
                    + LEGAL_FILE_PATH + " to string.");
            e.printStackTrace();
        }

        // end of the html page
        htmlPage = htmlPage + Constants.HTML_END;

        // set html page
        legalInfoWebView.loadDataWithBaseURL(Constants.ASSETS_BASE_URL, htmlPage, "text/html", "UTF-8", null);

        // back button behavior
        AndroidUtils.BACK_ENABLED = true;

        // The settings content is appended after the header inside page_main, so it appears below
        // the title.
        mainLayout.addView(settingsLayout);

        return mainLayout;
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
        // whenever this page comes back to the foreground.
        if (bottomBarLayout.isOpened())
            bottomBarLayout.animateClose();
    }

    @Override
    public void onBackPressed() throws InterruptedException {
        // return to MainFragment
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Back leaves settings through the main-fragment launcher rather than popping the back
        // stack.
        AndroidUtils.launchMainFragment(fragmentManager, true, true, true);
    }

}
