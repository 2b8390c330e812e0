/*
 * Builds a lexicon section header from the lexicon_section layout, with an ImctreeSectionHolder
 * cached as the view tag. Each call sets the header background according to whether this is the
 * first section, then sets the title and a fixed section height. It may then lay a subject colour
 * over the whole row view.
 */
package com.selderex.mobibrevet.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;

public class ImctreeLexiconSectionRow implements Row {

	private final LayoutInflater inflater;
	private final ImctreeSection section;
	private final Context context;
	/**
	 * Chooses bkgrd_boxheader for the first section and bkgrd_box_row for every other section.
	 */
	private boolean isFirstSection;
	private Subject subject;

	public ImctreeLexiconSectionRow(LayoutInflater inflater, Context context, ImctreeSection section, boolean isFirstSection,
			Subject subject) {
		this.inflater = inflater;
		this.section = section;
		this.context = context;
		this.isFirstSection = isFirstSection;
		this.subject = subject;
	}

	@Override
	public View getView(View convertView, int position) {

		View view = convertView;
		ImctreeSectionHolder holder;
		ViewGroup viewGroup;

		if (convertView == null) {
			// Inflated without a parent; the height comes from the parameters set below.
			viewGroup = (ViewGroup) inflater.inflate(R.layout.lexicon_section, null);

			holder = new ImctreeSectionHolder();

			holder.setLayout((LinearLayout) viewGroup.findViewById(R.id.section_header));
			holder.setTxtTitle((TextView) viewGroup.findViewById(R.id.section_header_text));

			viewGroup.setTag(holder);
			view = viewGroup;

		} else {
			holder = (ImctreeSectionHolder) convertView.getTag();
		}

		if (isFirstSection) {
			holder.getLayout().setBackgroundResource(R.drawable.bkgrd_boxheader);
		} else {
			holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_row);
		}

		holder.getTxtTitle().setText(section.getTitle());

		// Section headers are taller than item rows: TREE_SECTION_HEIGHT against TREE_ROW_HEIGHT.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Constants.pxToDp(Constants.TREE_SECTION_HEIGHT, context));

		view.setLayoutParams(params);

		// When present, the subject colour goes on the root view, not on the header layout. With
		// no subject or a null resource, the root background is left as it was.
		Integer resourceId = null;

		if (subject != null) {
			resourceId = subject.getColorResource(2);
		}

		if (resourceId != null) {
			view.setBackgroundResource(resourceId);
		}

		return view;
	}

	@Override
	public int getViewType() {
		return ImctreeRowType.SECTION_ROW.ordinal();
	}

	@Override
	public ImctreeRow getImctreeRow() {
		return section;
	}

}
