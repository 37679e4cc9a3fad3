/*
 * Shows one row per date from the ConsolidatedReportModel singleton's report list, each row
 * captioned from the model's label set. onCreate caches the labels, so the model must already hold
 * a response. onViewCreated binds an AQuery to the root view and attaches an adapter only when the
 * list is non-null and non-empty; otherwise the list view is left with no adapter and shows
 * nothing. Each row takes its date from a ReportData entry and its values from that entry's nested
 * DateWiseData.
 */
package com.valvivel.appFragments.coreTracking.reports;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.ConsolidatedReportModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;

import java.util.ArrayList;

public class ConsolidatedReportFragment extends AppBaseFragment {

    /**
     * Cached in onCreate and read by getView for every row's captions and units.
     */
    private ConsolidatedReportModel.Labels mLabels;

    public static ConsolidatedReportFragment newInstance() {
        ConsolidatedReportFragment f = new ConsolidatedReportFragment();
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The response and its labels are dereferenced without a check, so an unfilled model
        // throws here.
        mLabels = ConsolidatedReportModel.getInstance().response.labels;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consolidated_reports_list, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The mAQuery field comes from AppBaseFragment; scoping it to rootView makes the list
        // lookup search only this fragment's layout.
        mAQuery = new AQuery(getActivity(), rootView);

        setConsolidatedReportListAdapter();
    }

    private void setConsolidatedReportListAdapter() {

        ArrayList<ConsolidatedReportModel.ReportData> dataList = ConsolidatedReportModel.getInstance().response.reportDataList;
        // A null or empty list leaves the list view without any adapter, so no rows are drawn and
        // getView never runs.
        if (dataList != null && !dataList.isEmpty()) {
            mAQuery.id(R.id.consolidatedReportLV).getListView().setAdapter(new ConsolidatedListViewAdapter(dataList));
        }
    }

    private class ConsolidatedListViewAdapter extends BaseAdapter {

        /**
         * The constructor stores the list passed in, which is the model's own list object, so rows
         * are built from the model's current contents.
         */
        private ArrayList<ConsolidatedReportModel.ReportData> dataList;

        private LayoutInflater mInflater;

        public ConsolidatedListViewAdapter(ArrayList<ConsolidatedReportModel.ReportData> list) {
            dataList = list;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // Row count equals the report list size; the list is never null here because the
            // fragment checks it before building the adapter.
            return dataList.size();
        }

        @Override
        public ConsolidatedReportModel.ReportData getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder mViewHolder;
            // View-holder reuse: a new row is inflated and its TextViews looked up once, then
            // cached in the tag; recycled rows read them back from the tag.
            if (convertView == null) {
                mViewHolder = new ListViewHolder();

                // Inflated without a parent, so the inflater does not apply the item root's
                // layout_ attributes.
                convertView = mInflater.inflate(R.layout.consolidated_report_list_item, null, false);
                mViewHolder.dateTv = (TextView) convertView.findViewById(R.id.reportDateTv);
                mViewHolder.firstIgnLabelTv = (TextView) convertView.findViewById(R.id.firstIgnLabelTv);
                mViewHolder.firstIgnTv = (TextView) convertView.findViewById(R.id.firstIgnTv);
                mViewHolder.lastIgnLabelTv = (TextView) convertView.findViewById(R.id.lastIgnLabelTv);
                mViewHolder.lastIgnTv = (TextView) convertView.findViewById(R.id.lastIgnTv);
                mViewHolder.distTravelLabelTv = (TextView) convertView.findViewById(R.id.distTravelLabelTv);
                mViewHolder.distTravelTv = (TextView) convertView.findViewById(R.id.distTravelTv);
                mViewHolder.stopDurationLabelTv = (TextView) convertView.findViewById(R.id.stopDurationLabelTv);
                mViewHolder.stopDurationTv = (TextView) convertView.findViewById(R.id.stopDurationTv);
                mViewHolder.moveDurationLabelTv = (TextView) convertView.findViewById(R.id.moveDurationLabelTv);
                mViewHolder.moveDurationTv = (TextView) convertView.findViewById(R.id.moveDurationTv);
                mViewHolder.idleDurationLableTv = (TextView) convertView.findViewById(R.id.idleDurationLableTv);
                mViewHolder.idleDurationTv = (TextView) convertView.findViewById(R.id.idleDurationTv);
                mViewHolder.maxSpeedLabelTv = (TextView) convertView.findViewById(R.id.maxSpeedLabelTv);
                mViewHolder.maxSpeedTv = (TextView) convertView.findViewById(R.id.maxSpeedTv);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ListViewHolder) convertView.getTag();
            }

            ConsolidatedReportModel.ReportData mReportData = getItem(position);
            // Every entry must carry a non-null dateWiseData, because its fields are read below
            // without a check.
            ConsolidatedReportModel.DateWiseData mDateWiseData = mReportData.dateWiseData;

            mViewHolder.dateTv.setText(mReportData.date);
            mViewHolder.firstIgnLabelTv.setText(mLabels.firstIgnition);
            mViewHolder.firstIgnTv.setText(mDateWiseData.firstIgnition);
            mViewHolder.lastIgnLabelTv.setText(mLabels.lastIgnition);
            mViewHolder.lastIgnTv.setText(mDateWiseData.lastIgnition);
            mViewHolder.distTravelLabelTv.setText(mLabels.distanceTravel);

            // The mileage text is used directly, so a null value throws on the comparison; a value
            // equal to NA in any case is shown bare, otherwise the mileage unit is appended, e.g.
            // "120" becomes "120 " followed by mileageUnit.
            String distTravel = mDateWiseData.mileageTravel;
            if (!distTravel.equalsIgnoreCase("NA")) {
                distTravel = mDateWiseData.mileageTravel + " " + mLabels.mileageUnit;
            }
            mViewHolder.distTravelTv.setText(distTravel);
            mViewHolder.stopDurationLabelTv.setText(mLabels.stopDuration);
            // Stop, moving and idle durations are shown as received, with no NA check and no unit.
            mViewHolder.stopDurationTv.setText(mDateWiseData.stopDuration);
            mViewHolder.moveDurationLabelTv.setText(mLabels.movementDuration);
            mViewHolder.moveDurationTv.setText(mDateWiseData.movingDuration);
            mViewHolder.idleDurationLableTv.setText(mLabels.idleDuration);
            mViewHolder.idleDurationTv.setText(mDateWiseData.idleDuration);
            mViewHolder.maxSpeedLabelTv.setText(mLabels.maximumSpeed);
            // Appending "" turns the value into text, so a null prints as "null"; a value equal to
            // NA in any case is shown bare, otherwise the speed unit is appended.
            String maxSpeed = mDateWiseData.maxSpeed + "";
            if (!maxSpeed.equalsIgnoreCase("NA")) {
                maxSpeed += " " + mLabels.speedUnit;
            }
            mViewHolder.maxSpeedTv.setText(maxSpeed);

            return convertView;
        }
    }

    /**
     * Caches one row's caption and value TextViews so recycled rows skip the findViewById lookups.
     */
    private class ListViewHolder {
        TextView dateTv, firstIgnLabelTv, firstIgnTv, lastIgnLabelTv, lastIgnTv, distTravelLabelTv,
                distTravelTv, stopDurationLabelTv, stopDurationTv, moveDurationLabelTv, moveDurationTv,
                idleDurationLableTv, idleDurationTv, maxSpeedLabelTv, maxSpeedTv;
    }
}
