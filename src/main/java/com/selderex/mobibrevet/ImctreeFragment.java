/*
 * Shows one subject's tree page: a header, then a scrolling list built from plist content in which
 * each section is followed by its own rows. onCreateView reads every setting from the fragment
 * arguments, styles the header and builds the list and its adapter. Tapping an item row opens the
 * document fragment, passing on those same arguments. onResume and onPause switch the activity's
 * top-bar buttons and, in health mode, set and clear the session's current view id. Back returns
 * to the main fragment.
 */
package com.selderex.mobibrevet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibrevet.adapter.ImctreeAdapter;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.helper.SessionSave;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.TextAwesome;

import java.util.ArrayList;
import java.util.List;

public class ImctreeFragment extends Fragment implements
		CustomFragmentInterface {

	private ListView sectionView;
	private boolean isHealth;

	private String subjectDb;
	private Button settingsButton;
	private Button backButton;

	private String subjectId;
	private String suffixe;
	private int contentIdx;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// These buttons belong to the activity's top bar, not to this inflated view, so they are
		// fetched here for onResume to toggle later.
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.page_main, container, false);

		// Arguments are assumed present. contentIdx is only stored so the click handler can pass
		// it on.
		Bundle args = getArguments();
		subjectId = args.getString("subjectId");
		this.contentIdx = args.getInt("contentIdx");
		this.suffixe = args.getString("suffixe");
		this.isHealth = args.getBoolean("isHealth");
		this.subjectDb = args.getString("subjectDb");

		PListTools plistTools = PListTools.getInstance(this.getActivity());
		// The subject may be null. The non-health header then keeps its default title, background
		// and hidden icons.
		Subject subject = Utils.getSubject(subjectId, this.getActivity());

		LinearLayout pageHeader = (LinearLayout) view
				.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);
		TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
		pageTitle.setVisibility(View.VISIBLE);

		// Health mode uses a fixed header colour, puts the tree title in the main title and shows
		// no icon or subtitle.
		if (isHealth) {
			pageHeader.setBackgroundResource(R.color.colorCOACH1);
			pageTitle.setText(plistTools.getImctreeTitle(subjectId, this.suffixe));
			((LinearLayout.LayoutParams) pageTitle.getLayoutParams())
					.setMargins(0, 0, 0, 10);
		} else {
			if (subject != null) {
				pageTitle.setText(subject.getTitle());

				// couleur de fond de l'entête
				Integer subjectColor1Resource = subject.getColorResource(1);
				if (subjectColor1Resource != null) {
					pageHeader.setBackgroundResource(subjectColor1Resource);
				}

				// 2 icones TextAwesome superposées (pour ombrage)
				TextAwesome pageTitleIcon = (TextAwesome) view
						.findViewById(R.id.page_title_icon);
				pageTitleIcon.setText(subject.getIconCode(),
						subject.getIconResourceIdentifier());
				pageTitleIcon.setVisibility(View.VISIBLE);
				TextAwesome pageTitleIcon2 = (TextAwesome) view
						.findViewById(R.id.page_title_icon2);
				pageTitleIcon2.setText(subject.getIconCode(),
						subject.getIconResourceIdentifier());
				pageTitleIcon2.setVisibility(View.INVISIBLE);

			}
			// The subtitle view stays hidden when the plist gives no title for this subject and
			// suffix.
			String subTitle = plistTools.getImctreeTitle(subjectId, this.suffixe);
			if (subTitle != null) {
				TextView pageSubTitle = (TextView) view
						.findViewById(R.id.page_subtitle);
				pageSubTitle.setText(subTitle);
				pageSubTitle.setVisibility(View.VISIBLE);
			}
		}

		// liste à plat : chaque section suivie de ses éléments
		List<ImctreeSection> sections = plistTools.getImctreeContent(
				this.subjectDb, subjectId, this.suffixe);
		// Sections and rows share one list, so adapter positions match list positions. For
		// example, section A with rows a1 and a2, then section B with b1, gives [A, a1, a2, B,
		// b1].
		List<ImctreeRow> allRows = new ArrayList<ImctreeRow>();
		for (ImctreeSection s : sections) {
			allRows.add(s);
			allRows.addAll(s.getRows());
		}

		DataMethods dataMethods = DataMethods.getInstance(this.getActivity());
		// The viewed document ids are handed to the adapter together with the rows.
		List<String> viewedImcdocIds = dataMethods
				.getViewedPageImcdocIds(subjectId);

		sectionView = new ListView(this.getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		sectionView.setLayoutParams(params);

		ImctreeAdapter adapter = new ImctreeAdapter(this.getActivity(),
				inflater, allRows, viewedImcdocIds, subjectId, true, isHealth,
				false, false, subject);
		sectionView.setAdapter(adapter);
		sectionView.setDivider(null);
		sectionView.setSelector(R.drawable.transparent);
		// The tree padding constants go through pxToDp against the page's context before being
		// applied.
		sectionView.setPadding(Constants.pxToDp(Constants.TREE_PADDING_LEFT, view.getContext()),
				Constants.pxToDp(Constants.TREE_PADDING_TOP, view.getContext()),
				Constants.pxToDp(Constants.TREE_PADDING_RIGHT, view.getContext()),
				Constants.pxToDp(Constants.TREE_PADDING_BOTTOM, view.getContext()));
		sectionView.setCacheColorHint(0);
		sectionView.requestFocus(0);
		sectionView.setDrawSelectorOnTop(false);
		sectionView.setScrollingCacheEnabled(false);

		view.addView(sectionView);

		sectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Section headers sit in the same list, so the isItem check makes tapping a header
				// do nothing. Only item rows carry a document id to open.
				ImctreeRow rowClicked = (ImctreeRow) sectionView
						.getItemAtPosition(position);
				if (rowClicked != null && rowClicked.isItem()) {
					ImctreeItem itemClicked = (ImctreeItem)rowClicked;
					String imcdocId = itemClicked.getImcdocId();

					// Every argument this fragment received is forwarded, so the document page
					// gets the same subject, database, suffix and content index.
					AndroidUtils.launchImcdocFragment(getActivity()
							.getSupportFragmentManager(), false, imcdocId,
							isHealth, false, subjectDb, subjectId, contentIdx,
							suffixe);

				}
			}

		});

		return view;
	}

	@Override
	// surcharge les 2 actions associées aux boutons Settings et back situé tout
	// en haut de la page principale
	public void onResume() {
		super.onResume();

		// This depends on the button fields set in onCreateView. It hides settings and shows back
		// while this page is current.
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		if (isHealth) {
			// This pairs with onPause, which resets the id to -1, so the health view id is set
			// only while this fragment is resumed.
			SessionSave.getInstance().setCurrentViewId(Constants.HEALTH_VIEW_ID);
		}

		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity()
				.findViewById(R.id.slidingMenuDrawer);
		// Opening this page closes the bottom sliding drawer if it is still open.
		if (bottomBarLayout.isOpened()) {
			bottomBarLayout.animateClose();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		if (isHealth)
			SessionSave.getInstance().setCurrentViewId(-1);
	}

	// surcharge l'action associée à la touche back
	@Override
	public void onBackPressed() throws InterruptedException {

		// Back always replaces this page with the main fragment.
		AndroidUtils.launchMainFragment(this.getActivity()
				.getSupportFragmentManager(), true, true, false);

	}

}
