/*
 * Shows each subject as a header row with its content rows beneath it. expandedStates holds one
 * open flag per position, seeded from the session's current subject. getView reads these flags to
 * set the header colour, the chevron and whether the contents are visible. The header click
 * listener flips the flag, collapses the subject opened before, saves the open position to the
 * session and animates the contents. Content rows are built when a header view is inflated; they
 * show progress, and a star rating for tests, and open a fragment chosen by content index when
 * tapped. setInflater must be called before the first getView, because the constructor leaves the
 * inflater unset.
 */
package com.selderex.mobibrevet.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.ExpandCollapseAnimation;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.helper.SessionSave;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.model.SubjectContent;
import com.selderex.mobibrevet.model.SubjectHolder;
import com.selderex.mobibrevet.view.TextAwesome;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter which generates the views of the rows displayed in the subject menu
 *
 */
public class SubjectsAdapter extends BaseAdapter {
	
	private FragmentActivity activity;
	private final Context context;
	private LayoutInflater inflater;
	private List<Subject> subjects;
	/**
	 * One open flag per subject position; getView and the click listeners read it and flip it.
	 */
	private ArrayList<Boolean> expandedStates;
	/**
	 * Header view and position of the subject last opened, or null and -1 when none is tracked; a
	 * click that opens another subject collapses this one.
	 */
	private View lastOpen = null;
	private int lastOpenPosition = -1;
	private int animationDuration = 330;

