/*
 * Lists training choices, each row showing its title and the option currently picked for it, and
 * opens a selection fragment when the choice area is tapped. currentChoices holds one selected
 * option index per row, with -1 meaning none. It starts with -1 for every row, and
 * setCurrentChoices replaces it. Each getView inflates a fresh row.
 */
package com.selderex.mobibrevet.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.model.TrainingChoice;

import java.util.ArrayList;
import java.util.List;

public class TrainingChoiceAdapter extends BaseAdapter {

    protected final FragmentActivity context;
    private final LayoutInflater inflater;
    private final List<TrainingChoice> choices;
    private final boolean singleSubject;
    /**
     * Must have an entry for each position in choices; the list passed to setCurrentChoices is
     * stored as given.
     */
    private List<Integer> currentChoices;

    public TrainingChoiceAdapter(FragmentActivity _context, LayoutInflater inflater, List<TrainingChoice> trainingChoices, boolean singleSubject){
        super();

        this.context = _context;
        this.inflater = inflater;
        this.choices = trainingChoices;
        this.singleSubject = singleSubject;

        this.currentChoices = new ArrayList<>();
        for(int i = 0; i< this.choices.size(); i++){
            // Every row starts with no option picked.
            this.currentChoices.add(i, -1);
        }
    }

    public void setCurrentChoices(List<Integer> currentChoices){
        this.currentChoices = currentChoices;
    }

    @Override
    public int getCount() {
        return choices.size();
    }

    @Override
    public TrainingChoice getItem(int position) {
        return choices.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 2131361999L;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused; a new row is inflated on every call.
        View row = inflater.inflate(R.layout.training_choice_item, parent, false);
        TrainingChoice rowObject = getItem(position);

        TrainingChoiceHolder holder = new TrainingChoiceHolder();

        TextView trainingItemTitle = (TextView)row.findViewById(R.id.training_item_title);
        trainingItemTitle.setText(rowObject.getTitle());
        trainingItemTitle.setBackgroundResource(R.color.colorREV1);
        holder.trainingItemTitle = trainingItemTitle;

        TextView trainingItemCurrentChoice = (TextView) row.findViewById(R.id.training_item_current_choice);

        // -1 shows the none text; any other value indexes the choice's option list, so it must be
        // below that list's size.
        if(currentChoices.get(position) == -1)
            trainingItemCurrentChoice.setText(rowObject.getNoneChoice());
        else
            trainingItemCurrentChoice.setText(rowObject.getChoices().get(currentChoices.get(position)));

        holder.trainingItemCurrentChoice = trainingItemCurrentChoice;

        RelativeLayout trainingItemChoice = (RelativeLayout)row.findViewById(R.id.training_item_choice);
        // With a single subject the ids start at 1: position 0 sends 1 and position 2 sends 3.
        int choiceId = position;
        if(singleSubject)
            choiceId = position + 1;


        final int choiceId1 = choiceId;
        trainingItemChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the id computed above, not the raw position.
                AndroidUtils.launchTrainingChoiceSelectFragment(context.getSupportFragmentManager(), choiceId1);
            }
        });
        holder.trainingItemChoice = trainingItemChoice;

        row.setTag(holder);

        return row;
    }

    static class TrainingChoiceHolder {
        protected TextView trainingItemTitle;
        protected TextView trainingItemCurrentChoice;
        protected RelativeLayout trainingItemChoice;
    }
}
