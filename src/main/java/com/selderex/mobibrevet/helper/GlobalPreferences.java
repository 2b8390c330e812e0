package com.selderex.mobibrevet.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

/**
 * Launch counters and last version code, kept in the shared preferences "globalPreferences".
 */
public class GlobalPreferences {
    private static final String PREFS_NAME = "globalPreferences";
    private static GlobalPreferences uniqueInstance = null;

    private boolean loaded = false;
    private int appLaunch = 0;
    private Date lastLaunchDay = null; // null: never launched, read as today
    private int nbLaunchByDay = 0;
    private int lastVersionCode = 0; // 0: no version ever recorded

    private GlobalPreferences() {
    }

    public static synchronized GlobalPreferences getInstance() {
        if (uniqueInstance == null) uniqueInstance = new GlobalPreferences();
        return uniqueInstance;
    }

    /**
     * Today at 00:00:00.000, local time.
     */
    public static Date getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized void loadSettingsFromPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        appLaunch = prefs.getInt("appLaunch", 0);
        lastLaunchDay = prefs.contains("lastLaunchDay") ? new Date(prefs.getLong("lastLaunchDay", 0)) : null;
        nbLaunchByDay = prefs.getInt("nbLaunchByDay", 0);
        lastVersionCode = prefs.getInt("lastVersionCode", 0);
        loaded = true;
    }

    public synchronized void saveSettingsInPreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt("appLaunch", appLaunch);
        if (lastLaunchDay != null) {
            editor.putLong("lastLaunchDay", lastLaunchDay.getTime());
        } else {
            editor.remove("lastLaunchDay");
        }
        editor.putInt("nbLaunchByDay", nbLaunchByDay);
        editor.putInt("lastVersionCode", lastVersionCode);
        editor.commit();
    }

    /**
     * Clears the stored preferences and puts the fields back to their defaults. The instance then
     * mirrors the store, so it stays loaded and usable: a following set + save writes only the new
     * values. The last version code is kept: with 0 the next start would take the cleared app for
     * an upgraded old one and clear it again.
     */
    public synchronized void clearSettings(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear()
                .putInt("lastVersionCode", lastVersionCode).commit();
        appLaunch = 0;
        lastLaunchDay = null;
        nbLaunchByDay = 0;
        loaded = true;
    }

    public int getAppLaunch() {
        return appLaunch;
    }

    public void setAppLaunch(int appLaunch) {
        this.appLaunch = appLaunch;
    }

    /**
     * Never null: today when no launch day is stored, so that a first launch is not "21 days away".
     * That day is kept, so the next save stores it (MainActivity sets the day only when it changes).
     */
    public Date getLastLaunchDay() {
        if (lastLaunchDay == null) lastLaunchDay = getCurrentDay();
        return lastLaunchDay;
    }

    public void setLastLaunchDay(Date lastLaunchDay) {
        this.lastLaunchDay = lastLaunchDay;
    }

    public int getNbLaunchByDay() {
        return nbLaunchByDay;
    }

    public void setNbLaunchByDay(int nbLaunchByDay) {
        this.nbLaunchByDay = nbLaunchByDay;
    }

    public int getLastVersionCode() {
        return lastVersionCode;
    }

    public void setLastVersionCode(int lastVersionCode) {
        this.lastVersionCode = lastVersionCode;
    }
}
