/*
 * Keeps a learner's progress and test answers in an app-local SQLite database with two tables:
 * content_progress holds one row per seen content, and users_test holds one row per answered
 * question with its points and maximum. Callers share the single instance from getInstance, and
 * the writers that check or replace rows are synchronized on it. Progress readers return imcdoc
 * ids or counts. Every mark reader goes through loadTestMarks, which sums a test's question rows
 * and scales them to Constants.MAX_SCORE, so the marks, averages and counters all rest on the same
 * per-test mark.
 */
package com.selderex.mobibrevet.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.data.ContentProgress;
import com.selderex.mobibrevet.data.UsersTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * User progress and test results, stored in the app's own database "userdata.db".
 * A test's mark (one per imcdoc) is its points out of 20, truncated as in the bilan (TestBilanFragment).
 */
public class DataMethods extends SQLiteOpenHelper {
    /**
     * Built lazily by getInstance and then shared by every caller; the class lock of getInstance
     * guards its creation.
     */
    private static DataMethods uniqueInstance = null;

    private DataMethods(Context context) {
        // Version 1: onCreate builds both tables the first time the file is opened, and onUpgrade
        // is only called when this number changes.
        super(context, "userdata.db", null, 1);
    }

    public static synchronized DataMethods getInstance(Context context) {
        // Built on the application context, so keeping the helper in a static field does not hold
        // on to a caller's activity.
        if (uniqueInstance == null) uniqueInstance = new DataMethods(context.getApplicationContext());
        return uniqueInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates are stored as epoch milliseconds from time(); a progress row carries no score,
        // only what was seen and its type ("page" or "sound" in the readers below).
        db.execSQL("CREATE TABLE content_progress (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, subject_id TEXT, "
                + "imcdoc_id TEXT, content_id TEXT, content_type TEXT)");
        // One row per answered question; marks are built later from the sums of point and maximum
        // over all rows of a test.
        db.execSQL("CREATE TABLE users_test (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, subject_id TEXT, "
                + "imcdoc_id TEXT, content_id TEXT, coefficient INTEGER, point INTEGER, maximum INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* ---------- content progress ---------- */

    /**
     * Stores the progress unless the same subject/imcdoc/content/type is already there.
     * @return true only when the record is new
     */
    public synchronized boolean addContentProgress(ContentProgress progress) {
        // These four fields form the duplicate key; the date is not part of it, so viewing again
        // keeps the first date.
        String[] key = {progress.getSubjectId(), progress.getImcdocId(), progress.getContentId(), progress.getContentType()};
        // The check and the insert run under the instance lock, so two calls for the same key
        // cannot both see a count of 0 and insert twice.
        if (count("SELECT COUNT(*) FROM content_progress WHERE subject_id = ? AND imcdoc_id = ? AND content_id = ? AND content_type = ?", key) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("date", time(progress.getDate()));
        values.put("subject_id", progress.getSubjectId());
        values.put("imcdoc_id", progress.getImcdocId());
        values.put("content_id", progress.getContentId());
        values.put("content_type", progress.getContentType());
        getWritableDatabase().insert("content_progress", null, values);
        return true;
    }

    public List<String> getViewedPageImcdocIds(String subjectId) {
        return getProgressImcdocIds(subjectId, "page");
    }

    public List<String> getListenedSoundsImcdocIds(String subjectId) {
        return getProgressImcdocIds(subjectId, "sound");
    }

    /**
     * Number of the given content ids that have progress for this imcdoc (any content type).
     */
    public int countContentProgressByImcdocIdAndContentIds(String subjectId, String imcdocId, List<String> contentIds) {
        // A null or empty list counts as 0 without running a query.
        if (contentIds == null || contentIds.isEmpty()) {
            return 0;
        }
        // One placeholder per id: three ids give "?,?,?", and the args list subjectId, imcdocId,
        // then the ids in order, matching the placeholders from left to right.
        StringBuilder placeholders = new StringBuilder("?");
        for (int i = 1; i < contentIds.size(); i++) {
            placeholders.append(",?");
        }
        List<String> args = new ArrayList<String>(Arrays.asList(subjectId, imcdocId));
        args.addAll(contentIds);
        // DISTINCT content_id: a content with both a page row and a sound row counts once, so the
        // result never exceeds the number of distinct ids given.
        return count("SELECT COUNT(DISTINCT content_id) FROM content_progress WHERE subject_id = ? AND imcdoc_id = ? AND content_id IN ("
                + placeholders + ")", args.toArray(new String[args.size()]));
    }

    public void clearContentProgress() {
        getWritableDatabase().delete("content_progress", null, null);
    }

    public void clearContentProgressBySubjectAndType(String subjectId, String contentType) {
        getWritableDatabase().delete("content_progress", "subject_id = ? AND content_type = ?", new String[]{subjectId, contentType});
    }

    /* ---------- tests ---------- */

    /**
     * Stores one question result, replacing the previous one for the same question.
     */
    public synchronized void setCurrentUsersTest(UsersTest usersTest) {
        SQLiteDatabase db = getWritableDatabase();
        // Delete then insert keeps at most one row per subject, imcdoc and question; the method
        // lock stops two saves of the same question from leaving two rows.
        db.delete("users_test", "subject_id = ? AND imcdoc_id = ? AND content_id = ?",
                new String[]{usersTest.getSubjectId(), usersTest.getImcdocId(), usersTest.getContentId()});
        ContentValues values = new ContentValues();
        values.put("date", time(usersTest.getDate()));
        values.put("subject_id", usersTest.getSubjectId());
        values.put("imcdoc_id", usersTest.getImcdocId());
        values.put("content_id", usersTest.getContentId());
        values.put("coefficient", usersTest.getCoefficient());
        values.put("point", usersTest.getPoint());
        values.put("maximum", usersTest.getMaximum());
        db.insert("users_test", null, values);
    }

    /**
     * The test's mark as [mark out of 20, 20], or [0, 0] when the test was never done.
     */
    public List<Integer> getTestMark(String subjectId, String imcdocId) {
        // The extra condition leaves at most one group, so marks holds 0 or 1 value. With the 20
        // named in the comments, 7 points out of 12 give 7 * 20 / 12 = 11 after integer division,
        // returned as [11, 20].
        List<Integer> marks = loadTestMarks(" AND imcdoc_id = ?", subjectId, imcdocId);
        return marks.isEmpty() ? Arrays.asList(0, 0) : Arrays.asList(marks.get(0), Constants.MAX_SCORE);
    }

    /**
     * Average of the subject's test marks, out of 20 (0 when no test was done).
     */
    public int getSubjectAverageOnMaxScore(String subjectId) {
        List<Integer> marks = loadTestMarks("", subjectId);
        // The float division comes before rounding: marks 11 and 14 give 25 / 2 = 12.5, which
        // Math.round makes 13, while integer division would give 12.
        return marks.isEmpty() ? 0 : Math.round((float) sum(marks) / marks.size());
    }

    public String getSubjectAverage(String subjectId) {
        List<Integer> marks = loadTestMarks("", subjectId);
        if (marks.isEmpty()) {
            return "Aucun test effectué";
        }
        int average = Math.round((float) sum(marks) / marks.size());
        // The plural is used only above one test: a single mark of 11 gives "Moyenne : 11/20 sur 1
        // test".
        return "Moyenne : " + average + "/20 sur " + marks.size() + (marks.size() > 1 ? " tests" : " test");
    }

    // Number of tests (all subjects) marked 20/20
    public int countMaxScoredTests() {
        int result = 0;
        // A null where drops the WHERE clause and leaves the varargs array empty, so every test of
        // every subject is counted.
        for (int mark : loadTestMarks(null)) {
            if (mark == Constants.MAX_SCORE) result++;
        }
        return result;
    }

    // Number of tests (all subjects) marked under 10/20
    public int countMinusAverageScoredTests() {
        int result = 0;
        for (int mark : loadTestMarks(null)) {
            // Here 10 is half of the 20-point scale; a test whose maximum sum is 0 gets mark 0 and
            // is counted here.
            if (mark < 10) result++;
        }
        return result;
    }

    public void clearUsersTest() {
        getWritableDatabase().delete("users_test", null, null);
    }

    public void clearUsersTestBySubject(String subjectId) {
        getWritableDatabase().delete("users_test", "subject_id = ?", new String[]{subjectId});
    }

    /* ---------- tools ---------- */

    /**
     * The marks (points * 20 / maximum, truncated like the bilan's score) of every test done, for one subject when
     * "where" is not null (args: subject id, then the ones of "where"), else for all subjects.
     */
    private List<Integer> loadTestMarks(String where, String... args) {
        // The where text is appended after "subject_id = ?", so args must give the subject id
        // first, then one value per ? in where. Grouping by subject and imcdoc yields one row, and
        // so one mark, per test.
        String sql = "SELECT SUM(point), SUM(maximum) FROM users_test"
                + (where != null ? " WHERE subject_id = ?" + where : "") + " GROUP BY subject_id, imcdoc_id";
        List<Integer> marks = new ArrayList<Integer>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // Multiplying before the integer division keeps small scores: 3 out of 4 gives 60 / 4
            // = 15, while 3 / 4 * 20 would be 0. A maximum sum of 0 gives mark 0 instead of
            // dividing by zero.
            marks.add(cursor.getInt(1) > 0 ? cursor.getInt(0) * Constants.MAX_SCORE / cursor.getInt(1) : 0);
        }
        cursor.close();
        return marks;
    }

    private List<String> getProgressImcdocIds(String subjectId, String contentType) {
        List<String> ids = new ArrayList<String>();
        // DISTINCT: several contents of the same imcdoc give its id only once.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT imcdoc_id FROM content_progress WHERE subject_id = ? AND content_type = ?",
                new String[]{subjectId, contentType});
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    private int count(String sql, String[] args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        // When no row comes back, the result is 0.
        int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    private static int sum(List<Integer> values) {
        int result = 0;
        for (int value : values) result += value;
        return result;
    }

    private static long time(Date date) {
        // A progress or result without a date is stamped with the time it is saved.
        return date != null ? date.getTime() : System.currentTimeMillis();
    }
}
