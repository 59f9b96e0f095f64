/*
 * Binds saved posts to rows of a RecyclerView. Each row shows a square picture loaded with
 * Picasso, the post's name or else its message, its time, and a badge for videos. Tapping a row's
 * card opens the post's link in a WebviewDialog. Ticking a row's checkbox adds the post to
 * selectedList, which outlives single rows, so ticks come back when a row is recycled and rebound.
 * selectAllItems and deSelectAllItems rewrite that selection and refresh every visible row, and
 * setItemList swaps the list being shown.
 */
package com.telnevex.toolbox.postManager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.WebviewDialog;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
    private static final int AD_TYPE = 0;
    private static final int CONTENT_TYPE = 1;

    List<ListModel> itemList;
    Context mContext;
    /**
     * Posts ticked by the user. Each bind reads it to restore the row's checkbox, and it changes
     * only through checkbox clicks, selectAllItems and deSelectAllItems.
     */
    List<ListModel> selectedList;
    WebviewDialog webviewDialog;
    int type ;
    DateFormat formatter;
    Functions functions;

    public Adapter(List<ListModel> itemList, Context c , int type) {
        this.itemList = itemList;
        this.mContext = c;
        selectedList = new ArrayList<>();
        webviewDialog = new WebviewDialog(mContext);
        this.type = type;
        formatter = new SimpleDateFormat("dd/MM/yyyy");
        functions = new Functions(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.post_list_item, parent, false);
            return new ViewHolder(v);


    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // A failed picture load clears the row's picture so that the rest of the row still
            // binds and a recycled row shows no other post's picture.
            Picasso.with(mContext).load(itemList.get(position).getPicture()).into(holder.dpView);
        }catch (Exception e){
            Picasso.with(mContext).cancelRequest(holder.dpView);
            holder.dpView.setImageDrawable(null);
        }



            // setChecked does not fire the OnClickListener below, so restoring the tick on a
            // recycled row adds nothing to selectedList and removes nothing from it.
            if (selectedList.contains(itemList.get(position))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.isChecked()) {
                        selectedList.add(itemList.get(position));
                    } else {
                        selectedList.remove(itemList.get(position));
                    }
                }
            });

            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webviewDialog.showWebView(itemList.get(position).getLink());
                    Log.i("clicked_item",itemList.get(position).getLink());
                }
            });

            String text;

            // A post with an empty name shows its message instead.
            if (itemList.get(position).getName().equals("")){
                text = itemList.get(position).getMessage();
            }else {text = itemList.get(position).getName();}


            // Text over 60 characters is cut to its first 59, so a 75-character message shows
            // characters 0 to 58.
            if (text.length()>60){
                text = text.substring(0,59);
            }

            holder.textView.setText(text);

            holder.timeTv.setText(itemList.get(position).getTime());

            // Only a type of exactly "video" shows the badge. Every other row hides it, so a
            // recycled row never keeps a badge from an earlier post.
            if (itemList.get(position).getType().equals("video")){
                holder.videoBadge.setVisibility(View.VISIBLE);
            }else {
                holder.videoBadge.setVisibility(View.GONE);
            }

    }

    @Override
    public int getItemCount() {
        try {
            // A null itemList makes size() throw, and the catch then reports an empty list.
            return itemList.size();
        }catch (Exception e){return 0;}

    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0, 5, 10 and so on get AD_TYPE and the rest get CONTENT_TYPE.
        // onCreateViewHolder inflates post_list_item for either type, so both kinds of row look
        // the same.
        return (position % 5 == 0) ? AD_TYPE : CONTENT_TYPE;

    }



    /**
     * Only swaps the reference and keeps selectedList as it is; the rows change once the caller
     * notifies the adapter.
     */
    public void setItemList(List<ListModel> itemList) {
        this.itemList = itemList;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView dpView;
        TextView name;
        CheckBox checkBox;
        CardView card;
        TextView timeTv , textView;
        ImageView videoBadge;
        public ViewHolder(View itemView) {
            super(itemView);

            dpView = itemView.findViewById(R.id.dp);
            name = itemView.findViewById(R.id.nameTv);
            checkBox = itemView.findViewById(R.id.checkbox);
            card = itemView.findViewById(R.id.card);
            timeTv = itemView.findViewById(R.id.timeTv);
            videoBadge = itemView.findViewById(R.id.video_budge);
            textView = itemView.findViewById(R.id.text);

            // picture is a square of half the stored screen width
            int size = Integer.parseInt(functions.read("width"))/2;

            // A stored width of 1080 gives a 540 by 540 picture. A stored value that is not an
            // integer makes parseInt throw, and creating the row fails.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size,size);

            dpView.setLayoutParams(params);
        }
    }


    /**
     * Selects at most the first 30 posts of itemList. With 45 posts, 30 are selected and the toast
     * shows. With 12 posts, all 12 are selected and no toast shows, since i reaches 30 only on the
     * 30th post.
     */
    public void selectAllItems() {
        selectedList.clear();
        int i = 0;

        for (ListModel listModel : itemList) {
            i++;
            selectedList.add(listModel);
            if (i == 30) {
                Toast.makeText(mContext, "First 30 posts are selected", Toast.LENGTH_SHORT).show();
                break;
            }
        }

        notifyDataSetChanged();
    }

    public void deSelectAllItems() {
        selectedList.clear();
        notifyDataSetChanged();
    }
}
