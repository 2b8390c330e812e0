/*
 * Builds a tree section header, using the imctree_test_section layout for test rows and
 * imctree_section otherwise. The layout choice, the health colour, hiding the chrono icon and the
 * subject colour are all applied only when a new view is inflated. A recycled view keeps the setup
 * of the row that created it; only the title and the height are rebound on every call.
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

public class ImctreeSectionRow implements Row {

	private final LayoutInflater inflater;
	private final ImctreeSection section;
	private final Context context;
	private final boolean withTime;
	private final boolean isHealth;
	private final boolean isTest;
	private Subject subject;

	public ImctreeSectionRow(LayoutInflater inflater, Context context, ImctreeSection section, boolean withTime, boolean isHealth,
			boolean isTest, Subject subject) {
		this.inflater = inflater;
		this.section = section;
		this.context = context;
		this.withTime = withTime;
		this.isHealth = isHealth;
		this.isTest = isTest;
		this.subject = subject;
	}

	@Override
	public View getView(View convertView, int position) {

		View view = convertView;
		ImctreeSectionHolder holder;
		ViewGroup viewGroup;

		if (convertView == null) {

			if (!isTest) {
				viewGroup = (ViewGroup) inflater.inflate(R.layout.imctree_section, null);
			} else {
				viewGroup = (ViewGroup) inflater.inflate(R.layout.imctree_test_section, null);
			}

			holder = new ImctreeSectionHolder();

			// Only health rows store the header layout in the holder; otherwise getLayout stays
			// null.
			if (isHealth) {
				LinearLayout headerHealth = (LinearLayout) viewGroup.findViewById(R.id.section_header);
				if (headerHealth != null) {
					headerHealth.setBackgroundResource(R.color.colorCOACH2);
				}
				holder.setLayout(headerHealth);
			}

			// Hides the chrono icon container when durations are not shown; if the container is
			// missing from the layout, this step is skipped.
			if (!withTime) {
				LinearLayout body = (LinearLayout) viewGroup.findViewById(R.id.section_header_chrono_icon_container);
				if (body != null) {
					body.setVisibility(View.GONE);
				}
			}

			// Looked up again for every row; when both apply, the subject colour set here
			// overrides the health colour set above.
			LinearLayout header = (LinearLayout) viewGroup.findViewById(R.id.section_header);
			if (header != null) {

				Integer resourceId = null;

				if (subject != null) {
					resourceId = subject.getColorResource(2);
				}

				if (resourceId != null) {
					header.setBackgroundResource(resourceId);
				}
			}

			holder.setTxtTitle((TextView) viewGroup.findViewById(R.id.section_header_text));

			viewGroup.setTag(holder);
			view = viewGroup;

		} else {
			holder = (ImctreeSectionHolder) convertView.getTag();
		}

		// The title is rebound on every call because a recycled header may have belonged to
		// another section.
		holder.getTxtTitle().setText(section.getTitle());

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Constants.pxToDp(Constants.TREE_SECTION_HEIGHT, context));
		view.setLayoutParams(params);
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
