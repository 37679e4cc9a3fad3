/*
 * Shows over-speed events from the OverSpeedReportModel singleton in an expandable list, with one
 * group per date and one child row per event in that date's list. onCreate caches the model's
 * labels and sets the action bar title, so the model must already hold a response. onViewCreated
 * finds the expandable list view and, only when the report list is non-null and non-empty,
 * attaches the adapter and two click listeners that consume every group and child tap. The adapter
 * expands each group as it draws the group header, and group taps are consumed, so every drawn
 * group stays open and the user cannot collapse it.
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
import com.valvivel.appDataModels.OverSpeedReportModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;

import java.util.ArrayList;

public class OverSpeedReportsFragment extends AppBaseFragment {

    /**
     * Found in onViewCreated before setlistAdapter runs, which needs it.
     */
    private ExpandableListView overSpeedListView;
    /**
     * Captions for every child row, cached in onCreate and read by getChildView.
     */
    private OverSpeedReportModel.Labels mLabels;
    /**
     * Set only when the report list is non-empty; otherwise it stays null.
     */
    private OverSpeedListViewAdapter mOverSpeedListViewAdapter;

    public static OverSpeedReportsFragment newInstance() {
        OverSpeedReportsFragment f = new OverSpeedReportsFragment();
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The response and its labels are dereferenced without a check, so an unfilled model
        // throws here.
        mLabels = OverSpeedReportModel.getInstance().response.labels;
        setActionBarTitle(mLabels.pageTitle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_over_speed_reports_list, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mAQuery = new AQuery(getActivity(), rootView);

        // The found view is cast, so the layout must hold an ExpandableListView with this id.
        overSpeedListView = (ExpandableListView) mAQuery.id(R.id.overSpeedReportLV).getView();

        setlistAdapter();
    }

    private void setlistAdapter() {
        ArrayList<OverSpeedReportModel.ReportData> dataList = OverSpeedReportModel.getInstance().response.reportDataList;
        // A null or empty list leaves the view without an adapter and without either click
        // listener.
        if (dataList != null && !dataList.isEmpty()) {

            mOverSpeedListViewAdapter = new OverSpeedListViewAdapter(dataList);
            overSpeedListView.setAdapter(mOverSpeedListViewAdapter);
            overSpeedListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true marks the click as handled, so ExpandableListView skips its
                    // default expand or collapse; together with expandGroup in getGroupView this
                    // keeps every group open.
                    return true; // true for unclickable and restricted click of group
                }
            });

            overSpeedListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Consuming the tap means a child row has no click action, even though
                    // isChildSelectable reports true.
                    return true; // true for unclickable and restricted click of  separate childs
                }
            });
        }
    }

    // Over speed reports, grouped by date
    private class OverSpeedListViewAdapter extends BaseExpandableListAdapter {
        /**
         * The constructor stores the model's own list object, so groups are built from its current
         * contents.
         */
        private ArrayList<OverSpeedReportModel.ReportData> dataList;
        private LayoutInflater mInflater;

        public OverSpeedListViewAdapter(ArrayList<OverSpeedReportModel.ReportData> list) {
            dataList = list;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getGroupCount() {
            return dataList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each entry's dateWiseData list supplies that date's child rows; an entry with a null
            // list throws here, and an empty one gives a date header with no children.
            return dataList.get(groupPosition).dateWiseData.size();
        }

        @Override
        public OverSpeedReportModel.ReportData getGroup(int groupPosition) {
            return dataList.get(groupPosition);
        }

        @Override
        public OverSpeedReportModel.DateWiseData getChild(int groupPosition, int childPosition) {
            // Indexes first by date, then by event within that date.
            return dataList.get(groupPosition).dateWiseData.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions within their group, so children in different groups share
            // the same ids.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupViewHolder mViewHolder = null;
            // View-holder reuse for the date header: inflated and looked up once, cached in the
            // tag, and read back from the tag when recycled.
            if (convertView == null) {
                mViewHolder = new GroupViewHolder();
                // Inflated without a parent, so the inflater does not apply the item root's
                // layout_ attributes.
                convertView = mInflater.inflate(R.layout.over_speed_report_group_list_item, null, false);
                mViewHolder.dateTv = (TextView) convertView.findViewById(R.id.reportDateTv);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (GroupViewHolder) convertView.getTag();
            }

            // The header shows only the date of the entry at this group position.
            mViewHolder.dateTv.setText(getGroup(groupPosition).date);

            ((ExpandableListView) parent).expandGroup(groupPosition);  // keep every group expanded whenever it is drawn

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ChildViewHolder mViewHolder = null;
            // View-holder reuse for event rows: each TextView is looked up once, cached in the
            // tag, and read back from the tag when recycled.
            if (convertView == null) {
                mViewHolder = new ChildViewHolder();
                // Inflated without a parent, so the inflater does not apply the item root's
                // layout_ attributes.
                convertView = mInflater.inflate(R.layout.over_speed_report_child_list_item, null, false);
                mViewHolder.trackerLabelTv = (TextView) convertView.findViewById(R.id.trackerLabelTv);
                mViewHolder.trackerTv = (TextView) convertView.findViewById(R.id.trackerTv);
                mViewHolder.startTimeLabelTv = (TextView) convertView.findViewById(R.id.startTimeLabelTv);
                mViewHolder.startTimeTv = (TextView) convertView.findViewById(R.id.startTimeTv);
                mViewHolder.startSpeedLabelTv = (TextView) convertView.findViewById(R.id.startSpeedLabelTv);
                mViewHolder.startSpeedTv = (TextView) convertView.findViewById(R.id.startSpeedTv);
                mViewHolder.startAddressLabelTv = (TextView) convertView.findViewById(R.id.startAddressLabelTv);
                mViewHolder.startAddressTv = (TextView) convertView.findViewById(R.id.startAddressTv);
                mViewHolder.endTimeLabelTv = (TextView) convertView.findViewById(R.id.endTimeLabelTv);
                mViewHolder.endTimeTv = (TextView) convertView.findViewById(R.id.endTimeTv);
                mViewHolder.endSpeedLabelTv = (TextView) convertView.findViewById(R.id.endSpeedLabelTv);
                mViewHolder.endSpeedTv = (TextView) convertView.findViewById(R.id.endSpeedTv);
                mViewHolder.endAddressLabelTv = (TextView) convertView.findViewById(R.id.endAddressLabelTv);
                mViewHolder.endAddressTv = (TextView) convertView.findViewById(R.id.endAddressTv);
                mViewHolder.maxSpeedLabelTv = (TextView) convertView.findViewById(R.id.maxSpeedLabelTv);
                mViewHolder.maxSpeedTv = (TextView) convertView.findViewById(R.id.maxSpeedTv);
                mViewHolder.startPointLabelTv = (TextView) convertView.findViewById(R.id.startPointLabelTv);
                mViewHolder.startPointTv = (TextView) convertView.findViewById(R.id.startPointTv);
                mViewHolder.endPointLabelTv = (TextView) convertView.findViewById(R.id.endPointLabelTv);
                mViewHolder.endPointTv = (TextView) convertView.findViewById(R.id.endPointTv);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ChildViewHolder) convertView.getTag();
            }

            // Not null-checked, so every item in an entry's dateWiseData list must be non-null.
            OverSpeedReportModel.DateWiseData mDateWiseData = getChild(groupPosition, childPosition);

            // Each caption from the label set sits beside the matching event value; all values,
            // speeds included, are shown as received, with no NA check or unit appended.
            mViewHolder.trackerLabelTv.setText(mLabels.TrackerName);
            mViewHolder.trackerTv.setText(mDateWiseData.TrackerName);
            mViewHolder.startTimeLabelTv.setText(mLabels.startingTime);
            mViewHolder.startTimeTv.setText(mDateWiseData.startTime);
            mViewHolder.startSpeedLabelTv.setText(mLabels.startingSpeed);
            mViewHolder.startSpeedTv.setText(mDateWiseData.startingSpeed);
            mViewHolder.startAddressLabelTv.setText(mLabels.startingAddress);
            mViewHolder.startAddressTv.setText(mDateWiseData.startingAddress);
            mViewHolder.endTimeLabelTv.setText(mLabels.endingTime);
            mViewHolder.endTimeTv.setText(mDateWiseData.endTime);
            mViewHolder.endSpeedLabelTv.setText(mLabels.endingSpeed);
            mViewHolder.endSpeedTv.setText(mDateWiseData.endingSpeed);
            mViewHolder.endAddressLabelTv.setText(mLabels.endingAddress);
            mViewHolder.endAddressTv.setText(mDateWiseData.endingAddress);
            mViewHolder.maxSpeedLabelTv.setText(mLabels.maxSpeed);
            mViewHolder.maxSpeedTv.setText(mDateWiseData.maxSpeed);
            mViewHolder.startPointLabelTv.setText(mLabels.startCoordincates);
            // Coordinates are shown as received, in whatever text form the model holds them.
            mViewHolder.startPointTv.setText(mDateWiseData.startCoordinates);
            mViewHolder.endPointLabelTv.setText(mLabels.endCoordincates);
            mViewHolder.endPointTv.setText(mDateWiseData.endCoordinates);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Reports children as selectable, but the child click listener set in setlistAdapter
            // consumes every tap, so a tap has no further effect.
            return true;
        }
    }

    /**
     * Caches the date header's TextView for recycled group rows.
     */
    private class GroupViewHolder {
        TextView dateTv;
    }

    /**
     * Caches one event row's caption and value TextViews so recycled child rows skip the
     * findViewById lookups.
     */
    private class ChildViewHolder {
        TextView trackerLabelTv, trackerTv, startTimeLabelTv, startTimeTv, startSpeedLabelTv, startSpeedTv,
                startAddressLabelTv, startAddressTv, endTimeLabelTv, endTimeTv, endSpeedLabelTv, endSpeedTv,
                endAddressLabelTv, endAddressTv, maxSpeedLabelTv, maxSpeedTv, startPointLabelTv,
                startPointTv, endPointLabelTv, endPointTv;
    }
}
