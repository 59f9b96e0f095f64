/*
 * Shows friends by name in a RecyclerView and records the last one tapped. The tapped FriendModel
 * sits in a volatile field, so another thread that polls getFriendModel() sees the change. Before
 * any tap, that field holds a model whose name and id are both empty.
 */
package com.telnevex.toolbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.Scheduler.FriendModel;

import java.util.List;

/**
 * Friends in the scheduler's search dialog. Tapping one makes it getFriendModel(); until then that
 * model's name is "", which the dialog's polling thread waits on.
 */
public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.ViewHolder> {
    Context context;
    List<FriendModel> list;
    /**
     * Volatile because the UI thread writes it and a polling thread reads it; the empty name marks
     * "nothing picked yet".
     */
    volatile FriendModel friendModel = new FriendModel("", "");

    public SearchListAdapter(Context context, List<FriendModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.name.setText(list.get(position).name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping again replaces the earlier choice.
                friendModel = list.get(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return list == null ? 0 : list.size();
    }

    public FriendModel getFriendModel() {
        return friendModel;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // android.R.id.text1 is the single TextView in simple_list_item_1.
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
