/*
 * RecyclerView adapter that shows one row per ListModel, with the picture, name, mutual friend
 * count, an optional gender label and a checkbox. Checking a row adds its model to selectedList,
 * which the hosting activity reads directly when it acts on the chosen people. Tapping a row's
 * card opens that person's profile page in a WebviewDialog. selectAllItems and deSelectAllItems
 * rewrite selectedList and rebind every row so the checkboxes match it.
 */
package com.telnevex.toolbox.requestManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgoMessages;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.WebviewDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>{
    /**
     * getItemViewType returns these, but onCreateViewHolder ignores viewType and inflates the same
     * row layout for both.
     */
    private static final int AD_TYPE = 0  ;
    private static final int CONTENT_TYPE = 1  ;
    /**
     * May be null: the activity first builds an adapter with null, and getItemCount then returns 0
     * through its catch.
     */
    List<ListModel> itemList ;
    /**
     * Holds the checked models; it starts empty for each new adapter, so replacing the adapter
     * drops earlier selections.
     */
    List<ListModel>selectedList;
    Context mContext;
    WebviewDialog webviewDialog;
    /**
     * 0 hides the gender label; any other value shows the model's gender text.
     */
    int type;
    DateFormat formatter;
    TimeAgoMessages messages ;
    public Adapter(List<ListModel> itemList, Context context, int type) {

        this.itemList = itemList;
        mContext = context;
        selectedList = new ArrayList<>();
        webviewDialog = new WebviewDialog(mContext);
        this.type = type;
        formatter = new SimpleDateFormat("dd/MM/yyyy");
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {



            View view = LayoutInflater.from(mContext).inflate(R.layout.request_manager_list_item, parent, false);
            return new ViewHolder(view);


    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            // Image load errors clear the picture, so a bad picture URL never stops the rest of the
            // row from binding and a reused row shows no other person's picture.
            try {
                Picasso.with(mContext).load(itemList.get(position).getDpUrl()).into(holder.dpView);
            } catch (Exception e) {
                Picasso.with(mContext).cancelRequest(holder.dpView);
                holder.dpView.setImageDrawable(null);
            }
            holder.name.setText(itemList.get(position).getName());
            holder.mutual.setText("Mutual Friends : " + itemList.get(position).getMutualCount());
            // Rows are recycled, so the checkbox is set from selectedList on every bind; otherwise
            // a reused row would keep the previous row's check state.
            if (selectedList.contains(itemList.get(position)))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            // Runs after the click has already toggled the box, so isChecked gives the new state.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.checkBox.isChecked()) {
                        selectedList.add(itemList.get(position));
                    } else
                        selectedList.remove(itemList.get(position));

                }
            });
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    webviewDialog.showWebView("https://m.facebook.com/profile.php?id=" + itemList.get(position).getId());

                }
            });

            // Type 0 is used for the empty first adapter; the filtered lists use type 1 and show
            // gender.
            if (type == 0)
                holder.genderTv.setVisibility(View.GONE);
            else {
                holder.genderTv.setText(itemList.get(position).getGender());
            }


    }

    @Override
    public int getItemCount() {
        try {
            return itemList.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every fifth position starting at 0 is tagged AD_TYPE, e.g. position 10 gives 10 % 5 = 0
        // and position 7 gives 2, which means CONTENT_TYPE.
        if (position % 5 == 0)
            return AD_TYPE;

        else
            return CONTENT_TYPE;

    }


    /**
     * Does not notify the RecyclerView, so a redraw needs a separate notifyDataSetChanged call.
     */
    public void setItemList(List<ListModel> itemList) {
        this.itemList = itemList;
    }

    /**
     * Selects at most the first 50 models in list order, e.g. 120 rows give 50 selected and a
     * toast. With exactly 50 rows the toast still shows, because the count reaches 50 on the last
     * one.
     */
    public void selectAllItems() {
        selectedList.clear();
        int count = 0;
        for (ListModel model : itemList) {
            count++;
            selectedList.add(model);
            if (count == 50) {
                Toast.makeText(mContext, "First 50 friends are selected", Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // Rebinding all rows makes each checkbox read the new selectedList.
        notifyDataSetChanged();
    }

    public void deSelectAllItems() {
        selectedList.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView dpView;
        TextView name, mutual;
        CheckBox checkBox;
        CardView card;
        TextView genderTv ;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            dpView = itemView.findViewById(R.id.dp);
            name = itemView.findViewById(R.id.nameTv);
            mutual = itemView.findViewById(R.id.mutualTv);
            checkBox = itemView.findViewById(R.id.checkbox);
            card = itemView.findViewById(R.id.card);
            // The gender label is the view with id timeTv.
            genderTv = itemView.findViewById(R.id.timeTv);


        }
    }


}
