/*
 * Turns a flat list of ImctreeRow models into list rows: each section becomes a separator row plus
 * a section row, and each item becomes an item row, or a test item row in test mode. The
 * constructor builds all the rows once. Views come from the row objects themselves, keyed by
 * ImctreeRowType. Before a redraw, notifyDataSetChanged updates the models: in test mode it
 * reloads marks from the database, and in sound mode it moves the playing flag or checks a row,
 * using the position given to setPlayingRow.
 */
package com.selderex.mobibrevet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.row.ImctreeItemRow;
import com.selderex.mobibrevet.row.ImctreeRowType;
import com.selderex.mobibrevet.row.ImctreeSectionRow;
import com.selderex.mobibrevet.row.ImctreeSeparatorRow;
import com.selderex.mobibrevet.row.ImctreeTestItemRow;
import com.selderex.mobibrevet.row.Row;

import java.util.ArrayList;
import java.util.List;

public class ImctreeAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Source models in display order; notifyDataSetChanged reads them again in test mode to
     * refresh the item marks.
     */
    private List<ImctreeRow> data;
    /**
     * One entry per displayed line, so list positions index this list, not data; each section
     * takes two entries here.
     */
    private final List<Row> rows;

    private String subjectId;
    private final boolean withTime;
    private final boolean isHealth;
    private final boolean isSound;
    private final boolean isTest;
    private List<String> viewedImcdocIds;

    private boolean isPlaying;
    /**
     * Holds one less than the value passed to setPlayingRow; readers add 1 back, so the
     * comparisons use the list position that was passed in.
     */
    private int playingRow;

    private Subject subject;

    public ImctreeAdapter(Context context, LayoutInflater inflater, List<ImctreeRow> data, List<String> viewedImcdocIds, String subjectId, boolean _withTime, boolean isHealth, boolean isSound, boolean isTest, Subject subject) {
        super();

        this.context = context;
        this.inflater = inflater;
        this.data = data;
        this.viewedImcdocIds = viewedImcdocIds;
        this.subjectId = subjectId;
        this.withTime = _withTime;
        this.isHealth = isHealth;
        this.isSound = isSound;
        this.isTest = isTest;

        this.rows = new ArrayList<>();
        this.subject = subject;
        buildRows();
    }

    /**
     * Only rows made by later buildRows calls get this inflater; rows already built keep the one
     * they were given.
     */
    public void setInflater(LayoutInflater inflater){
        this.inflater = inflater;
    }

    public void setIsPlaying(boolean isPlaying){
        this.isPlaying = isPlaying;
    }

    public void setPlayingRow(int playingRow){
        // Example: setPlayingRow(4) stores 3, and notifyDataSetChanged then targets rows.get(3 +
        // 1), the row at list position 4.
        this.playingRow = playingRow - 1;
    }


    /**
     * Appends to rows without clearing it, so each call adds the whole set again after what is
     * already there.
     */
    public void buildRows(){
        int previousImcSectionIndex = 0;
        for(ImctreeRow imctreeRow : data){
            if(!imctreeRow.isItem()){
                rows.add(new ImctreeSeparatorRow(inflater, context));
                rows.add(new ImctreeSectionRow(inflater, context, (ImctreeSection) imctreeRow, withTime, isHealth, isTest, subject));
                // Running offset handed to the items that follow this section: the section adds
                // its separator, its own row and its child rows, so a first section with 3
                // children moves it from 0 to 5.
                previousImcSectionIndex = previousImcSectionIndex + (2 + ((ImctreeSection)imctreeRow).getRows().size());
            }else{
                if(!isTest){
                    ImctreeItem imctreeItem = (ImctreeItem) imctreeRow;
                    // An item row starts checked when its document id is in the viewed list.
                    boolean isChecked = viewedImcdocIds.contains(imctreeItem.getImcdocId());

                    ImctreeItemRow imctreeItemRow = new ImctreeItemRow(inflater, context, imctreeItem, withTime, isChecked, previousImcSectionIndex, subject);
                    rows.add(imctreeItemRow);
                }else{
                    ImctreeTestItemRow imctreeTestItemRow = new ImctreeTestItemRow(inflater, context, (ImctreeItem) imctreeRow, previousImcSectionIndex, subject);
                    rows.add(imctreeTestItemRow);
                }
            }
        }
    }

    public int getCount() {
        return (rows != null ? rows.size() : 0);
    }

    public Object getItem(int position) {
        return (rows != null ? rows.get(position).getImctreeRow() : null);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must return values from 0 to this count minus one, so each row's
        // getViewType has to stay inside the ImctreeRowType range.
        return ImctreeRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row object builds or reuses its own view; convertView is handed over unchanged.
        return rows.get(position).getView(convertView, position);
    }

    @Override
    public void notifyDataSetChanged() {

        // Reads each item's marks straight from the database: element 0 is the mark and element 1
        // the maximum mark.
        if(isTest){
            // refresh mark infos
            for(ImctreeRow imctreeRow : data){
                if(imctreeRow instanceof ImctreeItem){
                    final ImctreeItem imctreeItem = (ImctreeItem) imctreeRow;
                    List<Integer> markInfos = AndroidUtils.retrieveMarkFromDb(context, subjectId, imctreeItem.getImcdocId());
                    imctreeItem.setMark(markInfos.get(0));
                    imctreeItem.setMaxMark(markInfos.get(1));
                }
            }
        }else if(isSound){
            // refresh data
            if(isPlaying){
                // During playback, only the row at the playing position ends up flagged as
                // playing, and the flag is cleared on every other item. When playback is off, the
                // row at that position is cast to ImctreeItemRow and marked checked instead, so
                // that position must hold an item row.
                for(int i = 0; i< rows.size(); i++){
                    ImctreeRow imctreeRow = rows.get(i).getImctreeRow();
                    if(imctreeRow instanceof ImctreeItem){
                        ImctreeItem imctreeItem = (ImctreeItem) imctreeRow;
                        if(imctreeItem.isPlaying() && i != playingRow + 1){
                            imctreeItem.setIsPlaying(false);
                        }else if(!imctreeItem.isPlaying() && i == playingRow + 1){
                            imctreeItem.setIsPlaying(true);
                        }
                    }
                }
            }else{
                ((ImctreeItemRow) rows.get(playingRow + 1)).setIsChecked(true);
            }
        }

        // Runs last so the list redraws from the models that were just updated.
        super.notifyDataSetChanged();
    }
}
