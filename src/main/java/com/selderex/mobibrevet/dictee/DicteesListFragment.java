/*
 * Builds the screen listing the dictations of one subject, grouped under section headings.
 * onCreateView reads the subject id, content index, suffix and database prefix from the fragment
 * arguments. It fills the header from the Subject and the subtitle and sections from PListTools,
 * then flattens sections and their items into one row list for ImctreeAdapter. Tapping an item row
 * opens the dictation with the same arguments plus the item's imcdoc id. onResume needs
 * onCreateView to have run first, because it uses the activity buttons looked up there.
 */
package com.selderex.mobibrevet.dictee;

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

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.adapter.ImctreeAdapter;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.TextAwesome;

import java.util.ArrayList;
import java.util.List;

public class DicteesListFragment extends Fragment implements CustomFragmentInterface {
    /**
     * Subject key used for the header, the plist lookups and the viewed-page query, and forwarded
     * to the dictation screen.
     */
    private String subjectId;
    /**
     * Not used on this screen itself; only forwarded when a dictation is opened.
     */
    private int contentIdx;
    private ListView sectionView;
    private String suffixe;
    private String subjectDb;

    /**
     * These buttons belong to the hosting activity's layout, not to this fragment's view, so every
     * fragment that shows them can change their visibility.
     */
    private Button settingsButton;
    private Button backButton;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Looked up on the activity rather than on the inflated view, so they must exist in the
        // activity layout when this runs.
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

        /* get data from the fragment arguments */
        Bundle args = getArguments();
        // The arguments bundle must be set before the fragment is shown, since it is read here
        // without a null check.
        subjectId = args.getString("subjectId");
        contentIdx = args.getInt("contentIdx");
        suffixe = args.getString("suffixe");
        subjectDb = args.getString("subjectDb");

        PListTools tools = PListTools.getInstance(getActivity());
        final Subject subject = Utils.getSubject(subjectId, getActivity());

        /************** Header ****************/
        LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
        pageHeader.setVisibility(View.VISIBLE);

        // With no matching subject the header is still made visible, but it gets no title, colour
        // or icon.
        if (subject != null) {
            /* Title */
            TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
            pageTitle.setText(subject.getTitle());
            pageTitle.setVisibility(View.VISIBLE);

            /* Color on header */
            Integer subjectColor1Resource = subject.getColorResource(1);
            // A subject may have no first colour; the layout's default header background is then
            // kept.
            if (subjectColor1Resource != null) {
                pageHeader.setBackgroundResource(subjectColor1Resource);
            }

            /* Icon */
            TextAwesome pageTitleIcon = (TextAwesome) view.findViewById(R.id.page_title_icon);
            pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            pageTitleIcon.setVisibility(View.VISIBLE);

            /* Icon Background */
            TextAwesome pageTitleIcon2 = (TextAwesome) view.findViewById(R.id.page_title_icon2);
            pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            // The second icon gets the same glyph but stays INVISIBLE, so it keeps its layout
            // space without being drawn.
            pageTitleIcon2.setVisibility(View.INVISIBLE);
        }

        /****************** Subtitle ****************/
        String subTitle = tools.getImctreeTitle(subjectId, suffixe);
        // The subtitle view keeps its layout visibility when no imctree title exists for this
        // subject and suffix.
        if (subTitle != null) {
            TextView pageSubTitle = (TextView) view.findViewById(R.id.page_subtitle);
            pageSubTitle.setText(subTitle);
            pageSubTitle.setVisibility(View.VISIBLE);
        }

        //GET SECTIONS
        List<ImctreeSection> sections = tools.getImctreeDictees(subjectId, suffixe);

        // Each section row is followed directly by its items, e.g. section A with a1, a2 and
        // section B with b1 gives [A, a1, a2, B, b1]; list positions follow this order.
        List<ImctreeRow> allRows = new ArrayList<ImctreeRow>();
        for (ImctreeSection s : sections) {
            allRows.add(s);
            List<ImctreeItem> rows = s.getRows();
            allRows.addAll(rows);
        }

        DataMethods dataMethods = DataMethods.getInstance(getActivity());
        // The ids of pages already viewed for this subject are handed to the adapter along with
        // the rows.
        List<String> viewedImcdocIds = dataMethods.getViewedPageImcdocIds(subjectId);

        //CREATE HEADER ROW & THE SECTION ROWS
        sectionView = new ListView(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        sectionView.setLayoutParams(params);
        ImctreeAdapter adapter = new ImctreeAdapter(getActivity(), inflater, allRows, viewedImcdocIds, subjectId, false, false, false, false, subject);
        sectionView.setAdapter(adapter);
        sectionView.setDivider(null);
        sectionView.setSelector(R.drawable.transparent);
        sectionView.setPadding(Constants.pxToDp(Constants.TREE_PADDING_LEFT, view.getContext()), Constants.pxToDp(Constants.TREE_PADDING_TOP, view.getContext()), Constants.pxToDp(Constants.TREE_PADDING_RIGHT, view.getContext()), Constants.pxToDp(Constants.TREE_PADDING_BOTTOM, view.getContext()));
        // A zero cache colour hint is transparent, so the list background shows through while
        // scrolling.
        sectionView.setCacheColorHint(0);
        sectionView.requestFocus(0);
        sectionView.setDrawSelectorOnTop(false);
        sectionView.setScrollingCacheEnabled(false);
        // The list is appended after the header inside the inflated LinearLayout.
        view.addView(sectionView);

        // ******************************** //
        //***** Define the listeners During create view ************ //
        sectionView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row comes from the adapter at the tapped position, so it can be a section
                // heading or an item.
                ImctreeRow rowClicked = (ImctreeRow) sectionView.getItemAtPosition(position);
                if (rowClicked != null) {
                    // Section headings do nothing when tapped; only item rows open a dictation.
                    if (rowClicked.isItem()) {
                        ImctreeItem itemClicked = (ImctreeItem) rowClicked;
                        String imcdocId = itemClicked.getImcdocId();
                        // Forwards the arguments this fragment received, together with the tapped
                        // item's imcdoc id.
                        AndroidUtils.launchDicteeFragment(getActivity().getSupportFragmentManager(), false, imcdocId, subjectDb, subjectId, contentIdx, suffixe);
                    }
                }
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Hide the settings button, show the back button
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // A drawer left open by an earlier screen is closed with an animation.
        if (bottomBarLayout.isOpened()) bottomBarLayout.animateClose();
    }

    /**
     * Called when going back from this list: returns to the main fragment.
     */
    @Override
    public void onBackPressed() throws InterruptedException {
        AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
    }
}
