/*
 * Drives the app through Robolectric across the French sounds list, a sound page and the dictée
 * pages, then calls the seek-bar conversions and content recording directly. Before each test,
 * every media player is set to report a 3000 ms clip, and the create listener adds each player's
 * shadow to players. After a page is left, assertPlayersReleasedAndIdle uses that list to check
 * the player count, that every player reached END, and that no 100 ms bar update is still queued.
 * openFrench must run first, because the view helpers read main and screen.
 */
package com.selderex.mobibrevet;

import static com.selderex.mobibrevet.AppDriver.idle;
import static com.selderex.mobibrevet.AppDriver.tap;
import static com.selderex.mobibrevet.AppDriver.tapText;
import static com.selderex.mobibrevet.AppDriver.texts;
import static com.selderex.mobibrevet.AppDriver.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selderex.mobibrevet.audio.SoundsUtils;
import com.selderex.mobibrevet.data.ContentProgress;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.view.SwipingWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Sounds and dictées, then the rules they rest on. A tall screen shows every sound row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SoundsAndDicteesTest {

	/**
	 * The length every player reports; tests idle this long, plus a margin, so a clip reaches its
	 * end before they check for the listened tick.
	 */
	static final int CLIP_MS = 3000;
	MainActivity main;
	View screen;
	/**
	 * Filled in creation order by the create listener; a page that made more or fewer players than
	 * expected fails the size check.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void freshApp() throws Exception {
		AppDriver.resetSingletons();
		// The host's part: it decodes no audio, so it is told each clip's length.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		// Registered before openFrench, so every player the app builds, including the first, is
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void soundsPlayCheckCountAndUnlockTrophy14() throws Exception {
		openFrench();
		// No sound has been heard yet; the five played below bring this to 100%.
		assertEquals("0%", progressOf("Sons"));
		tapText(screen, "Sons");
		assertTrue(texts(screen).containsAll(Arrays.asList("Les sons du français", "Le son [a]", "0:03", "Le son [gn]", "0:02")));

		tapText(screen, "Le son [a]");
		assertEquals("Le son [a]", text(R.id.soundTitle));
		assertEquals("(0:03)", text(R.id.soundDuration));
		SeekBar bar = (SeekBar) main.findViewById(R.id.audioplayer_seekbar);
		// After 1000 of 3000 ms the bar is near 33, so any progress above 0 shows the bar follows
		// playback.
		idle(1000);
		assertTrue(bar.getProgress() > 0);
		tap(main.findViewById(R.id.audioplayer_btn_playpause)); // pause
		int paused = bar.getProgress();
		idle(1000);
		// While paused, idling moves neither the player nor the bar.
		assertEquals(paused, bar.getProgress());
		tap(main.findViewById(R.id.audioplayer_btn_stop));
		// Stop rewinds, so the bar returns to 0 rather than keeping the paused value.
		assertEquals(0, bar.getProgress());
		tap(main.findViewById(R.id.audioplayer_btn_playpause)); // play, then a touch at 90 % of the bar
		// A tap at 90 % of the width seeks to about 2700 of 3000 ms, so 200 ms later the bar reads
		// at least 90.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.9f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.9f);
		idle(200);
		assertTrue(bar.getProgress() >= 90);
		// The remaining 300 ms or so run out well within this wait, so the clip ends and the sound
		// counts as heard in full.
		idle(CLIP_MS);
		assertEquals(R.drawable.picto_darkblue_check, checkIcon("Le son [a]"));

		// Four more sounds make five heard in full, the count named in trophy 14's text.
		for (String sound : Arrays.asList("Le son [o]", "Le son [on]", "Le son [ch]", "Le son [gn]")) {
			tapText(screen, sound);
			idle(CLIP_MS + 200);
		}
		boolean trophy14 = false;
		// Other popups may be shown as well, so every shown dialog is searched for the trophy
		// text.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			trophy14 |= texts(d.getWindow().getDecorView()).contains("Mélomane\n\nÉcouter 5 sons en entier.");
		}
		assertTrue(trophy14);
		tap(main.findViewById(R.id.btn_back));
		assertEquals("100%", progressOf("Sons"));
		// All five sounds share one player, and leaving the page released it.
		assertPlayersReleasedAndIdle(1);
	}

	@Test
	public void dicteeOpensWithPlayersTextRecordsAndSwipes() throws Exception {
		openFrench();
		tapText(screen, "Dictées");
		assertTrue(texts(screen).containsAll(Arrays.asList("La forêt en hiver", "Le marché du matin")));
		tapText(screen, "La forêt en hiver");
		assertEquals("Nature", text(R.id.page_subtitle));
		assertEquals("Lecture du texte", text(R.id.reading_sound_title));
		assertEquals("(0:04)", text(R.id.reading_sound_duration));
		assertEquals("Dictée", text(R.id.test_sound_title));
		assertEquals("(0:04)", text(R.id.test_sound_duration));
		SwipingWebView page = AppDriver.firstOfType(screen, SwipingWebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("La neige recouvre les branches."));

		// Only the dictée clip is played to its end; the reading clip is never started.
		tap(main.findViewById(R.id.test_audioplayer_btn_playpause));
		idle(CLIP_MS + 200);
		int w = main.getResources().getDisplayMetrics().widthPixels;
		// The finger moves from 90 % to 10 % of the screen width, a long right-to-left swipe.
		touch(page, MotionEvent.ACTION_DOWN, w * 0.9f);
		touch(page, MotionEvent.ACTION_UP, w * 0.1f); // right to left: the next dictée
		idle(300);
		assertEquals("La ville", text(R.id.page_subtitle));

		tap(main.findViewById(R.id.btn_back));
		assertEquals(R.drawable.picto_darkblue_check, checkIcon("La forêt en hiver"));
		// The second dictée was opened by the swipe but nothing was played there, so its row keeps
		// the transparent icon.
		assertEquals(R.drawable.transparent, checkIcon("Le marché du matin"));
		assertPlayersReleasedAndIdle(4); // two per dictée page
	}

	@Test
	public void seekBarConversionsAtTheEndsAndWithZeroLength() {
		// The percentage is position over length: 1500 of 3000 gives 50. Positions past the end
		// clamp to 100, and a zero length gives 0.
		assertEquals(0, SoundsUtils.getProgressPercentage(0, 3000));
		assertEquals(50, SoundsUtils.getProgressPercentage(1500, 3000));
		assertEquals(100, SoundsUtils.getProgressPercentage(3000, 3000));
		assertEquals(100, SoundsUtils.getProgressPercentage(3500, 3000));
		assertEquals(0, SoundsUtils.getProgressPercentage(1500, 0));
		// The inverse maps 100 to the full 3000 ms. Values above 100 clamp to the length,
		// negatives give 0, and a zero length gives 0.
		assertEquals(0, SoundsUtils.progressToTimer(0, 3000));
		assertEquals(3000, SoundsUtils.progressToTimer(100, 3000));
		assertEquals(3000, SoundsUtils.progressToTimer(120, 3000));
		assertEquals(0, SoundsUtils.progressToTimer(-5, 3000));
		assertEquals(0, SoundsUtils.progressToTimer(50, 0));
	}

	@Test
	public void aContentIsRecordedOnce() {
		DataMethods data = DataMethods.getInstance(RuntimeEnvironment.getApplication());
		ContentProgress sound = new ContentProgress();
		sound.setDate(new Date());
		sound.setImcdocId("fra_son_a");
		sound.setContentId("1");
		sound.setContentType("sound");
		sound.setSubjectId("fra");
		assertTrue(data.addContentProgress(sound));
		// Adding the same content again returns false, and the id is listed only once.
		assertFalse(data.addContentProgress(sound));
		assertEquals(Arrays.asList("fra_son_a"), data.getListenedSoundsImcdocIds("fra"));
	}

	/** Left pages release their players and stop updating their bars. */
	private void assertPlayersReleasedAndIdle(int count) {
		assertEquals(count, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
		idle(200);
		// After 200 ms of idling, the next queued task is either absent (time 0) or more than 100
		// ms away, so no bar refresh is still scheduled.
		long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
		assertTrue(next == 0 || next > SystemClock.uptimeMillis() + 100); // no bar update every 100 ms
	}

	private void openFrench() throws Exception {
		main = new AppDriver().start();
		screen = main.getWindow().getDecorView();
		tapText(screen, "Français");
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String progressOf(String content) {
		// The label's parent is the row that also holds the progress label.
		View row = (View) viewWithText(screen, content).getParent();
		return ((TextView) row.findViewById(R.id.subject_item_progress_label)).getText().toString();
	}

	private int checkIcon(String title) {
		// The search stays inside the centre layout, so it finds the content list and not some
		// other ListView on screen.
		View list = AppDriver.firstOfType(main.findViewById(R.id.centerInnerLayout_id), ListView.class);
		View row = (View) viewWithText(list, title).getParent();
		// The resource id the drawable was created from, so it can be compared with R.drawable
		// constants.
		return shadowOf(((ImageView) row.findViewById(R.id.imctree_item_check_icon)).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now and y is fixed at 10; only x and the action vary
		// between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}
}
