/*
 * Gathers static helpers used across the app. Each launcher fills a Bundle with the keys its
 * target fragment reads and replaces the content of a container with a new fragment, the centre
 * layout unless another is given. The other helpers decode bitmaps at a reduced sample size, read
 * streams, check the network, show or hide the keyboard, and turn durations, marks and scores into
 * display values. BACK_ENABLED is shared mutable state that fragments set so that back reaches
 * them.
 */
package com.selderex.mobibrevet.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selderex.mobibrevet.BottomBarFragment;
import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.ImcdocFragment;
import com.selderex.mobibrevet.ImctreeFragment;
import com.selderex.mobibrevet.MainFragment;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.TopBarFragment;
import com.selderex.mobibrevet.audio.SoundsFragment;
import com.selderex.mobibrevet.calendar.CalendarFragment;
import com.selderex.mobibrevet.dictee.DicteeFragment;
import com.selderex.mobibrevet.dictee.DicteesListFragment;
import com.selderex.mobibrevet.lexicon.LexiconFragment;
import com.selderex.mobibrevet.settings.SettingsFragment;
import com.selderex.mobibrevet.test.ImcdocTestFragment;
import com.selderex.mobibrevet.test.TestBilanFragment;
import com.selderex.mobibrevet.test.TestListFragment;
import com.selderex.mobibrevet.training.TrainingBilanFragment;
import com.selderex.mobibrevet.training.TrainingChoiceFragment;
import com.selderex.mobibrevet.training.TrainingChoiceSelectFragment;
import com.selderex.mobibrevet.training.TrainingFragment;
import com.selderex.mobibrevet.trophy.TrophiesFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: fragment launchers, bitmaps, network, keyboard and formatting.
 * The boolean after the FragmentManager in the launchers tells the direction (true = going back);
 * no transition animation is used, so it is not read (nor are launchMainFragment's other flags).
 */
public class AndroidUtils {
    // Back is passed to the centre fragment only while true (MainActivity.onBackPressed).
    public static boolean BACK_ENABLED = true;

    /* ---------- Launchers ---------- */

    // Asynchronous commit(): the containers may not be attached to the window yet (MainActivity).
    private static void show(FragmentManager fm, int containerId, Fragment fragment, Bundle args) {
        // Arguments are attached before the transaction so the new fragment can read them in
        // onCreateView; replace removes whatever fragment the container held.
        if (args != null) fragment.setArguments(args);
        fm.beginTransaction().replace(containerId, fragment).commit();
    }

    private static void show(FragmentManager fm, Fragment fragment, Bundle args) {
        // Screens always go in the centre layout; only the top and bottom bars name their own
        // containers.
        show(fm, R.id.centerInnerLayout_id, fragment, args);
    }

    // Keys read by the subject content lists (ImctreeFragment, LexiconFragment, TestListFragment...)
    private static Bundle subjectArgs(String subjectId, String subjectDb, int contentIdx, String suffixe) {
        // Every subject list receives the same four keys; a null subjectDb or suffixe is stored as
        // null.
        Bundle args = new Bundle();
        args.putString("subjectId", subjectId);
        args.putString("subjectDb", subjectDb);
        args.putInt("contentIdx", contentIdx);
        args.putString("suffixe", suffixe);
        return args;
    }

    // Keys read by the document pages (dictée, test, bilan): the subject list they return to gets a "tree" prefix
    private static Bundle treeArgs(String imcdocId, String subjectDb, String subjectId, int contentIdx, String suffixe) {
        // The subject keys are stored under a "tree" prefix, so document pages keep them apart
        // from their own imcdocId.
        Bundle args = new Bundle();
        args.putString("imcdocId", imcdocId);
        args.putString("subjectDb", subjectDb);
        args.putString("treeSubjectId", subjectId);
        args.putInt("treeContentIdx", contentIdx);
        args.putString("treeSuffixe", suffixe);
        return args;
    }

    public static void launchTopBarFragment(FragmentManager fm, int containerId) {
        show(fm, containerId, new TopBarFragment(), null);
    }

    public static void launchBottomBarFragment(FragmentManager fm, int containerId) {
        show(fm, containerId, new BottomBarFragment(), null);
    }

    public static void launchMainFragment(FragmentManager fm, boolean back, boolean returning, boolean fromSettings) {
        // Returning to the main screen needs no arguments.
        show(fm, new MainFragment(), null);
    }

    public static void launchSettingsFragment(FragmentManager fm) {
        show(fm, new SettingsFragment(), null);
    }

    public static void launchCalendarFragment(FragmentManager fm, boolean back) {
        show(fm, new CalendarFragment(), null);
    }

    public static void launchTrainingChoiceFragment(FragmentManager fm, boolean back) {
        show(fm, new TrainingChoiceFragment(), null);
    }

    public static void launchTrainingChoiceSelectFragment(FragmentManager fm, int choiceIndex) {
        Bundle args = new Bundle();
        // The chosen option's index is passed on to the selection screen.
        args.putInt("choiceIndex", choiceIndex);
        show(fm, new TrainingChoiceSelectFragment(), args);
    }

    public static void launchTrainingFragment(FragmentManager fm, boolean back, String subjectId, int duration, int priority) {
        // The subject and the two ints go to TrainingFragment unchanged.
        Bundle args = new Bundle();
        args.putString("subjectId", subjectId);
        args.putInt("duration", duration);
        args.putInt("priority", priority);
        show(fm, new TrainingFragment(), args);
    }

    public static void launchTrainingBilanFragment(FragmentManager fm, boolean back, Bundle args) {
        // The caller's Bundle is used as is.
        show(fm, new TrainingBilanFragment(), args);
    }

    public static void launchTrophiesFragment(FragmentManager fm, boolean back) {
        show(fm, new TrophiesFragment(), null);
    }

    public static void launchImctreeFragmentTransaction(FragmentManager fm, boolean back, String subjectId, String subjectDb, int contentIdx, String suffixe) {
        Bundle args = subjectArgs(subjectId, subjectDb, contentIdx, suffixe);
        // Unlike the page launcher, the health flag is derived from the subject id here rather
        // than passed by the caller.
        args.putBoolean("isHealth", Constants.HEALTH_SUBJECT_ID.equals(subjectId));
        show(fm, new ImctreeFragment(), args);
    }

    public static void launchSoundsFragmentTransaction(FragmentManager fm, boolean back, String subjectId, int contentIdx, String suffixe) {
        // The sounds list gets no database name, so subjectDb is stored as null.
        show(fm, new SoundsFragment(), subjectArgs(subjectId, null, contentIdx, suffixe));
    }

    public static void launchLexiconFragment(FragmentManager fm, boolean back, String subjectId, String subjectDb, int contentIdx, String suffixe) {
        show(fm, new LexiconFragment(), subjectArgs(subjectId, subjectDb, contentIdx, suffixe));
    }

    public static void launchTestListFragmentTransaction(FragmentManager fm, boolean back, String subjectId, String subjectDb, int contentIdx, String suffixe) {
        show(fm, new TestListFragment(), subjectArgs(subjectId, subjectDb, contentIdx, suffixe));
    }

    public static void launchDicteeListFragmentTransaction(FragmentManager fm, boolean back, String subjectId, String subjectDb, int contentIdx, String suffixe) {
        show(fm, new DicteesListFragment(), subjectArgs(subjectId, subjectDb, contentIdx, suffixe));
    }

    public static void launchDicteeFragment(FragmentManager fm, boolean back, String imcdocId, String subjectDb, String subjectId, int contentIdx, String suffixe) {
        show(fm, new DicteeFragment(), treeArgs(imcdocId, subjectDb, subjectId, contentIdx, suffixe));
    }

    public static void launchImcdocFragment(FragmentManager fm, boolean back, String imcdocId, boolean isHealth, boolean fromLexicon, String subjectDb, String subjectId, int contentIdx, String suffixe) {
        // A page opened without an origin test gets null, so its back never returns to a test.
        launchImcdocFragment(fm, back, imcdocId, isHealth, fromLexicon, subjectDb, subjectId, contentIdx, suffixe, null);
    }

    // originImcdocId: the test whose lexicon link opened this page (null otherwise)
    public static void launchImcdocFragment(FragmentManager fm, boolean back, String imcdocId, boolean isHealth, boolean fromLexicon, String subjectDb, String subjectId, int contentIdx, String suffixe, String originImcdocId) {
        // These keys are exactly the ones ImcdocFragment.onCreateView reads; originImcdocId is
        // stored even when null, and reads back as null.
        Bundle args = subjectArgs(subjectId, subjectDb, contentIdx, suffixe);
        args.putString("imcdocId", imcdocId);
        args.putBoolean("isHealth", isHealth);
        args.putBoolean("fromLexicon", fromLexicon);
        args.putString("originImcdocId", originImcdocId);
        show(fm, new ImcdocFragment(), args);
    }

    public static void launchImcdocTestFragment(FragmentManager fm, boolean back, String imcdocId, String imcdocTitle, String subjectDb, String subjectId, int contentIdx, String suffixe) {
        // The title is an extra key on top of the tree keys.
        Bundle args = treeArgs(imcdocId, subjectDb, subjectId, contentIdx, suffixe);
        args.putString("imcdocTitle", imcdocTitle);
        show(fm, new ImcdocTestFragment(), args);
    }

    public static void launchBilanTestFragment(FragmentManager fm, boolean back, String imcdocId, String imcdocTitle, String subjectDb, int nbTests, ArrayList<Integer> scores, ArrayList<Integer> totals, String subjectId, int contentIdx, String suffixe) {
        // The score lists travel as Serializable values, which is why they are typed ArrayList
        // rather than List.
        Bundle args = treeArgs(imcdocId, subjectDb, subjectId, contentIdx, suffixe);
        args.putString("imcdocTitle", imcdocTitle);
        args.putInt("nbTests", nbTests);
        args.putSerializable("scores", scores);
        args.putSerializable("totals", totals);
        show(fm, new TestBilanFragment(), args);
    }

    /* ---------- Bitmaps ---------- */

    // Largest power of two that keeps the decoded image at least as big as the requested size
    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // With a 2000x1000 image and a request of 400x300, the halves are 1000x500: 500 >= 300 and
        // 1000 >= 400 double the size to 2, then 250 < 300 stops the loop, so the image decodes at
        // 1000x500. A non-positive request keeps 1.
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) inSampleSize *= 2;
        return inSampleSize;
    }

    // Returns null when the resource cannot be decoded.
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        try {
            // The first pass decodes only the bounds to fill outWidth and outHeight; the second
            // decodes the pixels at the chosen sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (RuntimeException | OutOfMemoryError e) {
            // Decoding errors and running out of memory both give null, so callers must handle a
            // missing bitmap.
            return null;
        }
    }

    // Same for a file held by FileCache under fileName; null when missing or undecodable.
    public static Bitmap decodeSampledBitmapFromCache(Context ctx, String fileName, int reqWidth, int reqHeight) {
        // Returns null straight away when FileCache has no file for the key.
        File file = FileCache.getFileForKey(ctx, fileName);
        if (file == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /* ---------- Misc ---------- */

    public static boolean isNetworkAvailable(Activity activity) {
        // Gives false when the connectivity service or the active network is missing, as well as
        // when the network is not connected.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static byte[] readBytes(InputStream is) throws IOException {
        // Reads in 8 KB chunks until read returns -1; the stream is not closed here, so the caller
        // keeps ownership of it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        // Bytes are decoded as UTF-8; malformed sequences become replacement characters rather
        // than throwing.
        return new String(readBytes(is), StandardCharsets.UTF_8);
    }

    // Seconds -> "m:ss", or "h:mm:ss" from one hour (65 -> "1:05")
    public static String formatDuration(int seconds) {
        // Negative input counts as 0; 3725 seconds gives 1 h, 2 min, 5 s, so "1:02:05".
        seconds = Math.max(0, seconds);
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static void hideSoftKeyboard(FragmentActivity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view supplies the window token needed to hide the
        // keyboard.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Shows the keyboard for the focused view; a no-op when it is already up or nothing has focus.
    public static void showSoftKeyboard(FragmentActivity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // [mark out of 20, 20], or [0, 0] when the test has no stored result
    public static List<Integer> retrieveMarkFromDb(Context ctx, String subjectId, String imcdocId) {
        // A null result or a list shorter than two also gives [0, 0]; that fallback is fixed-size,
        // so callers must not add to it.
        List<Integer> mark = DataMethods.getInstance(ctx).getTestMark(subjectId, imcdocId);
        return mark != null && mark.size() >= 2 ? mark : Arrays.asList(0, 0);
    }

    // Score out of 20 -> 0..3 stars, score * 3 / 20 rounded to the nearest half star
    public static float retrieveStarForScore(int score) {
        // Out-of-range scores are clamped first. A score of 13 out of 20 gives 13 * 6 / 20 = 3.9,
        // rounded to 4 half stars, so 2.0 stars.
        int clamped = Math.max(0, Math.min(Constants.MAX_SCORE, score));
        return Math.round(clamped * 6f / Constants.MAX_SCORE) / 2f;
    }
}
