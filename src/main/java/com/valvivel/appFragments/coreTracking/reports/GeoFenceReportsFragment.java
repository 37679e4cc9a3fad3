/*
 * Shows a geo-fence report that ReportFragment has already loaded into the GeoFenceReportModel
 * singleton. onCreate takes the labels and page title from that singleton, so it must hold a
 * response before this fragment is created. setlistAdapter passes the report's date groups to an
 * expandable list adapter only when there is at least one group. Each group row shows a date and,
 * as it is drawn, expands itself. Each child row pairs the label strings with one event's fields.
 * Group and child taps are consumed so nothing collapses or opens.
 */
package com.valvivel.appFragments.coreTracking.reports;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.GeoFenceReportModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;

import java.util.ArrayList;

/**
 * Shows geo-fence events grouped by date in a list whose groups are always expanded and whose
 * rows cannot be tapped; the data is the GeoFenceReportModel loaded by ReportFragment.
 */
public class GeoFenceReportsFragment extends AppBaseFragment {

    /**
     * Found in onViewCreated and given an adapter only when report data exists.
     */
    private ExpandableListView geoFenceListView;
    /**
     * Captured once in onCreate; child rows read their label texts from here.
     */
    private GeoFenceReportModel.Labels mLabels;
    /**
     * Stays null when the report has no groups.
     */
    private GeoFenceListViewAdapter mGeoFenceListViewAdapter;

    /**
     * No arguments: everything shown comes from the model singleton.
     */
    public static GeoFenceReportsFragment newInstance() {
        GeoFenceReportsFragment f = new GeoFenceReportsFragment();
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Labels and the page title come from the already-loaded GeoFenceReportModel response.
        mLabels = GeoFenceReportModel.getInstance().response.labels;
        // The title is set from onCreate, before the view exists, so the labels have to be loaded
        // already.
        setActionBarTitle(mLabels.pageTitle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_geo_fence_reports_list, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mAQuery = new AQuery(getActivity(), rootView);

        geoFenceListView = (ExpandableListView) mAQuery.id(R.id.geoFenceReportLV).getView();

        // Runs after the list view is found, since the adapter is attached to it.
        setlistAdapter();
    }

    private void setlistAdapter() {
        // A null or empty report list leaves the view with no adapter.
        ArrayList<GeoFenceReportModel.ReportData> dataList = GeoFenceReportModel.getInstance().response.reportDataList;
        if (dataList != null && !dataList.isEmpty()) {

            mGeoFenceListViewAdapter = new GeoFenceListViewAdapter(dataList);
            geoFenceListView.setAdapter(mGeoFenceListViewAdapter);
            // Returning true consumes the group tap, so a date can never be collapsed by the user.
            geoFenceListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });

            // Child taps are consumed as well; an event row opens nothing.
            geoFenceListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    return true;
                }
            });
        }
    }

    // Geo-fence reports, grouped by date
    private class GeoFenceListViewAdapter extends BaseExpandableListAdapter {
        /**
         * Holds the model's own list reference, so any change to that list is seen by this
         * adapter.
         */
        private ArrayList<GeoFenceReportModel.ReportData> dataList;
        private LayoutInflater mInflater;

        public GeoFenceListViewAdapter(ArrayList<GeoFenceReportModel.ReportData> list) {
            dataList = list;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getGroupCount() {
            // One group for each date entry of the report.
            return dataList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each date group has one child for each event in its dateWiseData.
            return dataList.get(groupPosition).dateWiseData.size();
        }

        @Override
        public GeoFenceReportModel.ReportData getGroup(int groupPosition) {
            return dataList.get(groupPosition);
        }

        @Override
        public GeoFenceReportModel.DateWiseData getChild(int groupPosition, int childPosition) {
            return dataList.get(groupPosition).dateWiseData.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group and child ids are their positions in the lists.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // The group row only shows the date, in the same row layout as the over-speed report.
            GroupViewHolder mViewHolder = null;
            if (convertView == null) {
                mViewHolder = new GroupViewHolder();
                // Inflated with no parent; the list view lays out the row itself.
                convertView = mInflater.inflate(R.layout.over_speed_report_group_list_item, null, false);
                mViewHolder.dateTv = (TextView) convertView.findViewById(R.id.reportDateTv);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (GroupViewHolder) convertView.getTag();
            }

            mViewHolder.dateTv.setText(getGroup(groupPosition).date);

            // keep every group expanded whenever it is drawn
            ((ExpandableListView) parent).expandGroup(groupPosition);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ChildViewHolder mViewHolder = null;
            if (convertView == null) {
                mViewHolder = new ChildViewHolder();
                // One inflate for each new row; later binds reuse the holder's ten views.
                convertView = mInflater.inflate(R.layout.geo_fence_report_child_list_item, null, false);
                mViewHolder.numberPlateLabelTv = (TextView) convertView.findViewById(R.id.numberPlateLabelTv);
                mViewHolder.numberPlateTv = (TextView) convertView.findViewById(R.id.numberPlateTv);
                mViewHolder.trackerLabelTv = (TextView) convertView.findViewById(R.id.trackerLabelTv);
                mViewHolder.trackerTv = (TextView) convertView.findViewById(R.id.trackerTv);
                mViewHolder.fenceNameLabelTv = (TextView) convertView.findViewById(R.id.fenceNameLabelTv);
                mViewHolder.fenceNameTv = (TextView) convertView.findViewById(R.id.fenceNameTv);
                mViewHolder.fenceTypeLabelTv = (TextView) convertView.findViewById(R.id.fenceTypeLabelTv);
                mViewHolder.fenceTypeTv = (TextView) convertView.findViewById(R.id.fenceTypeTv);
                mViewHolder.dateTimeLabelTv = (TextView) convertView.findViewById(R.id.dateTimeLabelTv);
                mViewHolder.dateTimeTv = (TextView) convertView.findViewById(R.id.dateTimeTv);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ChildViewHolder) convertView.getTag();
            }

            // Every field is shown as it comes from the response.
            GeoFenceReportModel.DateWiseData mDateWiseData = getChild(groupPosition, childPosition);

            // Each pair sets the label from the response labels, then the event's own value.
            mViewHolder.numberPlateLabelTv.setText(mLabels.numberPlate);
            mViewHolder.numberPlateTv.setText(mDateWiseData.numberPlate);
            mViewHolder.trackerLabelTv.setText(mLabels.trackerName);
            mViewHolder.trackerTv.setText(mDateWiseData.TrackerName);
            mViewHolder.fenceNameLabelTv.setText(mLabels.fenceName);
            mViewHolder.fenceNameTv.setText(mDateWiseData.FenceName);
            mViewHolder.fenceTypeLabelTv.setText(mLabels.alertType);
            mViewHolder.fenceTypeTv.setText(mDateWiseData.fenceType);
            mViewHolder.dateTimeLabelTv.setText(mLabels.date);
            mViewHolder.dateTimeTv.setText(mDateWiseData.datetime);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children report as selectable, so taps reach the child click listener, which
            // consumes them.
            return true;
        }
    }

    /**
     * Kept as the group row's tag so recycled date rows skip the lookup.
     */
    private class GroupViewHolder {
        TextView dateTv;
    }

    /**
     * Caches the ten text views of an event row so recycled rows skip the lookups.
     */
    private class ChildViewHolder {
        TextView numberPlateLabelTv, numberPlateTv, trackerLabelTv, trackerTv, fenceNameLabelTv, fenceNameTv,
                fenceTypeLabelTv, fenceTypeTv, dateTimeLabelTv, dateTimeTv;
    }
}
