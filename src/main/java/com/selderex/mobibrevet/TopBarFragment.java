/*
 * Builds the top bar and wires its settings, back and calendar buttons. Settings opens the
 * settings fragment, back goes through the activity's back handling, and calendar opens the
 * calendar fragment. The two containers around the buttons forward taps to whichever inner button
 * is visible. Visibility is set elsewhere, for example by MainFragment, and the containers read it
 * at tap time.
 */
package com.selderex.mobibrevet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selderex.mobibrevet.helper.AndroidUtils;

public class TopBarFragment extends Fragment {
    private Button settingsButton;
    private Button backButton;
    private Button calendarButton;
    private View.OnClickListener clickSettings;
    private View.OnClickListener clickBack;
    private View.OnClickListener clickCalendar;
    private View.OnClickListener clickSettingsBackContainer;
    private View.OnClickListener clickCalendarContainer;
    private FrameLayout settingsBackButtonsContainer;
    private RelativeLayout calendarButtonContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout viewTopBar = (LinearLayout) inflater.inflate(R.layout.top_bar, container, false);

        settingsBackButtonsContainer = (FrameLayout) viewTopBar.findViewById(R.id.top_bar_settings_back);
        calendarButtonContainer = (RelativeLayout) viewTopBar.findViewById(R.id.top_bar_calendar);
        settingsButton = (Button) viewTopBar.findViewById(R.id.btn_settings);
        backButton = (Button) viewTopBar.findViewById(R.id.btn_back);
        calendarButton = (Button) viewTopBar.findViewById(R.id.btn_calendar);

        // Create onClickListeners
        createOnClickListeners();
        settingsBackButtonsContainer.setOnClickListener(clickSettingsBackContainer);
        calendarButtonContainer.setOnClickListener(clickCalendarContainer);
        settingsButton.setOnClickListener(clickSettings);
        backButton.setOnClickListener(clickBack);
        calendarButton.setOnClickListener(clickCalendar);
        return viewTopBar;
    }

    private void createOnClickListeners() {
        clickCalendarContainer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redirect to the calendar fragment
                if (calendarButton.getVisibility() == View.VISIBLE) {
                    calendarButton.performClick();
                }
            }
        };

        clickSettingsBackContainer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redirect to the visible back or settings button
                if (backButton.getVisibility() == View.VISIBLE) {
                    backButton.performClick();
                } else if (settingsButton.getVisibility() == View.VISIBLE) {
                    settingsButton.performClick();
                }
            }
        };

        clickSettings = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.launchSettingsFragment(getActivity().getSupportFragmentManager());
            }
        };
        clickBack = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's back handling rather than changing fragments here.
                getActivity().onBackPressed();
            }
        };

        clickCalendar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.launchCalendarFragment(getActivity().getSupportFragmentManager(), false);
            }
        };
    }

}
