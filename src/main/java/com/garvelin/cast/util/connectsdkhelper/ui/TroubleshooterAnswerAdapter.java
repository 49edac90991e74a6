/*
 * Feeds a RecyclerView of troubleshooting answers from a map. Each key is a string resource id
 * shown as a row's text, and each value is handed to the listener when that row is tapped. The row
 * order is fixed at construction from the map's key set. A tap dismisses the dialog first, then
 * reports the value.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelin.android.utils.DialogUtils;
import com.garvelin.cast.util.connectsdkhelper.R;

import java.util.ArrayList;
import java.util.Map;

class TroubleshooterAnswerAdapter extends RecyclerView.Adapter<TroubleshooterAnswerAdapter.AnswerViewHolder> {
    private final Map<Integer, Integer> answers;
    private final ArrayList<Integer> answerKeys;
    private final TroubleshootingDialogs.AnswerSelectedListener listener;
    private final Activity activity;
    private final Dialog dialog;

    public TroubleshooterAnswerAdapter(@NonNull Activity activity, Dialog dialog,  @NonNull TroubleshootingDialogs.AnswerSelectedListener listener, @NonNull Map<Integer, Integer> answers) {
        super();
        this.activity = activity;
        this.answers = answers;
        // The keys are copied once, so row positions stay stable; values are still read from the
        // map on each click.
        answerKeys = new ArrayList<>(this.answers.keySet());
        this.listener = listener;
        this.dialog = dialog;
    }

    public TroubleshooterAnswerAdapter.AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewTypes) {
        return new TroubleshooterAnswerAdapter.AnswerViewHolder(activity.getLayoutInflater().inflate(R.layout.connect_troubleshooting_answer_item, parent, false));
    }

    public void onBindViewHolder(TroubleshooterAnswerAdapter.AnswerViewHolder holder, int position) {
        // The key is an int passed to setText, so it is used as a string resource id.
        holder.answerText.setText(answerKeys.get(position));
    }

    @Override
    public int getItemCount() {
        return answerKeys.size();
    }

    class AnswerViewHolder extends RecyclerView.ViewHolder {
        private final TextView answerText;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            answerText = (TextView) itemView.findViewById(R.id.answer_text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.dismissDialog(dialog);
                    // getAdapterPosition gives the row's current position, which answerKeys maps
                    // back to its key and then its answer value.
                    listener.onAnswerSelected(dialog, answers.get(answerKeys.get(getAdapterPosition())));
                }
            });
        }
    }
}
