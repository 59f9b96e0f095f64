/*
 * Binds conversation rows for the delete screen and keeps the user's selection in selectedList.
 * Each row shows the name, message count and last-activity date, with a check box. Tapping the
 * card opens the conversation in a WebviewDialog. selectAllItems and deSelectAllItems rebuild the
 * selection and rebind every row, so the check boxes match selectedList.
 */
package com.telnevex.toolbox.messagedelete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.WebviewDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conversation rows (name, message count, last activity) with a selection check box; tapping a
 * row opens the conversation.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
    List<ListModel> itemList;
    /**
     * The conversations chosen for deletion; membership is checked with equals, which for
     * ListModel is object identity.
     */
    List<ListModel> selectedList;
    Context mContext;
    WebviewDialog webviewDialog;
    Functions functions;
    int type;
    DateFormat formatter;

    public Adapter(List<ListModel> itemList, Context context, int type) {
        this.itemList = itemList;
        mContext = context;
        this.type = type;
        selectedList = new ArrayList<>();
        webviewDialog = new WebviewDialog(context);
        functions = new Functions(context);
        // Uses the device's default time zone, so the shown day can differ from the UTC day.
        formatter = new SimpleDateFormat("dd/MM/yyyy");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.request_manager_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ListModel model = itemList.get(position);
        holder.name.setText(model.getName());
        holder.count.setText("Messages : " + model.getMessageCount());
        // The 1000L makes this a long multiplication: an int timing such as 1700000000 times int
        // 1000 would overflow.
        holder.time.setText(formatter.format(new Date(model.getTiming() * 1000L)));
        // Set on every bind because recycled views would otherwise keep another row's check state.
        holder.checkBox.setChecked(selectedList.contains(model));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked() already holds the toggled state when the click listener runs.
                if (holder.checkBox.isChecked()) {
                    selectedList.add(model);
                } else {
                    selectedList.remove(model);
                }
            }
        });
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thread id is "cid.c." + own id + ":" + other person's id, with the colon
                // written as %3A.
                webviewDialog.showWebView("https://mbasic.facebook.com/messages/read/?tid=cid.c." + functions.getCookie().c_user + "%3A" + model.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList == null ? 0 : itemList.size();
    }

    public void selectAllItems() {
        selectedList.clear();
        selectedList.addAll(itemList);
        // Rebinds all rows so each check box reflects the new selection.
        notifyDataSetChanged();
    }

    public void deSelectAllItems() {
        selectedList.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, count, time;
        CheckBox checkBox;
        CardView card;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameTv);
            count = itemView.findViewById(R.id.mutualTv);
            time = itemView.findViewById(R.id.timeTv);
            checkBox = itemView.findViewById(R.id.checkbox);
            card = itemView.findViewById(R.id.card);
        }
    }
}
