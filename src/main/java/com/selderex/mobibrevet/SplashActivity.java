/*
 * Shows the launch screen while two background tasks run: one manages ad splash screens, the other
 * checks whether the app version changed and then loads overall progress. Each task posts message
 * 0 to a GenerationHandler that counts completions. When the count reaches NB_TASKS, the handler
 * waits out whatever is left of SPLASH_DURATION. It then opens MainActivity, passing whether old
 * data was reset, or simply finishes if the screen is no longer in front. The version check may
 * wipe stored tests, progress and preferences when databases from an older install are found.
 */
package com.selderex.mobibrevet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.selderex.mobibrevet.helper.AdsHelper;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.DatabaseHelper;
import com.selderex.mobibrevet.helper.GlobalPreferences;
import com.selderex.mobibrevet.helper.ImcdocTools;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.helper.TrophiesTools;
import com.selderex.mobibrevet.model.Subject;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class SplashActivity extends Activity {

    private static final String LOG_TAG = "SplashActivity";

    /**
     * Must match the number of tasks that post message 0, here AdsGeneration and
     * AllProgressGeneration; the handler switches screens only when the count equals it.
     */
    private static final int NB_TASKS = 2;
    private Handler generationHandler;
    /**
     * Holds the start timestamp until both tasks finish, then the handler overwrites it with the
     * elapsed time.
     */
    private long generationTime;
    private int nbDoneTasks;

    private boolean needDataReset;
    private boolean useAdsSplashScreen;
    /**
     * Set by onResume and cleared by onPause; prepareToSwitchToNextActivity uses it to choose
     * between opening MainActivity and just finishing.
     */
    private boolean isVisible;
    private boolean firstLaunch;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        startApplication();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {

        super.onPause();
        isVisible = false;
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    private void startApplication() {
        // The clock starts before layout, image decoding and both tasks, so all of them count
        // toward the splash duration.
        generationTime = System.currentTimeMillis();
        nbDoneTasks = 0;

        //Content view
        setContentView(R.layout.splash_main);
        TextView tv = (TextView) findViewById(R.id.copyrightText);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        tv.setText("\u00a9 2014-" + year + " Studio Exemple");

        ImageView splashImageView = (ImageView) findViewById(R.id.splash_image);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The splash bitmap is decoded through AndroidUtils sampling with the screen's pixel size
        // as the target size.
        splashImageView.setImageBitmap(AndroidUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, metrics.widthPixels, metrics.heightPixels));

        // Initializations
        generationHandler = new GenerationHandler(this);
        needDataReset = false;
        useAdsSplashScreen = getResources().getBoolean(R.bool.use_ads_splash_screen);
        AdsHelper adsHelper = AdsHelper.getInstance();
        // The next ads display is pushed one day ahead on every splash run.
        long nextDisplay = System.currentTimeMillis() + Constants.ADS_DISPLAY_TIME_INTERVAL;
        adsHelper.setNextAdsDisplayTime(nextDisplay);

        // Manage the ads splash screens
        AdsGeneration adsGeneration = new AdsGeneration();
        adsGeneration.execute();

        // Check whether updates in data must be processed (optional)
        firstLaunch = getIntent().getBooleanExtra("firstLaunch", true);
        AllProgressGeneration allProgressGeneration = new AllProgressGeneration();
        allProgressGeneration.execute();
    }

    private void prepareToSwitchToNextActivity() {
        // If the user has left the splash screen, it finishes without starting MainActivity.
        if (isVisible) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Carries the flag set by the upgrade branch; it stays false unless an older install's
            // database was found.
            intent.putExtra("needDataReset", needDataReset);

            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else {
            finish();
        }
    }

    private void setNeedDataReset(boolean needDataReset) {
        this.needDataReset = needDataReset;
    }

    /**
     * The task to check for new ads
     */
    private class AdsGeneration extends AsyncTask<Void, Void, Void> {

        /**
         * When ad splash screens are disabled, the task does nothing but still completes and
         * signals, so the count can still reach NB_TASKS.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Check availability of splash screens
            if (useAdsSplashScreen) {
                AdsHelper.getInstance().manageAdsSplashScreens(SplashActivity.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // onPostExecute runs on the UI thread, so nbDoneTasks is only ever changed there.
            generationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The task to check for data updates
     */
    private class AllProgressGeneration extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Check version to know if datas have to be updated
            if (firstLaunch) {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
                    if (!globalPreferences.isLoaded()) {
                        globalPreferences.loadSettingsFromPreferences(SplashActivity.this);
                    }
                    int versionCode = packageInfo.versionCode;
                    // The check runs only when the installed code is higher than the stored one;
                    // since the new code is saved at the end, later launches of the same version
                    // skip it.
                    if (versionCode > globalPreferences.getLastVersionCode()) {
                        Log.d(LOG_TAG, "Version code changes from " + globalPreferences.getLastVersionCode() + " to " + versionCode);
                        // A stored code of 0 counts as no earlier record; old-install detection
                        // then runs only for version codes of 8 or more.
                        if (globalPreferences.getLastVersionCode() == 0) {
                            if (versionCode >= 8) {
                                // First launch after upgrade (change from old to new app)
                                boolean appWasUpgraded = false;
                                String trophiesDatabaseName = TrophiesTools.getDatabaseName(SplashActivity.this);

                                DatabaseHelper databaseHelper = new DatabaseHelper(SplashActivity.this, trophiesDatabaseName, 4);
                                // Detection checks the trophies database, then each subject
                                // database, then the coaching database; the first one found marks
                                // the app as upgraded and the later checks are skipped.
                                if (databaseHelper.checkDataBase()) {
                                    Log.d(LOG_TAG, "Database " + trophiesDatabaseName + " already installed.");
                                    appWasUpgraded = true;

                                    // Reset trophies
                                    TrophiesTools trophiesTools = new TrophiesTools(SplashActivity.this);
                                    // The trophy database is reset and closed right away, before
                                    // any other database is opened.
                                    trophiesTools.resetUnlockedTrophy();
                                    trophiesTools.closeDatabase();
                                }

                                if (!appWasUpgraded) {
                                    // Check the subject databases
                                    PListTools pListTools = PListTools.getInstance(SplashActivity.this);
                                    List<Subject> subjects = pListTools.getSubjects();
                                    for (Subject subject : subjects) {
                                        String subjectDatabaseName = ImcdocTools.getSubjectDatabaseName(SplashActivity.this, subject.getDbPrefix());
                                        databaseHelper = new DatabaseHelper(SplashActivity.this, subjectDatabaseName, 3);
                                        if (databaseHelper.checkDataBase()) {
                                            Log.d(LOG_TAG, "Database " + subjectDatabaseName + " already installed.");
                                            appWasUpgraded = true;
                                            break;
                                        }
                                    }
                                }

                                if (!appWasUpgraded) {
                                    // Check the coaching database
                                    databaseHelper = new DatabaseHelper(SplashActivity.this, Constants.HEALTH_SUBJECT_DB, 3);
                                    if (databaseHelper.checkDataBase()) {
                                        Log.d(LOG_TAG, "Database coaching.db already installed.");
                                        appWasUpgraded = true;
                                    }
                                }

                                if (appWasUpgraded) {
                                    Log.d(LOG_TAG, "The application was upgraded from previous version.");

                                    // The flag reaches MainActivity through the intent; stored
                                    // tests, content progress and global preferences are then
                                    // wiped before the new version code is written below.
                                    setNeedDataReset(true);

                                    // Clean old datas
                                    DataMethods dm = DataMethods.getInstance(SplashActivity.this);
                                    dm.clearUsersTest();
                                    dm.clearContentProgress();

                                    // Clear old global preferences
                                    GlobalPreferences.getInstance().clearSettings(SplashActivity.this);
                                }
                            }
                        }

                        globalPreferences.setLastVersionCode(versionCode);
                        globalPreferences.saveSettingsInPreferences(SplashActivity.this);
                    }
                } catch (Exception e) {
                    // Any failure here, including the package lookup or a database check, is
                    // rethrown unchecked from the background thread, so onPostExecute is not
                    // reached and this task never signals completion.
                    throw new RuntimeException("An exception occurred during the check of the application version.", e);
                }

                // Progress is reset and then reloaded from the application context, only on a
                // first launch.
                AllProgress.getInstance().initAllProgress();
                AllProgress.getInstance().retrieveAllProgress(getApplicationContext());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                generationHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * This handler is used by the various tasks to inform when there are done
     */
    static class GenerationHandler extends Handler {

        /**
         * A weak reference keeps pending messages from holding the activity; once it has been
         * collected, messages are dropped.
         */
        WeakReference<SplashActivity> activityRef;

        public GenerationHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SplashActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.nbDoneTasks++;
                        Log.d(LOG_TAG, "Tasks done: " + activity.nbDoneTasks + "/" + NB_TASKS);
                        // Example: tasks start at t0 and the second finishes at t0+1200 ms, so
                        // generationTime becomes 1200 and the switch waits SPLASH_DURATION minus
                        // 1200 ms; if the tasks took longer than SPLASH_DURATION, it switches at
                        // once.
                        if (activity.nbDoneTasks == NB_TASKS) {
                            // All tasks are done
                            activity.generationTime = (System.currentTimeMillis() - activity.generationTime);
                            long remainingTime = Constants.SPLASH_DURATION - activity.generationTime;
                            if (remainingTime > 0) {
                                Log.d(LOG_TAG, "Remaining time before activity switch: " + remainingTime + "ms.");
                                // Wait until 3s have elapsed before launching the next Activity
                                Handler waitBeforeSwitch = new Handler();
                                waitBeforeSwitch.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs after the wait, so visibility is checked at switch
                                        // time, not when the tasks finished.
                                        activity.prepareToSwitchToNextActivity();
                                    }
                                }, remainingTime);
                            } else {
                                activity.prepareToSwitchToNextActivity();
                            }
                        }
                        break;
                }
            }
        }
    }

}
