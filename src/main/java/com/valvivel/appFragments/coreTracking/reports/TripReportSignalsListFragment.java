/*
 * Shows the trips recorded on one date, taken from the trip report held in TripReportModel.
 * newInstance puts the date into the fragment arguments. onCreate uses that date as the key into
 * tripMap to fetch the day's trip list and the labels. onViewCreated shows the date and binds the
 * list to an adapter. Each row pairs a localized label with a trip value, and units are added to
 * distance and speeds unless the value reads 0 or NA.
 */
package com.valvivel.appFragments.coreTracking.reports;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.TripReportModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;

import java.util.ArrayList;

/**
 * Reads all of its data from the TripReportModel singleton, so a trip report must already be
 * stored there when this screen is created.
 */
public class TripReportSignalsListFragment extends AppBaseFragment {

    /**
     * Holds the date string that is looked up in tripMap.
     */
    private static final String TRIP_DATE_KEY = "trip_object_key";
    private ListView tripDataLV;
    /**
     * The same list object held by the map entry for date; the adapter shows it as it is.
     */
    private ArrayList<TripReportModel.Trip> tripDataList;
    private TextView dateTv;
    /**
     * Labels from the trip report response, used for the action bar title and for every row
     * caption and unit.
     */
    private TripReportModel.Labels mLabels;
    private String date;

    /*Adapter*/
    private TripSignalListAdapter mTripSignalListAdapter;


    /**
     * The date must be one of tripMap's keys, because onCreate looks it up and reads that entry's
     * trip list directly.
     */
    public static TripReportSignalsListFragment newInstance(String date) {
        TripReportSignalsListFragment fragment = new TripReportSignalsListFragment();
        final Bundle args = new Bundle();
        args.putString(TRIP_DATE_KEY, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get Date Key
        date = getArguments().getString(TRIP_DATE_KEY);
        // The lookup uses the exact date string passed to newInstance, so it has to match the map
        // key's text.
        tripDataList = TripReportModel.getInstance().response.tripMap.get(date).tripDataList;
        mLabels = TripReportModel.getInstance().response.labels;
        // The title is set during onCreate, before the view exists.
        setActionBarTitle(mLabels.pageTitle);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_data_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        //Init Views
        initViews();

        //SetListAdapter
        setTripDataListAdapter();
    }


    private void initViews() {

        tripDataLV = mAQuery.id(R.id.tripDataLV).getListView();
        dateTv = mAQuery.id(R.id.tripDataDateTv).getTextView();
        // The header shows the same date string that was used as the map key.
        dateTv.setText(date);

    }


    private void setTripDataListAdapter() {
        // Built on each view creation from the list fetched in onCreate.
        mTripSignalListAdapter = new TripSignalListAdapter(tripDataList);
        tripDataLV.setAdapter(mTripSignalListAdapter);
    }



    /*TripData list adapter*/
    private class TripSignalListAdapter extends BaseAdapter {

        private ArrayList<TripReportModel.Trip> dataList;
        private LayoutInflater mInflater;

        public TripSignalListAdapter(ArrayList<TripReportModel.Trip> dataList) {
            this.dataList = dataList;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public TripReportModel.Trip getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListRowHolder holder;
            // The twelve TextViews are looked up only when a row is first inflated; recycled rows
            // reuse them through the holder.
            if (convertView == null) {
                holder = new ListRowHolder();
                convertView = mInflater.inflate(R.layout.trip_signal_list_item, null, false);
                holder.startTimeLabelTv = (TextView) convertView.findViewById(R.id.startTimeLabelTv);
                holder.startTimeTv = (TextView) convertView.findViewById(R.id.startTimeTv);
                holder.endTimeLabelTv = (TextView) convertView.findViewById(R.id.endTimeLabelTv);
                holder.endTimeTv = (TextView) convertView.findViewById(R.id.endTimeTv);
                holder.distTravelLabelTv = (TextView) convertView.findViewById(R.id.distTravelLabelTv);
                holder.distTravelTv = (TextView) convertView.findViewById(R.id.distTravelTv);
                holder.maxSpeedLabelTv = (TextView) convertView.findViewById(R.id.maxSpeedLabelTv);
                holder.maxSpeedTv = (TextView) convertView.findViewById(R.id.maxSpeedTv);
                holder.avgSpeedLabelTv = (TextView) convertView.findViewById(R.id.avgSpeedLabelTv);
                holder.avgSpeedTv = (TextView) convertView.findViewById(R.id.avgSpeedTv);
                holder.driveTimeLabelTv = (TextView) convertView.findViewById(R.id.driveTimeLabelTv);
                holder.driveTimeTv = (TextView) convertView.findViewById(R.id.driveTimeTv);
                convertView.setTag(holder);
            } else {
                holder = (ListRowHolder) convertView.getTag();
            }
            TripReportModel.Trip mTrip = getItem(position);
            //Set Datas here
            holder.startTimeLabelTv.setText(mLabels.StartTime);
            // Start, end and drive times are shown as received, with no unit or formatting added.
            holder.startTimeTv.setText(mTrip.startTime);
            holder.endTimeLabelTv.setText(mLabels.endTime);
            holder.endTimeTv.setText(mTrip.endTime);
            holder.distTravelLabelTv.setText(mLabels.distanceTravel);
            // Concatenation turns the distance into text, whether the field is a number or a
            // string. The unit is added unless the text is exactly 0: 12.5 becomes 12.5, a space
            // and mileageUnit, while 0 stays alone.
            String dstTravel = ""+mTrip.distanceTravel;
            if (!dstTravel.equalsIgnoreCase("0")) {
                dstTravel += " " + mLabels.mileageUnit;
            }
            holder.distTravelTv.setText(dstTravel);
            holder.maxSpeedLabelTv.setText(mLabels.maximumSpeed);
            // Speeds follow a different rule: the unit is added unless the text reads NA in any
            // letter case, so 40 shows as 40 plus speedUnit, while NA stays alone.
            String maxSpeed = mTrip.maximumSpeed+"";
            if (!maxSpeed.equalsIgnoreCase("NA")) {
                maxSpeed += " " + mLabels.speedUnit;
            }
            holder.maxSpeedTv.setText(maxSpeed);
            holder.avgSpeedLabelTv.setText(mLabels.averageSpeed);
            // Same NA rule as the maximum speed.
            String avgSpeed = "" +mTrip.averageSpeed;
            if (!avgSpeed.equalsIgnoreCase("NA")) {
                avgSpeed += " " + mLabels.speedUnit;
            }
            holder.avgSpeedTv.setText(avgSpeed);
            holder.driveTimeLabelTv.setText(mLabels.driveTime);
            holder.driveTimeTv.setText(mTrip.driveTime);
            return convertView;
        }
    }


   /**
    * Holds every label and value view of one row and is attached to the row view as its tag.
    */
   private class ListRowHolder {
        /*Trip*/
        TextView startTimeLabelTv, startTimeTv, endTimeLabelTv, endTimeTv;
        TextView distTravelLabelTv, distTravelTv, maxSpeedLabelTv, maxSpeedTv;
        TextView avgSpeedLabelTv, avgSpeedTv, driveTimeLabelTv, driveTimeTv;
    }
}
