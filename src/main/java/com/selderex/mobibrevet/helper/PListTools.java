/*
 * Builds the app's catalogue from plists in the assets. The constructor reads data/subjects.plist
 * once and turns its subjects and subjectContents entries into model objects. The other root lists
 * (comments, revision choices, calendar, sound durations) are read from the kept root on each
 * call. Per-subject trees are parsed lazily by getImctree and cached by file name, and every tree
 * reader walks the same sections-then-items structure through sectionDicts and itemDicts.
 * getSections turns that structure into new ImctreeSection and ImctreeItem objects, adding
 * formatted sound durations or stored test marks depending on the kind asked for.
 */
package com.selderex.mobibrevet.helper;

import android.content.Context;
import android.util.Log;

import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.model.SubjectContent;
import com.selderex.mobibrevet.model.TestDate;
import com.selderex.mobibrevet.model.TrainingChoice;
import com.selderex.mobibrevet.parser.PListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data read from the plists of the assets: data/subjects.plist (parsed once) and the trees
 * data/imctree<subjectId><suffixe>.plist (parsed on first use, then kept).
 */
@SuppressWarnings("unchecked")
public class PListTools {
    private final static String LOG_TAG = "PListTools";
    // Kinds of tree items
    private static final int CONTENT = 0, SOUNDS = 1, TESTS = 2;

    /**
     * Set once by getInstance; if the constructor throws, the field stays null, so the next call
     * tries again.
     */
    private static PListTools uniqueInstance = null;

    /**
     * The application context from getInstance, used for assets, resources and the mark lookups.
     */
    private final Context context;
    private final List<Subject> subjects = new ArrayList<Subject>();
    private final List<SubjectContent> subjectContents = new ArrayList<SubjectContent>();
    /**
     * Root dict of subjects.plist, never null after construction, and kept for the lists read on
     * demand.
     */
    private final Map<String, Object> root;
    /**
     * Maps a tree file name to its root dict, or to null when that file is missing or not a dict;
     * only getImctree touches it, under the instance lock.
     */
    private final Map<String, Map<String, Object>> imctrees = new HashMap<String, Map<String, Object>>();

    private PListTools(Context context) {
        this.context = context;
        root = parse("data/subjects.plist");
        // Without subjects.plist there is no catalogue, so construction fails with an exception
        // instead of leaving an empty instance.
        if (root == null) {
            throw new RuntimeException("Cannot read data/subjects.plist");
        }
        String packageName = context.getPackageName();
        for (Map<String, Object> dict : list("subjects")) {
            String id = (String) dict.get("id");
            String iconCode = (String) dict.get("iconCode");
            List<Integer> subCategories = new ArrayList<Integer>();
            // Each sub-category index is cast to Integer, so the plist must store them as
            // integers.
            for (Object index : (List<Object>) dict.get("subCategories")) {
                subCategories.add((Integer) index);
            }
            // The icon code is looked up as a string resource of this package;
            // Resources.getIdentifier gives 0 when no such resource exists.
            subjects.add(new Subject(id, (String) dict.get("title"), (String) dict.get("dbPrefix"), iconCode,
                    context.getResources().getIdentifier(iconCode, "string", packageName),
                    Utils.getSubjectColor(id, 1, context), Utils.getSubjectColor(id, 2, context), subCategories));
        }
        for (Map<String, Object> dict : list("subjectContents")) {
            subjectContents.add(new SubjectContent((Integer) dict.get("index"), (String) dict.get("suffixe"), (String) dict.get("title")));
        }
    }