	public SubjectsAdapter(FragmentActivity activity, Context context,
                           List<Subject> objects) {
		this.activity = activity;
		this.context = context;
		this.subjects = objects;
		initExpandedStates();
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * A row starts open when it is the only subject or matches the session's current subject; for
	 * 3 subjects with current subject 1 this gives [false, true, false].
	 */
	private void initExpandedStates() {
		expandedStates = new ArrayList<Boolean>();
		for (int i = 0; i < subjects.size(); i++) {
			boolean isOpen = subjects.size() == 1
					|| SessionSave.getInstance().getCurrentSubject() == i;
			expandedStates.add(isOpen);
		}
	}

	public Boolean isExpandedForIndex(int index) {
		return expandedStates.size() >= index ? expandedStates.get(index)
				: false;
	}

	/**
	 * Flips the stored flag; callers then read the new value through isExpandedForIndex.
	 */
	public void changeExpandedStatesForIndex(int i) {
		if (expandedStates.size() >= i) {
			Boolean state = expandedStates.get(i);
			expandedStates.set(i, !state);
		}
	}

	public int getCount() {
		return (subjects != null ? subjects.size() : 0);
	}

	public Object getItem(int position) {
		return (subjects != null ? subjects.get(position) : null);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		Subject subject = subjects.get(position);
		
		PListTools pTools = PListTools.getInstance(context);
		// Master list of contents; each subject names positions in it through getSubCategories,
		// and these are copied into contents in that order.
		List<SubjectContent> allContents = pTools.getSubjectContents();
		
		RelativeLayout myView;
		List<SubjectContent> contents = new ArrayList<SubjectContent>();
		for (Integer idx : subject.getSubCategories())
			contents.add(allContents.get(idx));

		SubjectHolder holder = null;
		// Colour 1 is used for a collapsed header and colour 2 for an expanded one, here and in
		// animateView; the drawables are used only when the colour is null.
		Integer subjectBkgroundResourceIdentifierOdd = subject == null ? null
				: subject.getColorResource(1);
		Integer subjectBkgroundResourceIdentifierEven = subject == null ? null
				: subject.getColorResource(2);
		// Content rows alternate between these two colours by their position under the header.
		Integer contentBkgroundResourceIdentifierOdd = R.color.colorOdd2;
		Integer contentBkgroundResourceIdentifierEven = R.color.colorEven;

		// Content rows are built only when a view is inflated. A reused view keeps the children it
		// was built with, so only a view built for this same subject is reused.
		if (convertView == null || convertView.getTag() == null
				|| ((SubjectHolder) convertView.getTag()).getSubject() != subject) {

			// The view is inflated with the parent's layout params but not attached; the list adds
			// it.
			convertView = inflater.inflate(R.layout.subjects_header, parent,
					false);

			holder = new SubjectHolder();

			holder.setSubjectView((RelativeLayout) convertView
					.findViewById(R.id.row_subject));
			holder.setContentsView((LinearLayout) convertView
					.findViewById(R.id.row_contents));
			holder.setProgressBar((ProgressBar) convertView
					.findViewById(R.id.subject_header_progress));
			holder.setIcon((TextView) convertView
					.findViewById(R.id.subject_header_icon));
			holder.setTxtTitle((TextView) convertView
					.findViewById(R.id.subject_header_text));
			holder.setImgState((ImageView) convertView
					.findViewById(R.id.subject_state_icon));

			// Stored so that a later bind can tell whether this view was built for the same
			// subject.
			holder.setSubject(subject);

			LayoutInflater layoutinflater = LayoutInflater.from(context);

			myView = null;
			int pos = 0;
            AllProgress allProgress = AllProgress.getInstance();
			// One child row per content, added to the contents layout in order; pos counts them
			// for the colour pattern and the last-row check.
			for (SubjectContent subjectContent : contents) {

				myView = (RelativeLayout) layoutinflater.inflate(R.layout.subjects_item,
						holder.getContentsView(), false);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, Constants.pxToDp(Constants.WEL_CONT_CELL_HEIGHT, context));
				myView.setLayoutParams(layoutParams);
				
                // The icon string is looked up by name, "icon" plus the content suffix;
                // getIdentifier yields 0 when no such string exists.
                Integer resId = context.getResources().getIdentifier("icon" + subjectContent.getSuffixe(), "string", context.getPackageName());
                TextAwesome icon = (TextAwesome) myView.findViewById(R.id.subject_item_icon);
                icon.setText("icon" + subjectContent.getSuffixe(), resId);
                TextView titre = (TextView) myView.findViewById(R.id.subject_item_text);
                titre.setText(subjectContent.getTitle());
				
				ProgressBar progress = (ProgressBar) myView.findViewById(R.id.subject_item_progress);
				TextView txtProgress = (TextView) myView.findViewById(R.id.subject_item_progress_label);
                // Percentage for this subject and content, shown both as the bar value and as a
                // text label.
                int subjectProgress = allProgress.getProgressForSubjectContent(activity.getApplicationContext(), subject.getId(), subjectContent.getIndex());
                progress.setProgress(subjectProgress);
				txtProgress.setText(subjectProgress + "%");	
				
				RatingBar stars = (RatingBar) myView.findViewById(R.id.subject_item_stars);
				
				// Only the test content shows stars, from the subject's average score converted by
				// retrieveStarForScore; every other content hides the rating bar.
				if(subjectContent.getIndex() == Constants.TEST_CONTENT_INDEX){

					DataMethods dataMethods = DataMethods.getInstance(context);
					int averageScore = dataMethods.getSubjectAverageOnMaxScore(subject.getId());
					float numberOfStars = AndroidUtils.retrieveStarForScore(averageScore);
					stars.setRating(numberOfStars);
				} else {
					stars.setVisibility(View.GONE);
				}
				
				boolean isLastChild = pos == contents.size() - 1;

				// Even positions use colorOdd2 and odd ones colorEven, so 3 contents run
				// colorOdd2, colorEven, colorOdd2.
				if (pos % 2 == 0) {
					if (isLastChild)
						myView.setBackgroundResource(contentBkgroundResourceIdentifierOdd == null ? R.drawable.bkgrd_box_selected_bottom_even
								: contentBkgroundResourceIdentifierOdd);
					else
						myView.setBackgroundResource(contentBkgroundResourceIdentifierOdd == null ? R.drawable.bkgrd_box_selected_tile2
								: contentBkgroundResourceIdentifierOdd);
				} else {
					if (isLastChild)
						myView.setBackgroundResource(contentBkgroundResourceIdentifierEven == null ? R.drawable.bkgrd_box_selected_bottom_odd
								: contentBkgroundResourceIdentifierEven);
					else
						myView.setBackgroundResource(contentBkgroundResourceIdentifierEven == null ? R.drawable.bkgrd_box_selected_tile1
								: contentBkgroundResourceIdentifierEven);
				}

				// Captures the content index, subject and suffix so the tap opens the matching
				// screen.
				myView.setOnClickListener(createSubjectContentOnClickListener(subjectContent.getIndex(), subject, subjectContent.getSuffixe()));

				holder.getContentsView().addView(myView);

				pos = pos + 1;
			}

			// The tag is set only after all children exist, so a later bind that finds a tag for
			// this subject reuses a complete view.
			convertView.setTag(holder);
		} else {
			holder = (SubjectHolder) convertView.getTag();
		}

		// INIT HEADER

		((TextAwesome) holder.getIcon()).setText(subject.getIconCode(),
				subject.getIconResourceIdentifier());
		holder.getIcon().setTextSize(30);
		// Header fields are set on every bind, for new and reused views alike, so the progress
		// shown stays current.
		holder.getTxtTitle().setText(subject.getTitle());

		AllProgress allProgress = AllProgress.getInstance();
		// Overall progress for the subject, separate from the per-content values in the child
		// rows.
		int subjectProgress = allProgress.getProgressForSubject(
				activity.getApplicationContext(), subject.getId());
		holder.getProgressBar().setProgress(subjectProgress);
		// The label is looked up on the view at each bind, because the holder does not keep it.
		TextView txtProgress = (TextView) convertView
				.findViewById(R.id.subject_header_progress_label);
		txtProgress.setText(subjectProgress + "%");

		// INIT CONTENT

		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, Constants.pxToDp(Constants.WEL_SUBJ_CELL_HEIGHT, context));
		holder.getSubjectView().setLayoutParams(layoutParams);

