/*
 * Builds the flat row list behind the lexicon ListView from a letter-keyed map of items, and
 * filters it by title. buildRows walks the map in key order and emits one section row per letter
 * followed by one item row per entry, marking items whose document id is in the viewed list. The
 * filter always searches the full map and swaps in a filtered map. The overridden
 * notifyDataSetChanged then rebuilds the rows, so every data change must go through it.
 */
package com.selderex.mobibrevet.lexicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.row.ImctreeLexiconItemRow;
import com.selderex.mobibrevet.row.ImctreeLexiconSectionRow;
import com.selderex.mobibrevet.row.ImctreeRowType;
import com.selderex.mobibrevet.row.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LexiconAdapter extends BaseAdapter implements Filterable {
    
    private Context context;
    private LayoutInflater inflater;
    /**
     * The full map that the filter always searches; data is the map currently shown, first the
     * same object and later replaced by publishResults.
     */
    private SortedMap<String, List<ImctreeItem>> allData;
    private SortedMap<String, List<ImctreeItem>> data;
    private List<String> viewedImcdocIds;
    private Subject subject;
    /**
     * One entry per list position, section and item rows interleaved; list positions index
     * straight into it.
     */
    final List<Row> rows;

    /**
     * Constructor
     */
    public LexiconAdapter(Context context, LayoutInflater inflater, SortedMap<String, List<ImctreeItem>> data, List<String> viewedImcdocIds, Subject subject) {
        this.context = context;
        this.inflater = inflater;
        // The given map and list are stored as references, not copies, so later changes made by
        // the caller show up on the next rebuild.
        this.allData = data;
        this.data = data;
        this.viewedImcdocIds = viewedImcdocIds;
        this.rows = new ArrayList<Row>();
        this.subject = subject;
        buildRows();
    }


    /**
     * Build or rebuild rows from data
     */
    public void buildRows() {
        // Cleared first because the same list is refilled on every notifyDataSetChanged.
        rows.clear();

        int sectionIdx = 0;
        for (Map.Entry<String, List<ImctreeItem>> entry : data.entrySet()) {
            String letter = entry.getKey();
            List<ImctreeItem> itemsForLetter = entry.getValue();
            ImctreeSection section = new ImctreeSection();
            section.setTitle(letter);

            // Only the first section row gets the true flag passed to its constructor.
            if (sectionIdx == 0) {
                rows.add(new ImctreeLexiconSectionRow(inflater, context, section, true, subject));  // top
            } else {
                rows.add(new ImctreeLexiconSectionRow(inflater, context, section, false, subject));  // no top
            }

            for (int j = 0; j < itemsForLetter.size(); j++) {
                ImctreeItem it = itemsForLetter.get(j);
                boolean isChecked = false;
                // An item is checked when its document id appears in the viewed-ids list given at
                // construction.
                if(viewedImcdocIds.contains(it.getImcdocId())) {
                    isChecked = true;
                }
                // True only for the last item of the last section; with letters A (2 items) and B
                // (3 items), only the third B item gets it.
                if (sectionIdx == data.size()-1 && j == itemsForLetter.size()-1) {
                    rows.add(new ImctreeLexiconItemRow(inflater, context, it, isChecked, true, subject)); // lastItem
                } else {
                    rows.add(new ImctreeLexiconItemRow(inflater, context, it, isChecked, false, subject));
                }
            }
            sectionIdx++;
        }
    }

    @Override
    public int getCount() {
        return rows != null ? rows.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's model object, which the fragment's click handler casts to ImctreeRow.
        return rows != null ? rows.get(position).getImctreeRow() : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The view type count is the number of ImctreeRowType constants, so each row's getViewType
        // must fall in 0 to that count minus one for view recycling to work.
        return ImctreeRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(position).getView(convertView, position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows are rebuilt before the superclass notifies observers, so the ListView reads the new
        // count and rows when it redraws.
        buildRows();

        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter worker thread, which reads allData and never the shown map;
                // publishResults runs on the UI thread. The text and each title are lowercased
                // with the French locale: a case-insensitive substring match.
                FilterResults oReturn = new FilterResults();
                // A TreeMap keeps the filtered letters in sorted order, as buildRows expects.
                SortedMap<String, List<ImctreeItem>> results = new TreeMap<String, List<ImctreeItem>>() ;
                if (constraint != null) {
                    if (constraint.equals("")) {
                        results.putAll(allData);
                    } else {
                        for (Map.Entry<String, List<ImctreeItem>> entry : allData.entrySet()) {
                            String letter = entry.getKey();
                            List<ImctreeItem> itemsForLetter = entry.getValue();
                            List<ImctreeItem> newItemsForLetter = new ArrayList<ImctreeItem>();
                            for (int j = 0; j < itemsForLetter.size(); j++) {
                                ImctreeItem it = itemsForLetter.get(j);
                                if (it.getTitle().toLowerCase(Locale.FRANCE).contains(constraint.toString().toLowerCase(Locale.FRANCE))) {
                                    newItemsForLetter.add(it);
                                }
                            }
                            // A letter with no matching title is left out, so no empty section
                            // header is shown.
                            if (newItemsForLetter.size() > 0) {
                                results.put(letter, newItemsForLetter);
                            }
                        }
                    }
                    oReturn.values = results;
                }
                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing data and then notifying rebuilds the rows from the filtered map. A null
                // constraint gives no values and clears the filter.
                data = results.values == null ? allData : (SortedMap<String, List<ImctreeItem>>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
