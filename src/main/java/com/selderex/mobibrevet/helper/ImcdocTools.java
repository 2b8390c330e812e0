package com.selderex.mobibrevet.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selderex.mobibrevet.model.ImctreeItem;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reads one subject's content database (pages, test questions, lexicon). The database is opened
 * by the constructor and must be closed with closeDatabase().
 */
public class ImcdocTools {
    private final SQLiteDatabase db;

    /**
     * @param subjectDb a DB prefix ("fra") or a full file name ("coaching.db")
     * @param unused    always false at every call site
     */
    public ImcdocTools(String subjectDb, Context context, boolean unused) {
        db = new DatabaseHelper(context, getSubjectDatabaseName(context, subjectDb), 3).openDataBase();
    }

    public static String getSubjectDatabaseName(Context context, String dbPrefix) {
        return dbPrefix.endsWith(".db") ? dbPrefix : dbPrefix + ".db";
    }

    public void closeDatabase() {
        db.close();
    }

    /* ---------- pages ---------- */

    /**
     * "title": the title of the toc's first row; "page": the contents of the toc's rows, in
     * position order. The key argument is not used.
     */
    public Map<String, String> loadImcdocContentsFromToc(String imcdocId, String tocName, String key) {
        Map<String, String> result = new HashMap<String, String>();
        StringBuilder page = new StringBuilder();
        Cursor cursor = db.rawQuery("SELECT title, content FROM toc WHERE imcdoc_id = ? AND toc_name = ? ORDER BY position",
                new String[]{imcdocId, tocName});
        while (cursor.moveToNext()) {
            if (cursor.isFirst()) result.put("title", cursor.getString(0));
            if (!cursor.isNull(1)) page.append(cursor.getString(1));
        }
        cursor.close();
        result.put("page", page.toString());
        return result;
    }

    /**
     * The toc's rows in position order, each as {"title", "contentId"}.
     */
    public List<Map<String, String>> getParsedToc(String imcdocId, String tocName) {
        List<Map<String, String>> toc = new ArrayList<Map<String, String>>();
        Cursor cursor = db.rawQuery("SELECT title, content_id FROM toc WHERE imcdoc_id = ? AND toc_name = ? ORDER BY position",
                new String[]{imcdocId, tocName});
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", cursor.getString(0));
            row.put("contentId", cursor.getString(1));
            toc.add(row);
        }
        cursor.close();
        return toc;
    }

    // <a href="lexicon:ID"> devient <a href="javascript:goToLexicon('ID')">, fonction de www/js/imcdoc.js
    public String parseJdocLinkLexicon(String html) {
        if (html == null) return null;
        return html.replaceAll("href=\"lexicon:([^\"']*)\"", "href=\"javascript:goToLexicon('$1')\"");
    }

    /* ---------- tests ---------- */

    public List<String> loadImcdocTestQuestionIds(String imcdocId) {
        return queryStrings("SELECT question_id FROM question WHERE imcdoc_id = ? ORDER BY position", imcdocId);
    }

    public String loadImcdocTestQuestionContent(String imcdocId, String questionId) {
        return first(queryStrings("SELECT content FROM question WHERE imcdoc_id = ? AND question_id = ?", imcdocId, questionId));
    }

    // May be null or empty
    public String loadImcWhyForImcdoc(String imcdocId, String questionId) {
        return first(queryStrings("SELECT why FROM question WHERE imcdoc_id = ? AND question_id = ?", imcdocId, questionId));
    }

    /* ---------- lexicon ---------- */

    public List<String> loadLexiconImcdocIds() {
        return queryStrings("SELECT imcdoc_id FROM lexicon");
    }

    /**
     * Every lexicon entry, sorted by title ignoring case and accents.
     */
    public List<ImctreeItem> loadLexiconItems() {
        List<ImctreeItem> items = new ArrayList<ImctreeItem>();
        Cursor cursor = db.rawQuery("SELECT imcdoc_id, title FROM lexicon", null);
        while (cursor.moveToNext()) {
            items.add(new ImctreeItem(cursor.getString(0), cursor.getString(1), ""));
        }
        cursor.close();
        final Collator collator = Collator.getInstance(Locale.FRENCH);
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(items, new Comparator<ImctreeItem>() {
            @Override
            public int compare(ImctreeItem a, ImctreeItem b) {
                return collator.compare(a.getTitle(), b.getTitle());
            }
        });
        return items;
    }

    /**
     * Groups the items by first letter (upper case, without accent), keeping their order.
     */
    public SortedMap<String, List<ImctreeItem>> loadLexiconMap(List<ImctreeItem> items) {
        SortedMap<String, List<ImctreeItem>> map = new TreeMap<String, List<ImctreeItem>>();
        for (ImctreeItem item : items) {
            String title = Normalizer.normalize(item.getTitle().trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            String letter = title.isEmpty() ? "#" : title.substring(0, 1).toUpperCase(Locale.FRENCH);
            List<ImctreeItem> letterItems = map.get(letter);
            if (letterItems == null) {
                letterItems = new ArrayList<ImctreeItem>();
                map.put(letter, letterItems);
            }
            letterItems.add(item);
        }
        return map;
    }

    /* ---------- tools ---------- */

    // First column of every row
    private List<String> queryStrings(String sql, String... args) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        cursor.close();
        return result;
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
