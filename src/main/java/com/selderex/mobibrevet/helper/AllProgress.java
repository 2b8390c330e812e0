/*
 * Keeps an in-memory table of progress counts, keyed by subject id and then by content index,
 * where each Progress holds a viewed count and a total. retrieveAllProgress fills it by walking
 * each subject's content categories and counting imcdoc ids from the plist data, with viewed
 * counts taken from DataMethods. Public queries first call checkIfExists, which rebuilds the whole
 * table when any subject entry has been set to null by debug(). A freshly created empty table
 * counts as present, so retrieveAllProgress must run once before the per-subject queries can find
 * subjects.
 */
package com.selderex.mobibrevet.helper;

import android.content.Context;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.model.Progress;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.model.SubjectContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AllProgress {
    private static AllProgress uniqueInstance = null;
    /**
     * Outer key is the subject id and inner key the content index. A null inner map marks a
     * subject to be reloaded.
     */
    private Map<String, Map<Integer, Progress>> allProgress;

    private AllProgress() {
        initAllProgress();
    }

    public static AllProgress getInstance() {
        if (uniqueInstance == null) uniqueInstance = new AllProgress();
        return uniqueInstance;
    }

    public void initAllProgress() {
        allProgress = new LinkedHashMap<String, Map<Integer, Progress>>();
    }

    //Clears every subject's progress so that it is retrieved again on next access
    public void debug() {
        for (Map.Entry<String, Map<Integer, Progress>> entry : allProgress.entrySet()) {
            // Replacing the value of an existing key does not change the map's structure, so this
            // is allowed while iterating.
            allProgress.put(entry.getKey(), null);
        }
    }

    public void retrieveAllProgress(Context context) {
        DataMethods dataMethods = DataMethods.getInstance(context);
        PListTools plistTools = PListTools.getInstance(context);
        List<Subject> subjects = plistTools.getSubjects();
        List<SubjectContent> subjectContents = plistTools.getSubjectContents();

        for (int i = 0; i < subjects.size(); i++) {
            Map<Integer, Progress> subjectProgress = new LinkedHashMap<Integer, Progress>();
            Subject subject = subjects.get(i);
            List<SubjectContent> contents = new ArrayList<SubjectContent>();
            for (Integer contentIndex : subject.getSubCategories()) {
                // Subcategory values are positions in the global content list, not content
                // indexes.
                SubjectContent subjectContent = subjectContents.get(contentIndex);
                contents.add(subjectContent);
            }
            String subjectId = subject.getId();
            String subjectDb = subject.getDbPrefix();
            // One database helper is opened per subject on its database prefix and closed once all
            // of that subject's contents have been counted.
            ImcdocTools imcdocTools = new ImcdocTools(subjectDb, context, false);
            for (SubjectContent content : contents) {
                int contentIdx = content.getIndex();
                int currentProgress = 0;
                int globalProgress = 0;
                List<String> contentIds;
                //Lexiques
                if (contentIdx == Constants.LEXICON_CONTENT_INDEX) {
                    List<String> lexiqueImcdocIds = imcdocTools.loadLexiconImcdocIds();
                    for (String imcdocId : lexiqueImcdocIds) {
                        contentIds = new ArrayList<String>();
                        // Each lexicon imcdoc counts as one unit under content id "1", e.g. 40
                        // lexicon imcdocs give a total of 40.
                        contentIds.add("1"); //Only one item in a lexique
                        globalProgress += contentIds.size();
                        currentProgress += dataMethods.countContentProgressByImcdocIdAndContentIds(subjectId, imcdocId, contentIds);
                    }
                } else {
                    // Imcdoc ids are grouped per section; the section keys are ignored and every
                    // id is counted.
                    Map<String, List<String>> imcdocIds = plistTools.getImctreeImcdocIds(subjectId, content.getSuffixe());
                    for (Map.Entry<String, List<String>> entry : imcdocIds.entrySet()) {
                        for (String imcdocId : entry.getValue()) {
                      /* Tests count each question, other contents count as a single item */
                            if (contentIdx == Constants.TEST_CONTENT_INDEX)
                                contentIds = imcdocTools.loadImcdocTestQuestionIds(imcdocId);
                            else {
                                contentIds = new ArrayList<String>();
                                contentIds.add("1");
                            }
                            // For a test with 12 question ids the total grows by 12; any other
                            // imcdoc adds 1.
                            globalProgress += contentIds.size();
                            currentProgress += dataMethods.countContentProgressByImcdocIdAndContentIds(subjectId, imcdocId, contentIds);
                        }
                    }
                }

                // If two contents of a subject share an index, the later one replaces the earlier
                // entry.
                subjectProgress.put(contentIdx, new Progress(currentProgress, globalProgress));
            }

            //Close the database
            imcdocTools.closeDatabase();

            // This replaces the subject's previous map, while subjects missing from the current
            // list keep their old entries.
            allProgress.put(subjectId, subjectProgress);
        }
    }

    /**
     * The subject and content index must already be in the table; the returned flag is whatever
     * Progress.addToCurrentProgress gives.
     */
    public boolean updateProgress(Context context, String subjectId, int contentIndex, int newProgress) {
        checkIfExists(context);
        Progress progress = allProgress.get(subjectId).get(contentIndex);
        return progress.addToCurrentProgress(newProgress);
    }

    /**
     * Only the viewed counts are zeroed; the totals are kept. A subject cleared by debug() is
     * skipped: the next getter reloads it.
     */
    public void clearAllProgress() {
        for (Map.Entry<String, Map<Integer, Progress>> entry : allProgress.entrySet()) {
            // Skipping null entries leaves them for checkIfExists to rebuild later with fresh
            // counts.
            if (entry.getValue() == null) continue;
            for (Map.Entry<Integer, Progress> contentEntry : allProgress.get(entry.getKey()).entrySet()) {
                Progress progress = contentEntry.getValue();
                progress.setCurrentProgress(0);
            }
        }
    }

    public void clearAllProgressForSubjectContent(Context context, String subjectId, int contentIndex) {
        checkIfExists(context);
        Progress progress = allProgress.get(subjectId).get(contentIndex);
        // Only the viewed count for this one content is zeroed; its total is kept.
        progress.setCurrentProgress(0);
    }

    public int getProgressForSubjectContent(Context context, String subjectId, int contentIndex) {
        checkIfExists(context);
        Progress progress = allProgress.get(subjectId).get(contentIndex);
        return progress.getProgressPerCent();
    }

    public int getProgressForSubject(Context context, String subjectId) {
        checkIfExists(context);
        int result = 0;
        int currentProgress = 0;
        int maxProgress = 0;
        Map<Integer, Progress> subjectProgress = allProgress.get(subjectId);
        for (Map.Entry<Integer, Progress> entry : subjectProgress.entrySet()) {
            Progress progress = allProgress.get(subjectId).get(entry.getKey());
            currentProgress += progress.getCurrentProgress();
            maxProgress += progress.getMaxProgress();

        }
        // Counts are pooled before dividing, so larger contents weigh more. For 2/10 and 1/2 the
        // result is 3*100/12 = 25, not the mean of 20 and 50. A zero total gives 0.
        if (maxProgress > 0)
            result = (currentProgress * 100) / maxProgress;
        return result;
    }

    public int getProgressForContent(Context context, int contentIndex) {
        checkIfExists(context);
        int result = 0;
        int nbContentViewed = 0;
        int maxContent = 0;
        for (Map.Entry<String, Map<Integer, Progress>> entry : allProgress.entrySet()) {
            // Subjects without this content index are skipped, and the rest are pooled as in
            // getProgressForSubject.
            if (allProgress.get(entry.getKey()).containsKey(contentIndex)) {
                Progress progress = allProgress.get(entry.getKey()).get(contentIndex);
                nbContentViewed += progress.getCurrentProgress();
                maxContent += progress.getMaxProgress();
            }
        }

        if (maxContent > 0)
            result = (nbContentViewed * 100) / maxContent;

        return result;
    }

    /**
     * Returns a raw viewed count summed over all subjects, not a percentage.
     */
    public int getNbViewedForContent(Context context, int contentIndex) {
        checkIfExists(context);
        int result = 0;
        for (Map.Entry<String, Map<Integer, Progress>> entry : allProgress.entrySet()) {
            Map<Integer, Progress> subjectProgress = allProgress.get(entry.getKey());
            if (subjectProgress.containsKey(contentIndex)) {
                result += subjectProgress.get(contentIndex).getCurrentProgress();
            }
        }

        return result;
    }

    /**
     * A single nulled subject entry is enough to rebuild every subject, because the table is reset
     * and retrieved as a whole.
     */
    private void checkIfExists(Context context) {
        boolean exists = true;
        if (allProgress == null) {
            exists = false;
        } else {
            for (Map.Entry<String, Map<Integer, Progress>> entry : allProgress.entrySet()) {
                if (entry.getValue() == null) {
                    exists = false;
                }
            }
        }
        if (!exists) {
            initAllProgress();
            retrieveAllProgress(context);
        }
    }

    @Override
    public String toString() {
        return allProgress.toString();
    }
}
