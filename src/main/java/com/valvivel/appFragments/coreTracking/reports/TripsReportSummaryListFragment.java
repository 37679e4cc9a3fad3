/*
 * Lists one trip summary per key of the shared TripReportModel singleton's response and opens a
 * signals list for the tapped row's date. onCreate caches the response labels and sets the title,
 * so the model must already hold a response by then. onViewCreated then wires AQuery, the
 * ListView, the adapter and the click listener in that order. The adapter copies the map's keys
 * once and looks each row's detail back up by key, so row order follows the map's key iteration
 * order.
 */
package com.valvivel.appFragments.coreTracking.reports;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.TripReportModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class TripsReportSummaryListFragment extends AppBaseFragment {
    private ListView tripDetailListView;
    private TripReportModel.Labels mLabels;

    /**
     * Resolves the tapped row through the adapter rather than a local list, so it sees the same
     * key-to-detail lookup as the row display. A null detail is ignored. Otherwise the row's date
     * string is the only value passed on to the signals fragment.
     */
    private AdapterView.OnItemClickListener tripDetailItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TripReportModel.TripsDetail mTripsDetail = ((TripDetailListViewAdapter) parent.getAdapter()).getItem(position);
            if(mTripsDetail != null) {
                String mTripDate = mTripsDetail.date;
                AppBaseActivity.replaceFragmentByTag(getActivity(), TripReportSignalsListFragment.newInstance(mTripDate), true);
            }

        }
    };

    public static TripsReportSummaryListFragment newInstance() {

        TripsReportSummaryListFragment instance = new TripsReportSummaryListFragment();

        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once; getView reads these labels for every row's captions and unit suffixes.
        mLabels = TripReportModel.getInstance().response.labels;
        setActionBarTitle(mLabels.pageTitle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trips_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAQuery must exist before initViews, and initViews must run before setTripListAdapter,
        // which dereferences tripDetailListView.
        mAQuery = new AQuery(getActivity(), view);
        initViews();
        setTripListAdapter();
    }

    private void initViews() {
        tripDetailListView = mAQuery.id(R.id.tripsDetailLV).getListView();
    }

    private void setTripListAdapter() {
        tripDetailListView.setAdapter(new TripDetailListViewAdapter());
        tripDetailListView.setOnItemClickListener(tripDetailItemClickListener);
    }

    private class TripDetailListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<String> keys;

        public TripDetailListViewAdapter() {
            mInflater = LayoutInflater.from(getActivity());
            // Keys are copied at construction. Later changes to tripMap do not change getCount,
            // but getItem still reads the live map.
            keys = new ArrayList<>(TripReportModel.getInstance().response.tripMap.keySet());
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public TripReportModel.TripsDetail getItem(int position) {
            // Each call looks the key up in the current map, so it returns null when that key is
            // no longer present.
            return TripReportModel.getInstance().response.tripMap.get(keys.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, not values from the model.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ListViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = mInflater.inflate(R.layout.trip_detail_report_list_item, null, false);

                // Creates a ViewHolder and store references to the children views.
                holder.dateTv = (TextView) convertView.findViewById(R.id.tripDateTv);
                holder.distLabelTv = (TextView) convertView.findViewById(R.id.distLabelTv);
                holder.distTravelTv = (TextView) convertView.findViewById(R.id.distTravelTv);
                holder.maxSpeedLabelTv = (TextView) convertView.findViewById(R.id.maxSpeedLabelTv);
                holder.maxSpeedTv = (TextView) convertView.findViewById(R.id.maxSpeedTv);
                holder.driveTimeLabelTv = (TextView) convertView.findViewById(R.id.driveTimeLabelTv);
                holder.driveTimeTv = (TextView) convertView.findViewById(R.id.driveTimeTv);
                holder.stopTimeLabelTv = (TextView) convertView.findViewById(R.id.stopTimeLabelTv);
                holder.stopTimeTv = (TextView) convertView.findViewById(R.id.stopTimeTv);
                holder.totalTripLableTv = (TextView) convertView.findViewById(R.id.totalTripLableTv);
                holder.totalTripsTv = (TextView) convertView.findViewById(R.id.totalTripsTv);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            TripReportModel.TripsDetail tripsDetail = this.getItem(position);
            holder.dateTv.setText(tripsDetail.date);
            holder.distLabelTv.setText(mLabels.distanceTravel);
            // String concatenation turns the value into text. The unit is appended unless that
            // text equals "0". For example, a value of 12 with unit label U shows "12 U", while 0
            // shows a bare "0".
            String dstTravel = "" + tripsDetail.distanceTraveled;
            if (!dstTravel.equalsIgnoreCase("0")) {
                dstTravel = dstTravel + " " + mLabels.mileageUnit;
            }
            holder.distTravelTv.setText(dstTravel);

            holder.maxSpeedLabelTv.setText(mLabels.maximumSpeed);
            // The speed unit is skipped when the text is "NA" in any letter case, so "na" also
            // stays bare. Any other value gets a space and the unit appended.
            String maxSpeed = "" + tripsDetail.maxSpeed;
            if (!maxSpeed.equalsIgnoreCase("NA")) {
                maxSpeed = maxSpeed + " " + mLabels.speedUnit;
            }
            holder.maxSpeedTv.setText(maxSpeed);
            holder.driveTimeLabelTv.setText(mLabels.driveTime);
            // Drive time, stop time and total trips are shown exactly as stored, with no unit
            // suffix added.
            holder.driveTimeTv.setText(tripsDetail.driveTime);
            holder.stopTimeLabelTv.setText(mLabels.stopTime);
            holder.stopTimeTv.setText(tripsDetail.stopTime);
            holder.totalTripLableTv.setText(mLabels.totalTrips);
            holder.totalTripsTv.setText(tripsDetail.totalTrips);

            return convertView;
        }

    }

    /**
     * Stored as the row view's tag, so a recycled row reuses these references instead of searching
     * its children again.
     */
    private class ListViewHolder {
        TextView avgLabelTv, avgSpeedTv;
        TextView dateTv, distLabelTv, distTravelTv, maxSpeedLabelTv, maxSpeedTv;
        TextView driveTimeLabelTv, driveTimeTv, stopTimeLabelTv, stopTimeTv, totalTripLableTv, totalTripsTv;
    }
}
