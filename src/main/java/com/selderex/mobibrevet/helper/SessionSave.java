package com.selderex.mobibrevet.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Session state kept in memory only (lost when the process ends).
 */
public class SessionSave {
    private static SessionSave uniqueInstance = null;

    private int currentViewId = -1; // -1: no bottom bar view displayed
    private int currentSubject = -1; // index in PListTools.getSubjects(), -1: no subject open
    private int menuBarPullerHeight = 0;
    private final int[] trainingChoices = {-1, -1, -1}; // subject, duration, priority; -1: none

    private SessionSave() {
    }

    public static synchronized SessionSave getInstance() {
        if (uniqueInstance == null) uniqueInstance = new SessionSave();
        return uniqueInstance;
    }

    public int getCurrentViewId() {
        return currentViewId;
    }

    public void setCurrentViewId(int currentViewId) {
        this.currentViewId = currentViewId;
    }

    public int getCurrentSubject() {
        return currentSubject;
    }

    public void setCurrentSubject(int currentSubject) {
        this.currentSubject = currentSubject;
    }

    public int getMenuBarPullerHeight() {
        return menuBarPullerHeight;
    }

    public void setMenuBarPullerHeight(int menuBarPullerHeight) {
        this.menuBarPullerHeight = menuBarPullerHeight;
    }

    public void setCurrentTrainingChoice(int index, int value) {
        if (index >= 0 && index < trainingChoices.length) {
            trainingChoices[index] = value;
        }
    }

    /**
     * A new list of the 3 choices (subject, duration, priority), -1 meaning none.
     */
    public List<Integer> getCurrentTrainingChoices() {
        List<Integer> choices = new ArrayList<Integer>();
        for (int choice : trainingChoices) {
            choices.add(choice);
        }
        return choices;
    }
}
