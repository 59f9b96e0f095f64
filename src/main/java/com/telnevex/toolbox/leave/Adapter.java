/*
 * Binds ListModel entries into leave_item rows, each with a name, a picture and a checkbox, and
 * tracks ticked entries in selectedList, which the hosting screen reads. Checkbox state is rebuilt
 * from selectedList on every bind, so recycled rows show the right tick. Tapping a row opens that
 * entry's message thread in a WebviewDialog, with the address built from the cookie's c_user and
 * the item id. The list can be replaced through setItemList, and select-all stops at 40 entries.
 */
package com.telnevex.toolbox.leave;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.WebviewDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

    List<ListModel> itemList;
    Context mContext;
    Functions functions;
    int p,type;
    List<ListModel> selectedList;
    WebviewDialog webviewDialog;
    String url;
    private static final int AD_TYPE = 0;
    private static final int CONTENT_TYPE = 1;
    Handler handler;

    String token;
    String document;
    public Adapter(List<ListModel> itemList, Context mContext, int type){
        this.itemList=itemList;
        this.mContext=mContext;
        this.type=type;
        selectedList=new ArrayList<>();
        webviewDialog=new WebviewDialog(mContext);
        functions=new Functions(mContext);
        // The token is read under a key made of the current c_user followed by "token".
        token=functions.read(functions.getCookie().c_user+"token");
        // Bound to the main looper, so work posted to it runs on the UI thread.
        handler=new Handler(mContext.getMainLooper());

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(mContext).inflate(R.layout.leave_item,parent,false);


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        p=position;

        holder.name.setText(itemList.get(position).getName());
        // If loading the item's picture throws, a fixed fallback image address is loaded instead.
        try {
            Picasso.with(mContext).load(itemList.get(position).getDpUrl()).into(holder.dpView);
        } catch (Exception e) {
            Picasso.with(mContext).load("https://scontent.fccu13-1.fna.fbcdn.net/v/t1.30497-1/cp0/c15.0.50.50a/p50x50/84241059_189132118950875_4138507100605120512_n.jpg?_nc_cat=1&ccb=2&_nc_sid=dbb9e7&_nc_ohc=S-c8yyDwHMcAX-j5VAa&_nc_ht=scontent.fccu13-1.fna&tp=27&oh=4ec9cb0227ccdfe20a03ee8d9c49f50c&oe=6037DD0F").into(holder.dpView);
        }
        // Both branches set the state explicitly because rows are recycled; a reused checkbox
        // would otherwise keep the previous row's tick.
        if(selectedList.contains(itemList.get(position))){
            holder.checkBox.setChecked(true);
        }
        else{
            holder.checkBox.setChecked(false);
        }

        // Runs after the checkbox has toggled, so isChecked gives the new state. The item at the
        // position captured at bind time is added or removed to match.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.checkBox.isChecked()){
                    selectedList.add(itemList.get(position));
                }
                else{
                    selectedList.remove(itemList.get(position));
                }
            }
        });

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thread id is "cid.c." followed by c_user, an encoded colon (%3A) and the
                // item's id.
                webviewDialog.showWebView("https://mbasic.facebook.com/messages/read/?tid=cid.c." + functions.getCookie().c_user + "%3A" + itemList.get(position).getId());
            }
        });

    }

    @Override
    public int getItemCount() {
        // Returns 0 while itemList is null, as it is when LeaveList first creates the adapter
        // before any data arrives.
        try {
            return itemList.size();
        }catch (Exception e){
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, positions 0, 5 and 10 report AD_TYPE, while 1 to 4 and 6 to 9 report
        // CONTENT_TYPE.
        if ((position % 5) ==0) { // Every fifth position is an ad slot
            return AD_TYPE;
        } else {
            return CONTENT_TYPE;
        }
    }

    public void setItemList(List<ListModel> itemList){
        this.itemList=itemList;
    }

    /**
     * Clearing first stops repeated presses from adding duplicates. Items are added in list order,
     * and the loop stops after the 40th with a toast: 100 items give the first 40 selected, while
     * 30 items are all selected with no toast. notifyDataSetChanged rebinds the rows so their
     * checkboxes match.
     */
    public void selectAllItems() {
        selectedList.clear();
        int i=0;
        for (ListModel model : itemList) {
            i++;
            selectedList.add(model);
            if (i == 40) {
                Toast.makeText(mContext, "First 40 items are selected", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Emptying selectedList and rebinding unticks every row.
     */
    public void deSelectAllItems() {
        selectedList.clear();
        notifyDataSetChanged();
    }


    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        CircleImageView dpView;
        CheckBox checkBox;
        CardView card;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            dpView=itemView.findViewById(R.id.dpView);
            name=itemView.findViewById(R.id.name);
            checkBox=itemView.findViewById(R.id.checkbox);
            card=itemView.findViewById(R.id.card);
        }
    }

}