    public static synchronized PListTools getInstance(Context context) {
        // Uses the application context, so the static instance does not keep an activity alive.
        if (uniqueInstance == null) uniqueInstance = new PListTools(context.getApplicationContext());
        return uniqueInstance;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public List<SubjectContent> getSubjectContents() {
        return subjectContents;
    }

    // One comment per score band: 0, 1-4, 5-8, 9, 10, 11-14, 15-19, 20
    public List<String> getComments() {
        // Returns a copy, so a caller can reorder or trim it without changing the stored root.
        return new ArrayList<String>((List<String>) root.get("comments"));
    }

    public List<TrainingChoice> getRevisionsChoices() {
        List<TrainingChoice> choices = new ArrayList<TrainingChoice>();
        for (Map<String, Object> dict : list("revisionsChoices")) {
            // The choices list is copied for the same reason as in getComments.
            choices.add(new TrainingChoice((String) dict.get("title"), (String) dict.get("noneChoice"),
                    new ArrayList<String>((List<String>) dict.get("choices"))));
        }
        return choices;
    }

    public List<TestDate> getCalendar() {
        List<TestDate> dates = new ArrayList<TestDate>();
        for (Map<String, Object> dict : list("calendar")) {
            dates.add(new TestDate((String) dict.get("title"), (Date) dict.get("date")));
        }
        return dates;
    }

    /**
     * Length in seconds of a sound, 0 when unknown.
     */
    public int retrieveDurationFromFile(String soundId) {
        Map<String, Object> durations = (Map<String, Object>) root.get("soundDurations");
        // A missing soundDurations dict, an unknown id or a non-integer value all give 0.
        Object duration = durations == null ? null : durations.get(soundId);
        return duration instanceof Integer ? (Integer) duration : 0;
    }

    /* ---------- trees ---------- */

    // null when the tree does not exist
    public String getImctreeTitle(String subjectId, String suffixe) {
        Map<String, Object> tree = getImctree(subjectId, suffixe);
        return tree == null ? null : (String) tree.get("title");
    }

    /**
     * @param subjectDb not needed: the tree is named after the subject id
     */
    public List<ImctreeSection> getImctreeContent(String subjectDb, String subjectId, String suffixe) {
        // Uses the same kind as getImctreeDictees: both return the plain tree with the plist's own
        // durations.
        return getSections(subjectId, suffixe, CONTENT);
    }

    // Item ids are the sound ids, durations come from soundDurations
    public List<ImctreeSection> getImctreeSounds(String subjectId, String suffixe) {
        return getSections(subjectId, suffixe, SOUNDS);
    }

    public List<ImctreeSection> getImctreeDictees(String subjectId, String suffixe) {
        return getSections(subjectId, suffixe, CONTENT);
    }

    // Items come with their stored marks
    public List<ImctreeSection> getImctreeTests(String subjectDb, String subjectId, String suffixe) {
        // TESTS makes getSections look up one stored mark per item, so this call also reads the
        // user data.
        return getSections(subjectId, suffixe, TESTS);
    }

    /**
     * Section title -> imcdoc ids of its items, in tree order.
     */
    public Map<String, List<String>> getImctreeImcdocIds(String subjectId, String suffixe) {
        // Insertion order follows the tree; two sections with the same title share one list, with
        // their ids appended in order.
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        for (Map<String, Object> section : sectionDicts(subjectId, suffixe)) {
            String title = (String) section.get("title");
            List<String> ids = result.get(title);
            if (ids == null) {
                ids = new ArrayList<String>();
                result.put(title, ids);
            }
            for (Map<String, Object> item : itemDicts(section)) {
                ids.add((String) item.get("imcdocId"));
            }
        }
        return result;
    }

    // Theme of a dictée, null when none
    public String retrieveThemeName(String imcdocId, String subjectId, String suffixe) {
        for (Map<String, Object> section : sectionDicts(subjectId, suffixe)) {
            for (Map<String, Object> item : itemDicts(section)) {
                // A null id never matches; the first item with that id wins, and an item without a
                // theme gives null.
                if (imcdocId != null && imcdocId.equals(item.get("imcdocId"))) {
                    return (String) item.get("theme");
                }
            }
        }
        return null;
    }

    /* ---------- tools ---------- */

    // New model objects on each call, so that the screens can change them freely
    private List<ImctreeSection> getSections(String subjectId, String suffixe, int kind) {
        List<ImctreeSection> sections = new ArrayList<ImctreeSection>();
        for (Map<String, Object> sectionDict : sectionDicts(subjectId, suffixe)) {
            ImctreeSection section = new ImctreeSection();
            section.setTitle((String) sectionDict.get("title"));
            for (Map<String, Object> itemDict : itemDicts(sectionDict)) {
                String imcdocId = (String) itemDict.get("imcdocId");
                String duration = (String) itemDict.get("duration");
                // For sounds, a positive value in soundDurations replaces the plist's duration
                // text; otherwise the item keeps the plist value, which may be null.
                if (kind == SOUNDS && retrieveDurationFromFile(imcdocId) > 0) {
                    duration = AndroidUtils.formatDuration(retrieveDurationFromFile(imcdocId));
                }
                ImctreeItem item = new ImctreeItem(imcdocId, (String) itemDict.get("title"), duration);
                if (kind == TESTS) {
                    // The mark comes as [mark, maximum], so the list must hold two values.
                    List<Integer> mark = AndroidUtils.retrieveMarkFromDb(context, subjectId, imcdocId);
                    item.setMark(mark.get(0));
                    item.setMaxMark(mark.get(1));
                }
                section.getRows().add(item);
            }
            // A section without items is still added, with an empty row list.
            sections.add(section);
        }
        return sections;
    }

    private List<Map<String, Object>> sectionDicts(String subjectId, String suffixe) {
        Map<String, Object> tree = getImctree(subjectId, suffixe);
        // A missing tree, or a tree without sections, gives an empty list, so callers can loop
        // without null checks.
        Object sections = tree == null ? null : tree.get("sections");
        return sections == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) sections;
    }

    private static List<Map<String, Object>> itemDicts(Map<String, Object> section) {
        Object items = section.get("items");
        return items == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) items;
    }

    private synchronized Map<String, Object> getImctree(String subjectId, String suffixe) {
        // For example, subject "fra" with suffixe "2" reads data/imctreefra2.plist.
        String fileName = "data/imctree" + subjectId + suffixe + ".plist";
        if (!imctrees.containsKey(fileName)) {
            imctrees.put(fileName, parse(fileName)); // null is kept too: a missing tree stays missing
        }
        return imctrees.get(fileName);
    }

    private List<Map<String, Object>> list(String key) {
        Object value = root.get(key);
        // A missing root key reads as an empty list.
        return value == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) value;
    }

    // The root dict of a plist of the assets, null when the file is missing or not a dict
    private Map<String, Object> parse(String fileName) {
        // Only IOException is caught and logged at debug level; the stream is closed in every
        // case.
        try {
            InputStream in = context.getAssets().open(fileName);
            try {
                Object plist = new PListParser(in).getRoot();
                // A plist whose root is an array or a plain value gives null, the same as a
                // missing file.
                return plist instanceof Map ? (Map<String, Object>) plist : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "No plist " + fileName);
            return null;
        }
    }
}
