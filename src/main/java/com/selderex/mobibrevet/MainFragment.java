/*
 * Builds the dashboard page: it inflates the page layout, appends a list of subjects read through
 * PListTools, and fills in the header. On each resume it resets the activity's top bar buttons,
 * opens the bottom sliding drawer, and calls nextTest. nextTest finds the next calendar test and,
 * if it is close enough, briefly shows a popup inside the same page layout. onResume relies on the
 * button and PListTools fields that onCreateView fills in, so it must run after onCreateView.
 */
package com.selderex.mobibrevet;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibrevet.adapter.SubjectsAdapter;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.model.TestDate;
import com.selderex.mobibrevet.model.TestDateComparator;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainFragment extends Fragment implements CustomFragmentInterface {
    ListView subjectsView;

    private LinearLayout subjectsLayout;
    private LinearLayout popupLayout;
    private Button settingsButton;
    private Button backButton;
    private PListTools plistTools;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These buttons belong to the activity's top bar, not to this page, so they are looked up
        // through the activity; onResume uses them to toggle visibility.
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        subjectsLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
        // The popup title and header are looked up inside this same inflated page when nextTest
        // runs.
        popupLayout = subjectsLayout;

        plistTools = PListTools.getInstance(getActivity());
        List<Subject> subjects = plistTools.getSubjects();

        SubjectsAdapter subjectsAdapter = new SubjectsAdapter(getActivity(), getActivity(), subjects);
        subjectsAdapter.setInflater(inflater);

        subjectsView = new ListView(getActivity());
        AbsListView.LayoutParams lvParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

        subjectsView.setLayoutParams(lvParams);
        // An empty footer with the tab bar's height adds that much blank space after the last row,
        // so the last subject can scroll past an area of that height.
        TextView footer = new TextView(getActivity());
        footer.setHeight(Constants.pxToDp(Constants.TABBAR_HEIGHT, getActivity()));
        subjectsView.addFooterView(footer);
        subjectsView.setAdapter(subjectsAdapter);
        subjectsView.setDivider(null);
        // With the divider drawable removed, only the divider height remains, which leaves blank
        // gaps of that size between rows.
        subjectsView.setDividerHeight(Constants.pxToDp(Constants.WEL_SUBJ_DIV_HEIGHT, getActivity()));
        subjectsView.setSelector(R.drawable.transparent);
        subjectsView.setPadding(Constants.pxToDp(Constants.WEL_SUBJ_PADDING_LEFT, subjectsLayout.getContext()), Constants.pxToDp(Constants.WEL_SUBJ_PADDING_TOP, subjectsLayout.getContext()), Constants.pxToDp(Constants.WEL_SUBJ_PADDING_RIGHT, subjectsLayout.getContext()), Constants.pxToDp(Constants.WEL_SUBJ_PADDING_BOTTOM, subjectsLayout.getContext()));
        subjectsView.setCacheColorHint(Color.TRANSPARENT);
        subjectsView.requestFocus(0);
        subjectsView.setDrawSelectorOnTop(false);
        subjectsView.setScrollingCacheEnabled(false);

        subjectsLayout.addView(subjectsView);

        AndroidUtils.BACK_ENABLED=true;

        /**
         * UI
         */
        ViewGroup pageHeader=(ViewGroup) subjectsLayout.findViewById(R.id.page_header);
        TextView tv = (TextView)subjectsLayout.findViewById(R.id.page_title);
        tv.setText("Tableau de bord");
        tv.setVisibility(View.VISIBLE);
        ((LinearLayout.LayoutParams)tv.getLayoutParams()).setMargins(0, 0, 0, 10);
        pageHeader.setBackgroundResource(R.color.colorDASH);
        pageHeader.setVisibility(View.VISIBLE);

        return subjectsLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every time this page resumes, the shared top bar is reset to show settings and hide
        // back.
        settingsButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        CustomSlidingDrawer bottomMenuLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);

        // The drawer is opened only when it is closed, so a repeated resume does not replay the
        // opening animation.
        if (!bottomMenuLayout.isOpened()) {
            bottomMenuLayout.animateOpen();
        }
        nextTest();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() throws InterruptedException {
        // Back on the dashboard sends the whole task to the background instead of popping this
        // page, so the activity stays alive.
        getActivity().moveTaskToBack(true);
    }

    /**
     * Sorts the calendar with TestDateComparator, takes the first date strictly after now, and, if
     * it is within MAX_DAYS_BEFORE_NEXT_TEST, gathers every entry at that same instant into one
     * message shown by a delayed popup.
     */
    private void nextTest() {
        List<TestDate> testDateList = plistTools.getCalendar();
        Collections.sort(testDateList, new TestDateComparator());
        // Read through System.currentTimeMillis(), the clock a test host can set (new Date() reads the machine's).
        Date now = new Date(System.currentTimeMillis());
        Date nearest = null;
        for (TestDate td : testDateList) {
            // Only dates strictly after now qualify, so a test at the current instant is skipped;
            // because the list is sorted, the first match is the earliest upcoming date.
            if (td.getDate().compareTo(now) > 0) {
                nearest = td.getDate();
                break;
            }
        }

        if (nearest != null) {
            // Temps restant (ms) avant la prochaine epreuve
            long delta = nearest.getTime() - now.getTime();
            // Example with 2 days: 2*24*3600*1000 = 172,800,000 ms, so a test 36 h away
            // (129,600,000 ms) gets a popup and one 3 days away does not.
            float maxDelayMs = Constants.MAX_DAYS_BEFORE_NEXT_TEST * 24 * 3600 * 1000;

            if (delta <= maxDelayMs) {
                // L'epreuve aura lieu moins de 15 jours
                List<TestDate> tests = new ArrayList<TestDate>();
                for (TestDate td : testDateList) {
                    // Exact instant equality groups entries sharing the nearest date so they
                    // appear in one message.
                    if (td.getDate().compareTo(nearest) == 0) {
                        tests.add(td);
                    }
                }

                if (tests.size() > 0) {
                    /**
                     * Message de la prochaine epreuve
                     */

                    String testsDescription = "";

                    // Entries are joined with the platform line separator and no trailing one:
                    // entries A, B and C give "A", newline, "B", newline, "C".
                    for (int i = 0; i < tests.size(); i++) {
                        testsDescription = testsDescription + tests.get(i).toString();
                        if (i < tests.size() - 1) {
                            testsDescription = testsDescription + System.getProperty("line.separator");
                        }
                    }

                    String message = getString(R.string.next_tests, testsDescription);
                    TextView popupTitle = (TextView) popupLayout.findViewById(R.id.popup_title);
                    popupTitle.setText(message);
                    final LinearLayout popupHeader = (LinearLayout) popupLayout.findViewById(R.id.popup_header);
                    // The show/hide pair is scheduled only while the header is hidden; if it is
                    // already showing, only its text is replaced and its pending hide still
                    // applies.
                    if (popupHeader.getVisibility() == View.GONE) {

                        // The handler is created on the UI thread during onResume, so both
                        // runnables run there and may touch views; the hide delay is counted from
                        // the moment the header is shown.
                        final Handler popupHandler = new Handler();
                        Runnable startAnimationRun = new Runnable() {
                            @Override
                            public void run() {
                                popupHeader.setVisibility(View.VISIBLE);

                                //Hide popup
                                Runnable stopAnimationRun = new Runnable() {
                                    @Override
                                    public void run() {
                                        popupHeader.setVisibility(View.GONE);
                                    }
                                };
                                popupHandler.postDelayed(stopAnimationRun, Constants.NEXT_TEST_POPUP_DURATION);
                            }
                        };

                        popupHandler.postDelayed(startAnimationRun, Constants.NEXT_TEST_POPUP_DELAY);
                    }
                }
            }
        }
    }
}
