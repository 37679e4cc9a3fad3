/*
 * Feeds the left navigation drawer's RecyclerView from the shared NavItemDataModel list, inflating
 * one nav_item_row per entry. Each row view carries its ViewHolder as a tag and has this adapter
 * as its click listener. That lets onClick recover the holder and hand it, with the NavItem bound
 * to it, to the registered OnNavItemClickListener.
 */
package com.valvivel.appUtils.navUtil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivel.R;
import com.valvivel.appDataModels.NavItemDataModel;

/**
 * Left navigation item recycler view adapter
 */
public class LeftNavigationItemAdapter extends RecyclerView.Adapter<LeftNavigationItemAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Used in onBindViewHolder to turn each item's drawable resource id into a Drawable.
     */
    private Context mContext;

    private OnNavItemClickListener mOnNavItemClickListener;

    public LeftNavigationItemAdapter(Context context){
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        // The tag is set in onCreateViewHolder; a click is dropped when there is no tag or no
        // listener has been registered yet.
        ViewHolder vh = (ViewHolder)v.getTag();
        if (vh != null && mOnNavItemClickListener != null){
            mOnNavItemClickListener.passNavItemClick(vh);
        }
    }

    /**
     * Listen to left menu Item click
     * @param listener
     */
    public void setOnNavItemClickListener(OnNavItemClickListener listener){
        this.mOnNavItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_item_row,parent,false);
        ViewHolder vhItem = null;
        if (view != null){
            vhItem = new ViewHolder(view);
            // Storing the holder as the tag lets one shared listener, this adapter, tell rows
            // apart without a listener per row.
            view.setTag(vhItem);
            view.setOnClickListener(this);
        }

        return vhItem;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads the same singleton list that getItemCount sizes, so positions line up with the
        // count the RecyclerView was given.
        NavItemDataModel.NavItem navItemData = NavItemDataModel.getInstance().navDataList.get(position);
        if (navItemData != null){
            // Kept on the holder so the click listener receives the item data and not only the
            // views.
            holder.navItemData = navItemData;
            holder.textView.setText(navItemData.navItemText);
            Drawable imgLeft = ContextCompat.getDrawable(mContext,navItemData.navItemDrawable);
            // The item drawable is drawn left of the text at its intrinsic size, separately from
            // the icon shown in imageView.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(imgLeft,null,null,null);
            holder.imageView.setImageResource(navItemData.navItemIconRes);
        }
    }

    @Override
    public int getItemCount() {
        return NavItemDataModel.getInstance().navDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public NavItemDataModel.NavItem navItemData;
        TextView textView, navBadgeView;
        ImageView imageView;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.navRowText);
            imageView = (ImageView)itemView.findViewById(R.id.navRowIcon);
        }
    }
}
