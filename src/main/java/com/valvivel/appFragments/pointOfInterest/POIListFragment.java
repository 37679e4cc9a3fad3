/*
 * Shows the user's points of interest in a list, with an edit and a delete button on each row and
 * an add item in the menu. When the view is created, the list is fetched. poiListCallback stores
 * the reply in the POIListModel singleton, builds the adapter on code "2", and applies labels on
 * code "2" or "3". Add opens POIAddEditFragment with an empty id, which means add mode, and edit
 * opens it with the row's id. A delete that succeeds removes the entry from the model and rebuilds
 * the adapter. The adapter reads its rows from the singleton and its label text from this
 * fragment's mLabels.
 */
package com.valvivel.appFragments.pointOfInterest;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.POIListModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.PointOfInterestService;

import java.util.ArrayList;

public class POIListFragment extends AppBaseFragment {

    private ListView poiLv;
    private POIListAdapter mPoiListAdapter;
    private PointOfInterestService mPOIService;
    private MenuItem menuAddBtn;
    private POIListModel.Labels mLabels;

    public static POIListFragment newInstance() {
        POIListFragment fragment = new POIListFragment();
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu before this fragment's own are
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.task_list_menu, menu);
        menuAddBtn = menu.findItem(R.id.action_add);
        // Labels that arrived before the menu was created are applied now.
        if (mLabels != null) {
            menuAddBtn.setTitle(mLabels.add);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_add:
                // The empty id opens the add-edit screen in add mode.
                AppBaseActivity.replaceFragmentByTag(getActivity(), POIAddEditFragment.newInstance(""), true);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPOIService = new PointOfInterestService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_poi_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        initView();
        // The list is requested again each time the view is created.
        getPOIList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title is shifted 80 px while this list is resumed, and the shift is
        // undone in onPause.
        setActionBarTitlePadding(80, 0, 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        setActionBarTitlePadding(0, 0, 0, 0);
    }

    private void initView() {
        poiLv = mAQuery.id(R.id.poiLv).getListView();
    }

    private void getPOIList() {
        mPOIService.getPOIList(new CallBack(this, "poiListCallback"), true);
    }

    public void poiListCallback(Object caller, Object model) {
        POIListModel.getInstance().setModel((POIListModel) model);

        // Appending "" turns a null code into "null", so it matches neither case.
        String code = POIListModel.getInstance().response.code + "";
        // Only code "2" fills the list. Other codes show the server's message instead.
        if (code.equalsIgnoreCase("2")) setListAdapter();
        else showToast(POIListModel.getInstance().response.message);

        if (code.equalsIgnoreCase("2") || code.equalsIgnoreCase("3")) {
            mLabels = POIListModel.getInstance().response.labels;
            setLabels();
        }
    }

    private void setLabels() {
        // The menu may be created after the labels arrive. In that case onCreateOptionsMenu sets
        // the add item's title.
        if (menuAddBtn != null) {
            menuAddBtn.setTitle(mLabels.add);
        }

        setActionBarTitle(mLabels.pageTitle);
    }

    private void setListAdapter() {
        mPoiListAdapter = new POIListAdapter();
        // A new adapter is built each time, so it picks up the singleton's current list.
        poiLv.setAdapter(mPoiListAdapter);
    }

    private class POIListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<POIListModel.PointOfInterest> dataList;
        /**
         * This field holds the id of the delete whose reply is being handled; each delete's
         * callback sets it just before deletePoiCallback removes that id.
         */
        private String deletedPoiID;

        POIListAdapter() {
            super();
            this.mInflater = LayoutInflater.from(getActivity());
            // The adapter holds the model's list reference, so its rows are whatever poiList held
            // when it was built.
            this.dataList = POIListModel.getInstance().response.poiList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public POIListModel.PointOfInterest getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ListRowViewHolder holder;
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            if (convertView == null) {
                holder = new ListRowViewHolder();
                convertView = this.mInflater.inflate(R.layout.poi_list_item, null, false);
                holder.poiTypeTv = (TextView) convertView.findViewById(R.id.poiTypeTv);
                holder.poiNameTv = (TextView) convertView.findViewById(R.id.poiNameTv);
                holder.editBtn = (Button) convertView.findViewById(R.id.poiEditBtn);
                holder.deleteBtn = (Button) convertView.findViewById(R.id.poiDeleteBtn);
                convertView.setTag(holder);
            } else {
                holder = (ListRowViewHolder) convertView.getTag();
            }

            final POIListModel.PointOfInterest poi = getItem(position);
            // The label is rendered in bold through Html.fromHtml, and the type or name follows as
            // plain text.
            holder.poiTypeTv.setText(Html.fromHtml("<b>" + mLabels.poiType + ":</b> " + poi.poiTypeName));
            holder.poiNameTv.setText(Html.fromHtml("<b>" + mLabels.poiName + ":</b> " + poi.poiName));

            // Listeners are set again on every bind, so a recycled row acts on the item it now
            // shows.
            holder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppBaseActivity.replaceFragmentByTag(getActivity(), POIAddEditFragment.newInstance(poi.poiID), true);
                }
            });

            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String poiId = poi.poiID;
                    // A CallBack subclass records this request's id before handing the reply on to
                    // deletePoiCallback.
                    mPOIService.deletePoi(poiId, new CallBack(POIListFragment.this, "deletePoiCallback") {
                        @Override
                        public void invoke(Object model) {
                            // Set as this request's reply arrives, so a second delete tapped
                            // meanwhile does not change which row this reply removes.
                            mPoiListAdapter.deletedPoiID = poiId;
                            super.invoke(model);
                        }
                    }, true);
                }
            });

            return convertView;
        }

        public String getDeletedPoiID() {
            return deletedPoiID;
        }
    }

    /**
     * Reads the id through mPoiListAdapter at reply time, which is the same adapter the overriding
     * invoke just wrote to. On any code other than "2", nothing changes and no message is shown.
     */
    public void deletePoiCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);

        if ((GeneralModel.getInstance().response.code + "").equalsIgnoreCase("2")) {
            String poiId = mPoiListAdapter.getDeletedPoiID();
            POIListModel.getInstance().removeObjectById(poiId);
            // The adapter is rebuilt so the list reflects the model after the removal.
            setListAdapter();
        }
    }

    /**
     * Holds one row's views so getView can reuse a recycled row without calling findViewById
     * again.
     */
    private class ListRowViewHolder {
        TextView poiTypeTv;
        TextView poiNameTv;
        Button editBtn;
        Button deleteBtn;
    }
}