		// The stored flag sets the resting look: expanded gives colour 2, an up chevron and
		// visible contents; collapsed gives colour 1, a down chevron and hidden contents.
		if (isExpandedForIndex(position)) {
			holder.getSubjectView()
					.setBackgroundResource(
							subjectBkgroundResourceIdentifierEven == null ? R.drawable.bkgrd_box_selected_top
									: subjectBkgroundResourceIdentifierEven);
			holder.getImgState().setImageResource(
					R.drawable.picto_chevron_up_white);
			holder.getContentsView().setVisibility(View.VISIBLE);
		} else {
			holder.getSubjectView()
					.setBackgroundResource(
							subjectBkgroundResourceIdentifierOdd == null ? R.drawable.bkgrd_box_not_selected
									: subjectBkgroundResourceIdentifierOdd);
			holder.getImgState().setImageResource(
					R.drawable.picto_chevron_down_white);
			holder.getContentsView().setVisibility(View.GONE);
		}

		// Set on each bind so the listener carries the position this view shows now.
		convertView.setOnClickListener(createSubjectOnClickListener(position));

		// Seeds the open-subject tracking from the session on the first bind of that row, and keeps
		// it on the view that now shows that row, so a later click on another subject collapses it.
		if (SessionSave.getInstance().getCurrentSubject() == position){
            if( lastOpenPosition == -1 || lastOpen == null || lastOpenPosition == position){
    			lastOpenPosition = position;
    			lastOpen = convertView;
            }
		}

