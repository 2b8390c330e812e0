/*
 * Plays the audio items of a subject: it builds a header from the subject, flattens the PList
 * sections into one list, and plays a tapped item from the asset file "sounds/<id>.m4a". One
 * MediaPlayer is created with the view, reused for every sound and released in onDestroyView. A
 * player panel, hidden at first, holds play/pause, stop and a seek bar that a Handler-posted
 * runnable refreshes. When a sound ends, a progress record is stored through DataMethods, and
 * AllProgress and TrophiesDialogs are updated.
 */
package com.selderex.mobibrevet.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.ExpandCollapseAnimation;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.adapter.ImctreeAdapter;
import com.selderex.mobibrevet.data.ContentProgress;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.TextAwesome;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SoundsFragment extends Fragment implements CustomFragmentInterface, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

	private RelativeLayout audioplayerView;
	private ListView sectionView;

	private ImctreeAdapter adapter;

	private Button settingsButton;
	/**
	 * Both buttons belong to the hosting activity's layout rather than this page, and onResume
	 * sets which of them is shown.
	 */
	private Button backButton;

	private ImageButton playerPlayPauseBtn;
	private ImageButton playerStopBtn;
	private TextView soundTitleView;
	private TextView soundDurationView;
	private SeekBar playerBar;

	/**
	 * A single player serves every sound; playSound resets it before loading a new source.
	 */
	private MediaPlayer player;

	private String subjectId;
	private String suffixe;
	private int contentIdx;
	
	/**
	 * Id of the sound most recently tapped, so onCompletion records the right item.
	 */
	private String imcdocId;

	/**
	 * The runnable is posted to the thread that created the fragment, which lets it update the
	 * seek bar directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Once scheduled, this reposts itself every 100 ms, until the page's views are destroyed, and
	 * writes the position as a percentage.
	 * The bar's max is set to 100 in playSound to match, so 30000 of 120000 ms shows as 25.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			long totalDuration = player.getDuration();
			long currentDuration = player.getCurrentPosition();

			int progress = SoundsUtils.getProgressPercentage(currentDuration, totalDuration);

			playerBar.setProgress(progress);

			mHandler.postDelayed(this, 100);
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		//  INIT
    	
		final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		//  recuperation des parametres
		
		Bundle args = getArguments();
		// The fragment must be created with an arguments bundle; if getArguments() returns null,
		// this line throws.
		subjectId = args.getString("subjectId");
		contentIdx = args.getInt("contentIdx");
		suffixe = args.getString("suffixe");
		
		Log.d("IMCTREE :: SOUNDS", "subjectId="+subjectId+" :: contentIdx="+contentIdx+" :: suffixe="+suffixe);

		//  data PList
		
		PListTools tools = PListTools.getInstance(getActivity());

		//  subject
    	Subject subject = Utils.getSubject(subjectId, getActivity());

		// 1) header
    	LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
    	pageHeader.setVisibility(View.VISIBLE);
    	
		// With no subject, the header stays visible but has no title, colour or icons.
		if (subject != null) {

			//  1.1) titre

			TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
			pageTitle.setText(subject.getTitle());

			pageTitle.setVisibility(View.VISIBLE);

			//  couleur background

			Integer subjectColor1Resource = subject.getColorResource(1);
			
			if (subjectColor1Resource != null) {

				pageHeader.setBackgroundResource(subjectColor1Resource);
			}
			
			//  icon

			TextAwesome pageTitleIcon = (TextAwesome) view.findViewById(R.id.page_title_icon);
			pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
			
			pageTitleIcon.setVisibility(View.VISIBLE);
			
			//  icon2

			TextAwesome pageTitleIcon2 = (TextAwesome) view.findViewById(R.id.page_title_icon2);
			pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
			
			// The second icon gets the same glyph but is INVISIBLE, so it takes up space without
			// being drawn.
			pageTitleIcon2.setVisibility(View.INVISIBLE);
		}
		
		String subTitle = tools.getImctreeTitle(subjectId, suffixe);

		if (subTitle != null) {

			TextView pageSubTitle = (TextView) view.findViewById(R.id.page_subtitle);
			pageSubTitle.setText(subTitle);

			pageSubTitle.setVisibility(View.VISIBLE);
		}

		List<ImctreeSection> sections = tools.getImctreeSounds(subjectId, suffixe);
		

		List<ImctreeRow> allRows = new ArrayList<ImctreeRow>();

		// Each section is added followed by its own rows, so headers and items share one position
		// space. For example, section A with rows a1 and a2 and section B with b1 give A, a1, a2,
		// B, b1.
		for (ImctreeSection s : sections) {

			allRows.add(s);
			allRows.addAll(s.getRows());
		}

		audioplayerView = (RelativeLayout) inflater.inflate(R.layout.audioplayer, container, false);
		audioplayerView.setVisibility(View.GONE);
		
		// The panel is added before the list, so inside the vertical page it sits above the
		// sounds.
		view.addView(audioplayerView);

		playerPlayPauseBtn = (ImageButton) audioplayerView.findViewById(R.id.audioplayer_btn_playpause);
		playerStopBtn = (ImageButton) audioplayerView.findViewById(R.id.audioplayer_btn_stop);
		soundTitleView = (TextView) audioplayerView.findViewById(R.id.soundTitle);
		soundDurationView = (TextView) audioplayerView.findViewById(R.id.soundDuration);
		playerBar = (SeekBar) audioplayerView.findViewById(R.id.audioplayer_seekbar);

		player = new MediaPlayer();

		playerBar.setOnSeekBarChangeListener(this); // Important
		player.setOnCompletionListener(this);

		// Toggles on the player's current state and switches the icon to show the action that is
		// now available.
		playerPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                if (player.isPlaying()) {

					if (player != null) {

						player.pause();

						playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play_black);

					}

				} else {

					// Resume song

					if (player != null) {

						player.start();

						playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_pause_black);

					}
				}

            }
		});

		playerStopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){

				if (player.isPlaying()) {

					// Pause is used instead of stop so the player stays prepared; after stop(),
					// seekTo and start would first need a new prepare.
					player.pause();
				}

				player.seekTo(0);

				playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play_black);
			}
		});

		sectionView = new ListView(getActivity());

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sectionView.setLayoutParams(params);

		DataMethods dataMethods = DataMethods.getInstance(getActivity());

		// Ids of sounds already listened to in this subject, handed to the adapter together with
		// the rows.
		List<String> viewedImcdocIds = dataMethods.getListenedSoundsImcdocIds(subjectId);

		adapter = new ImctreeAdapter(getActivity(),
				                     inflater,
				                     allRows,
				                     viewedImcdocIds,
				                     subjectId,
				                     true,
				                     false, 
				                     true,
				                     false,
				                     subject);

		sectionView.setAdapter(adapter);
		sectionView.setDivider(null);
		sectionView.setSelector(R.drawable.transparent);
		sectionView.setPadding(Constants.pxToDp(Constants.AUDIO_TREE_PADDING_LEFT, view.getContext()), Constants.pxToDp(Constants.AUDIO_TREE_PADDING_TOP, view.getContext()), Constants.pxToDp(Constants.AUDIO_TREE_PADDING_RIGHT, view.getContext()), Constants.pxToDp(Constants.AUDIO_TREE_PADDING_BOTTOM, view.getContext()));

		sectionView.setCacheColorHint(Color.TRANSPARENT);
		sectionView.requestFocus(0);
		sectionView.setDrawSelectorOnTop(false);
	
		sectionView.setScrollingCacheEnabled(false);

		view.addView(sectionView);

		sectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// We don't want the first row, which is the Header
				if (position > 0) {

					ImctreeRow rowClicked = (ImctreeRow) sectionView.getItemAtPosition(position);

					// Only item rows start playback; section rows are ignored.
					if (rowClicked != null && rowClicked.isItem()) {
						
						adapter.setIsPlaying(true);
						
						// The playing row is tracked by list position, and the list is redrawn
						// before playback begins.
						adapter.setPlayingRow(position);
						adapter.notifyDataSetChanged();

						// The panel is only expanded while it is GONE; later taps reuse the panel
						// that is already shown.
						if (audioplayerView.getVisibility()==View.GONE) {

							ExpandCollapseAnimation anim = new ExpandCollapseAnimation(audioplayerView, 330, false);
							audioplayerView.startAnimation(anim);

						}

						ImctreeItem itemClicked = (ImctreeItem) rowClicked;

						// Stored before playSound so that onCompletion credits this sound.
						imcdocId = itemClicked.getImcdocId();

						playSound(itemClicked.getImcdocId(), itemClicked.getTitle(), itemClicked.getFormattedDuration());
					}
				}
			}
		});

        return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);

		// The activity's sliding menu is closed whenever this page comes back to the front.
		if (bottomBarLayout.isOpened()) {

			bottomBarLayout.animateClose();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

		// Pausing only while the screen is on means playback carries on when the screen is turned
		// off, and stops when the user leaves the page.
		if (powerManager.isScreenOn()) {

			if (player.isPlaying()) {

				if (player != null) {

					playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play_black);
					player.pause();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The bar updates stop and the player is released with the page's views.
		mHandler.removeCallbacks(mUpdateTimeTask);
		// Callbacks are removed before release so that a pending tick never queries a released
		// player.
		player.release();
	}

	@Override
	public void onBackPressed() throws InterruptedException {

		// Playback is stopped before the main fragment replaces this page.
		if (player.isPlaying()) {
			if (player != null) {
				player.stop();
			}
		}

		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// Update the button state - no longer playing
		playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play_black);

		// Rewinds the finished sound so the next play starts from the beginning and the bar's next
		// tick shows 0.
		player.seekTo(0);

		DataMethods dataMethods = DataMethods.getInstance(getActivity());

		ContentProgress contentProgress = new ContentProgress();
		contentProgress.setDate(new Date());
		contentProgress.setImcdocId(imcdocId);
		// The content id and type are fixed values for every sound record; only the imcdocId, date
		// and subject change.
		contentProgress.setContentId("1");
		contentProgress.setContentType("sound");
		contentProgress.setSubjectId(subjectId);

		// The subject's progress for contentIdx is only increased by 1 when addContentProgress
		// returns true.
		boolean isNew = dataMethods.addContentProgress(contentProgress);
		
		if (isNew) {

			AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), subjectId, contentIdx, 1);

		}
		
		adapter.setIsPlaying(false);

		adapter.notifyDataSetChanged();
		
		// Uses an exact match, so the trophy dialog is offered when the viewed count for this
		// content equals 5, not above it.
		if (AllProgress.getInstance().getNbViewedForContent(getActivity().getApplicationContext(), contentIdx) == 5) {
			
			TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY14_ID);
			
		}

		// Subject-level trophies are checked after every completed sound, whether or not the
		// record was new.
		TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), subjectId);
	}

	public void playSound(String soundId, String soundTitle, String soundDuration) {

		try {
			// reset returns the player to idle, which is needed before a new setDataSource call,
			// even when a sound is still playing.
			player.reset();

			String fileName = "sounds/" + soundId + ".m4a";

			// openFd only works on assets stored uncompressed in the package.
			AssetFileDescriptor descriptor = getActivity().getAssets().openFd(fileName);
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			// The descriptor can be closed once setDataSource has returned, because the player no
			// longer needs it.
			descriptor.close();

			// prepare runs synchronously on the calling thread before start.
			player.prepare();
			player.start();
			
			soundTitleView.setText(soundTitle);
			soundDurationView.setText("("+soundDuration+")");
			
			// Changing Button Image to pause image

			playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_pause_black);

			// set Progress bar values

			playerBar.setProgress(0);
			// A maximum of 100 matches the percentage written by mUpdateTimeTask.
			playerBar.setMax(100);

			// Starts the 100 ms ticking that keeps the bar in step with playback.
			updateProgressBar();

		} catch (IllegalArgumentException e) {
			// Failures are only logged: the title, icon and bar stay unchanged, while the row mark
			// set by the click remains.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update timer on seekbar
	 * */
	private void updateProgressBar() {

		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		// Ticks are paused while the thumb is being dragged, so the runnable does not move it back
		// under the user's finger.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress handler
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		mHandler.removeCallbacks(mUpdateTimeTask);
		
		int totalDuration = player.getDuration();
		// The bar's 0–100 value is turned back into a position within the track's total duration,
		// which seekTo takes in milliseconds.
		int currentPosition = SoundsUtils.progressToTimer(seekBar.getProgress(), totalDuration);

		// forward or backward to certain seconds

		player.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}

}
