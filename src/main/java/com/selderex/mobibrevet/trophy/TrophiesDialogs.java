package com.selderex.mobibrevet.trophy;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.TrophiesTools;
import com.selderex.mobibrevet.model.Trophy;

import java.util.List;

/**
 * Unlocks trophies in the trophies DB and shows the "trophy won" popup and the trophy details.
 */
public class TrophiesDialogs {
    private static TrophiesDialogs uniqueInstance = null;

    private TrophiesDialogs() {
    }

    public static TrophiesDialogs getInstance() {
        if (uniqueInstance == null) uniqueInstance = new TrophiesDialogs();
        return uniqueInstance;
    }

    // Unlocks the trophy and shows the popup; does nothing when it is already won.
    public void showUnlock(FragmentActivity activity, int trophyId) {
        if (activity == null) return;
        TrophiesTools trophiesTools = new TrophiesTools(activity);
        Trophy trophy;
        try {
            trophy = trophiesTools.loadTrophyById(trophyId);
            if (trophy == null || trophy.isUnlocked()) return;
            trophiesTools.unlockTrophy(trophyId);
        } finally {
            trophiesTools.closeDatabase();
        }
        if (activity.isFinishing()) return;
        final AlertDialog dialog = builder(activity, trophy, true, "Trophée débloqué !",
                trophy.getName() + "\n\n" + trophy.getDescription()).create();
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog.isShowing()) dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the activity window is already gone
                }
            }
        }, Constants.TROPHY_POPUP_DURATION);
    }

    // Same, and marks the caller's object as won (MainActivity re-checks it).
    public void showUnlock(FragmentActivity activity, Trophy trophy) {
        showUnlock(activity, trophy.getId());
        trophy.setUnlocked(true);
    }

    // Unlocks the subject's progress trophies whose percentage is reached; a subject without rules does nothing.
    public void checkSubjectUnlock(FragmentActivity activity, String subjectId) {
        if (activity == null) return;
        TrophiesTools trophiesTools = new TrophiesTools(activity);
        List<int[]> rules; // {trophyId, percent}
        try {
            rules = trophiesTools.loadSubjectTrophyRules(subjectId);
        } finally {
            trophiesTools.closeDatabase();
        }
        if (rules == null || rules.isEmpty()) return;
        int progress = AllProgress.getInstance().getProgressForSubject(activity.getApplicationContext(), subjectId);
        for (int[] rule : rules) {
            if (progress >= rule[1]) showUnlock(activity, rule[0]);
        }
    }

    public static void showTrophyDetails(FragmentActivity activity, Trophy trophy) {
        String status = trophy.isUnlocked() ? "Trophée gagné" : "Trophée pas encore gagné";
        builder(activity, trophy, trophy.isUnlocked(), trophy.getName(), trophy.getDescription() + "\n\n" + status)
                .setPositiveButton("OK", null)
                .show();
    }

    // Dialog with the trophy picture (<prefix>_thm, or <prefix>_thm_grey when not won) as icon
    private static AlertDialog.Builder builder(FragmentActivity activity, Trophy trophy, boolean won, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        int picto = activity.getResources().getIdentifier(trophy.getPictoPrefix() + (won ? "_thm" : "_thm_grey"),
                "drawable", activity.getPackageName());
        if (picto != 0) builder.setIcon(picto);
        return builder;
    }
}