		return convertView;
	}

	/**
	 * Toggles the subject at position; the state change and the session update happen before the
	 * animation starts.
	 */
	private View.OnClickListener createSubjectOnClickListener(final int position) {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View clickedView = v;
				// Reads the holder from the clicked view's tag, so the listener only works on
				// views built by getView.
				final SubjectHolder holder = (SubjectHolder) v.getTag();
				View content = holder.getContentsView();
				boolean shouldExpand = false;

				// while the contents are still animating, replay the click
				// once the running animation has ended
				Animation contentAnim = content.getAnimation();
				// This replaces the listener set in animateView, which only acts on start and has
				// already run.
				if (contentAnim != null && contentAnim.hasStarted()
						&& !contentAnim.hasEnded()) {
					contentAnim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							clickedView.performClick();
						}
					});
					return;
				}

				// Drops the animation that has ended, so the next click does not see one still
				// attached.
				content.setAnimation(null);
				changeExpandedStatesForIndex(position);
				shouldExpand = isExpandedForIndex(position);

				// When opening, a different subject that is still expanded is collapsed and
				// flipped first. Example: subject 0 is open and the user clicks 2. State 2 becomes
				// open, subject 0's view animates shut, state 0 is flipped, then 2 is recorded as
				// last open and saved to the session.
				if (shouldExpand) {
					if (lastOpenPosition != -1 && lastOpenPosition != position
							&& isExpandedForIndex(lastOpenPosition)) {
						if (lastOpen != null) {
							animateView(lastOpen, false);
						}
						changeExpandedStatesForIndex(lastOpenPosition);
					}
					lastOpen = v;
					lastOpenPosition = position;
				} else if (lastOpenPosition == position) {
					// Closing the tracked subject clears the tracking, so the session then
					// receives -1.
					lastOpenPosition = -1;
					lastOpen = null;
				}
				// Saves the open position, or -1 when none is tracked.
				SessionSave.getInstance().setCurrentSubject(lastOpenPosition);
				animateView(v, shouldExpand);
			}
		};
		return clickListener;
	}

    /**
     * Runs an ExpandCollapseAnimation on the holder's contents; the header colour and chevron
     * switch when it starts, matching what getView shows for the new state.
     */
    private void animateView(View v, final boolean expand) {

        final SubjectHolder holder = (SubjectHolder) v.getTag();

        final View contents = holder.getContentsView();

        ExpandCollapseAnimation.setHeightForWrapContent(activity, contents);
        Animation anim = new ExpandCollapseAnimation(contents, animationDuration, true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View titlebar = holder.getSubjectView();
                Subject subject = holder.getSubject();
                // Same colour choice as getView: colour 2 when expanding, colour 1 when
                // collapsing.
                Integer subjectBkgroundResourceIdentifierOdd = subject == null ? null : subject.getColorResource(1);
                Integer subjectBkgroundResourceIdentifierEven = subject == null ? null : subject.getColorResource(2);

                if (expand) {
                    titlebar.setBackgroundResource(subjectBkgroundResourceIdentifierEven == null ? R.drawable.bkgrd_box_selected_top : subjectBkgroundResourceIdentifierEven);
                    holder.getImgState().setImageResource(R.drawable.picto_chevron_up_white);
                } else {
                    titlebar.setBackgroundResource(subjectBkgroundResourceIdentifierOdd == null ? R.drawable.bkgrd_box_not_selected : subjectBkgroundResourceIdentifierOdd);
                    holder.getImgState().setImageResource(R.drawable.picto_chevron_down_white);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        // The animation is attached to contents, which is where the header click listener looks
        // for one still running.
        contents.startAnimation(anim);
    }



	/**
	 * Subject id and database prefix are read when the listener is made, at bind time.
	 */
	private View.OnClickListener createSubjectContentOnClickListener(
			final int contentIdx, final Subject subject, final String suffixe) {
		final String subjectId = subject.getId();
		final String subjectDb = subject.getDbPrefix();

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				
				// Document and methodology contents share one fragment, the sound screen gets no
				// database prefix, and an index that matches no branch does nothing.
				if(contentIdx == Constants.IMCDOC_CONTENT_INDEX || contentIdx == Constants.METHODOLOGY_CONTENT_INDEX)
					AndroidUtils.launchImctreeFragmentTransaction(activity.getSupportFragmentManager(), false, subjectId, subjectDb, contentIdx, suffixe);
				else if(contentIdx == Constants.SOUND_CONTENT_INDEX)
					AndroidUtils.launchSoundsFragmentTransaction(activity.getSupportFragmentManager(), false, subjectId, contentIdx, suffixe);
				else if(contentIdx == Constants.TEST_CONTENT_INDEX)
					AndroidUtils.launchTestListFragmentTransaction(activity.getSupportFragmentManager(), false, subjectId, subjectDb, contentIdx, suffixe);
				else if(contentIdx == Constants.LEXICON_CONTENT_INDEX)
					AndroidUtils.launchLexiconFragment(activity.getSupportFragmentManager(), false, subjectId, subjectDb, contentIdx, suffixe);
				else if(contentIdx == 6)
					AndroidUtils.launchDicteeListFragmentTransaction(activity.getSupportFragmentManager(), false, subjectId, subjectDb, contentIdx, suffixe);

			}
		};
		return clickListener;
	}
}
