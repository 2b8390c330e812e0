/*
 * Builds the lexicon page: a header styled from the subject, a filterable list of lexicon entries
 * grouped by letter, and a side column of letters that jumps the list. onCreateView reads the
 * arguments, loads the items and the letter map from the subject database, and precomputes the
 * list position of each section row. It then wires a LexiconAdapter, the filter field, item clicks
 * and the side index. Typing in the filter field refilters the adapter asynchronously and hides
 * the side index. Touches on the index and scroll gestures on the page map a vertical offset to a
 * letter and select that letter's section row.
 */
package com.selderex.mobibrevet.lexicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.ImcdocTools;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.TextAwesome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class LexiconFragment extends Fragment implements CustomFragmentInterface {
    private String subjectDb;
    private String subjectId;
    private int contentIdx;
    private String suffixe;
    private ListView lexiconView;
    private LexiconAdapter adapter;
    private List<String> viewedImcdocIds;
    private SortedMap<String, List<ImctreeItem>> lexiconMap;
    private List<ImctreeItem> lexiconItems;
    /**
     * Static touch coordinates shared by the side index touch listener, which sets them, and the
     * gesture listener, which moves them by scroll distances.
     */
    private static float sideIndexX, sideIndexY;
    private LinearLayout sideIndex;
    private int sideIndexHeight;
    /**
     * List position of each letter's section row in the unfiltered list, in map key order.
     */
    private ArrayList<Integer> sideIndexCounter;
    private GestureDetector mGestureDetector;
    private Button settingsButton;
    private Button backButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
        // initialize gesture detection
        mGestureDetector = new GestureDetector(getActivity(), new SideIndexGestureListener());

        // Get the arguments
        Bundle args = getArguments();
        // Extract subject db, subject id, content index and suffix from the arguments
        this.subjectDb = args.getString("subjectDb");
        this.subjectId = args.getString("subjectId");
        this.contentIdx = args.getInt("contentIdx");
        this.suffixe= args.getString("suffixe");

        PListTools tools = PListTools.getInstance(getActivity());

        // icon, title and colors
        Subject subject = Utils.getSubject(subjectId, getActivity());
        LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
        pageHeader.setVisibility(View.VISIBLE);
        // With no subject found, the header stays visible but its title and icons are not set.
        if (subject != null) {
            TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
            pageTitle.setText(subject.getTitle());
            pageTitle.setVisibility(View.VISIBLE);
            Integer subjectColor1Resource = subject.getColorResource(1);
            if (subjectColor1Resource != null) {
                pageHeader.setBackgroundResource(subjectColor1Resource);
            }
            TextAwesome pageTitleIcon = (TextAwesome) view.findViewById(R.id.page_title_icon);
            pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            pageTitleIcon.setVisibility(View.VISIBLE);
            TextAwesome pageTitleIcon2 = (TextAwesome) view.findViewById(R.id.page_title_icon2);
            pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
            pageTitleIcon2.setVisibility(View.INVISIBLE);
        }

        // title
        String subTitle = tools.getImctreeTitle(subjectId, suffixe);
        // Falls back to the constant lexicon title when the tree has no title for this subject and
        // suffix.
        if (subTitle == null) {
            subTitle = Constants.LEXICON_TITLE;
        }
        if (subTitle != null) {
            TextView pageSubTitle = (TextView) view.findViewById(R.id.page_subtitle);
            pageSubTitle.setText(subTitle);
            pageSubTitle.setVisibility(View.VISIBLE);
        }

        View globalView = inflater.inflate(R.layout.lexicon_main, null);

        // get imcItemList
        ImcdocTools imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);
        lexiconItems = imcdocTools.loadLexiconItems();
        lexiconMap = imcdocTools.loadLexiconMap(lexiconItems);
        imcdocTools.closeDatabase();

        // Fill index
        sideIndexCounter = new ArrayList<Integer>();
        // Each letter takes one section row plus one row per item, matching
        // LexiconAdapter.buildRows; with A (2 items) and B (3 items) the counters are [0, 3].
        int accum = 0;
        for (Map.Entry<String, List<ImctreeItem>> entry : lexiconMap.entrySet()) {
            sideIndexCounter.add(accum);
            accum += entry.getValue().size()+1;
        }

        // filter live
        final EditText filterText = (EditText) globalView.findViewById(R.id.filterText);
        filterText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Each keystroke reaches filterTextWatcher, which drives the adapter filter.
        filterText.addTextChangedListener(filterTextWatcher);

        lexiconView = (ListView) globalView.findViewById(R.id.lexiconList);
        sideIndex = (LinearLayout) globalView.findViewById(R.id.sideIndex);

        // get viewed pages ids
        DataMethods dataMethods = DataMethods.getInstance(getActivity());
        // Viewed ids are read once here; the adapter marks items against this list.
        this.viewedImcdocIds = dataMethods.getViewedPageImcdocIds(this.subjectId);

        adapter = new LexiconAdapter(getActivity(), inflater, lexiconMap, viewedImcdocIds, subject);
        lexiconView.setAdapter(adapter);
        lexiconView.setDivider(null);

        // content padding
        lexiconView.setSelector(R.drawable.transparent);
        lexiconView.setPadding(Constants.pxToDp(5, view.getContext()), Constants.pxToDp(0, view.getContext()),
                Constants.pxToDp(5, view.getContext()), Constants.pxToDp(0, view.getContext()));
        sideIndex.setPadding(0, Constants.pxToDp(5, view.getContext()), 0, Constants.pxToDp(0, view.getContext()));

        // cache color hint
        lexiconView.setCacheColorHint(Color.TRANSPARENT);
        // keyboard (hide if necessary)
        lexiconView.requestFocus(0);
        lexiconView.setDrawSelectorOnTop(false);
        // disable scrolling cache
        lexiconView.setScrollingCacheEnabled(false);

        // Item clicked action
        lexiconView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // getItemAtPosition returns the adapter's getItem value; section rows fail isItem
                // and do nothing when tapped.
                ImctreeRow rowClicked = (ImctreeRow) lexiconView.getItemAtPosition(position);
                if (rowClicked != null && rowClicked.isItem()) {
                    ImctreeItem itemClicked = (ImctreeItem) rowClicked;
                    String imcdocId = itemClicked.getImcdocId();
                    AndroidUtils.hideSoftKeyboard(getActivity()); // hide keyboard
                    AndroidUtils.launchImcdocFragment(getActivity().getSupportFragmentManager(), false, imcdocId, false, true,  subjectDb, subjectId, contentIdx, suffixe);
                }
            }
        });

        // cancel search
        ImageButton cancelSearch = (ImageButton) globalView.findViewById(R.id.cancel_search);
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("Lexicon", "btn clicked");
                AndroidUtils.hideSoftKeyboard(getActivity());
                // Clearing the text fires onTextChanged, which refilters to the full list and
                // shows the side index again.
                filterText.setText("");
                lexiconView.requestFocus(); // focus on list view
            }
        });

        view.addView(globalView);

        // side index
        createIndexView();

        // Touches on the whole page feed the gesture detector, whose onScroll moves the stored
        // index position and jumps the list.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        // Delete memorized previous fragment in case it was 'Lexicon'
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("previousLexicon");
        editor.commit();
        // close menu if necessary
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // Closes the sliding menu only when it is open, so an already closed drawer is not
        // animated again.
        if (bottomBarLayout.isOpened()) {
            bottomBarLayout.animateClose();
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onBackPressed() throws InterruptedException {
        AndroidUtils.hideSoftKeyboard(getActivity()); // hide keyboard
        // The keyboard is hidden before the main fragment replaces this page.
        AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Filtering runs asynchronously; the list updates when publishResults runs on the UI
            // thread.
            adapter.getFilter().filter(s);
            // The side index is hidden while text is entered because sideIndexCounter holds
            // positions for the unfiltered list and would point at the wrong rows in a filtered
            // one.
            if (s.toString().equals("")) {
                sideIndex.setVisibility(View.VISIBLE);
            } else {
                sideIndex.setVisibility(View.GONE);
                AndroidUtils.showSoftKeyboard(getActivity());
            }
        }

    };

    public void createIndexView() {
        Log.v("LEXICON", "createIndex() called");
        // The measured height may still be zero when this runs from onCreateView, which is why
        // displayListItem measures again on each touch.
        sideIndexHeight = sideIndex.getMeasuredHeight();
        sideIndex.removeAllViews();
        // TextView for every INDEX
        // populate the index

        for (Map.Entry<String, List<ImctreeItem>> entry : lexiconMap.entrySet()) {
            String tmpLetter = entry.getKey();
            TextView tmpTV = new TextView(getActivity());
            tmpTV.setText(tmpLetter);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(12);
            tmpTV.setTypeface(tmpTV.getTypeface(), Typeface.BOLD);
            tmpTV.setTextColor(getResources().getColor(R.color.black));
            // A zero height with weight 1 gives each letter an equal share of the column, the
            // equal spacing displayListItem assumes when it divides the height by the letter
            // count.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.height = 0;
            tmpTV.setLayoutParams(params);
            sideIndex.addView(tmpTV);
        }
        // set listener for textviews
        sideIndex.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                displayListItem(sideIndexY-sideIndex.getPaddingTop());
                return true;
            }
        });
        sideIndexHeight = sideIndex.getMeasuredHeight();
    }

    public void displayListItem(float yOffset) {
        // An empty lexicon has no letter to jump to.
        if (lexiconMap.isEmpty()) return;
        // compute number of pixels for every side index item
        sideIndexHeight = sideIndex.getMeasuredHeight();
        // For a 260-pixel column with 26 letters, each letter covers 10 pixels, so a touch at
        // offset 35 selects letter index 3.
        double pixelPerIndexItem = (double) sideIndexHeight / lexiconMap.size();

        Log.v("Lexicon", "pixelPerIndexItem = " + pixelPerIndexItem);

        // compute the item index for given event position belongs to
        int itemPosition = (int) (yOffset / pixelPerIndexItem);
        // Offsets above the first letter or below the last are clamped to the first or last
        // letter.
        if (itemPosition <= 0) itemPosition = 0;
        if (itemPosition > (lexiconMap.size()-1)) itemPosition = lexiconMap.size()-1;
        Log.v("Lexicon", "itemPosition = " + itemPosition + " / sideIndexCounter.size() = " + sideIndexCounter.size());
        // Jumps the list so the chosen letter's section row is at the top.
        lexiconView.setSelection(sideIndexCounter.get(itemPosition)); // listview jump
    }

    // Gesture detection
    class SideIndexGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Scroll distances are the previous position minus the current one, so subtracting
            // them moves the stored point along with the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            // Only non-negative positions jump the list; a drag above or left of the origin is
            // ignored.
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem(sideIndexY);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }


}
