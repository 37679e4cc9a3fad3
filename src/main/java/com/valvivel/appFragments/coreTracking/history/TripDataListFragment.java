/*
 * Lists the trips recorded on one date, looked up from the TripHistoryModel singleton by the date
 * passed as an argument, and shows each trip's times, distance and speeds in a row. Tapping a row
 * stores that trip in AppDataUtil and then opens HistoryMapFragment in trip mode, which reads the
 * trip back from there during its onCreate. The nested adapter binds each TripData to a recycled
 * row through a view holder.
 */
package com.valvivel.appFragments.coreTracking.history;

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
import com.valvivel.appDataModels.AppUiDataModels.UiHistoryModel;
import com.valvivel.appDataModels.TripHistoryModel;
import com.valvivel.appDataModels.TripHistoryModel.Trip;
import com.valvivel.appDataModels.TripHistoryModel.TripData;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appUtils.AppDataUtil;

import java.util.ArrayList;

/**
 * This class represent all trip data.
 *
 */
public class TripDataListFragment extends AppBaseFragment
{
    /**
     * Holds the date string used to look up that day's trips.
     */
    private static final String TRIP_DATE_KEY = "trip_object_key";

    /**
     * Holds the same list object taken from the model's trip map, and the adapter uses that same
     * reference.
     */
    private ArrayList<TripData> tripDataList;
    private ListView tripDataLV;
    private TextView dateTv;
    private TripSignalListAdapter mTripSignalListAdapter;
    private String date;

    private UiHistoryModel mLabels;

    //New instance of this fragment.
    public static TripDataListFragment newInstance(String date)
    {
        TripDataListFragment fragment = new TripDataListFragment();
        Bundle args = new Bundle();
        args.putString(TRIP_DATE_KEY, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        date = getArguments().getString(TRIP_DATE_KEY);
        // The date must be a key in tripMap; a date with no entry gives null here and fails when
        // tripDataList is read.
        tripDataList = TripHistoryModel.getInstance().response.tripMap.get(date).tripDataList;
        mLabels = TripHistoryModel.getInstance().response.labels;
        setActionBarTitle(mLabels.pageTitle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_data_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);
        initViews();
        setTripDataListAdapter();
    }

    /**
     * Initialise all views
     */
    private void initViews()
    {
        tripDataLV = mAQuery.id(R.id.tripDataLV).getListView();
        dateTv = mAQuery.id(R.id.tripDataDateTv).getTextView();
        dateTv.setText(date);
    }

    /**
     * Set adapter on list view.
     */
    private void setTripDataListAdapter()
    {
        mTripSignalListAdapter = new TripSignalListAdapter(tripDataList);
        tripDataLV.setAdapter(mTripSignalListAdapter);
        tripDataLV.setOnItemClickListener(tripDataListItemClickListener);
    }

    /**
     * List Item click listener
     */
    private AdapterView.OnItemClickListener tripDataListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes straight into the adapter's list, because getItemId simply
            // returns the position.
            TripData tripData = mTripSignalListAdapter.getItem(position);
            // The trip must be stored before HistoryMapFragment is created, since its onCreate
            // reads it from AppDataUtil.
            AppDataUtil.getInstance().setTripData(tripData);
            AppBaseActivity.replaceFragmentByTag(getActivity(), HistoryMapFragment.newInstance(false), true);
        }
    };

    /*
    * TripSignalListAdapter is a private nested class that extend base adapter class
    *
    */
    private class TripSignalListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private ArrayList<TripData> dataList;

        /**
         * Takes the list as given, with no copy, so getCount and getItem reflect that list's
         * current contents.
         */
        public TripSignalListAdapter(ArrayList<TripData> list)
        {
            mInflater = LayoutInflater.from(getActivity());
            dataList = list;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public TripData getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ListRowHolder holder;

            // A row is inflated only when there is no recycled view. The holder is kept in the
            // view's tag, so the findViewById lookups run once per row view rather than once per
            // bind.
            if (convertView == null)
            {
                holder = new ListRowHolder();
                convertView = mInflater.inflate(R.layout.trip_signal_list_item, null, false);

                holder.startTimeLabelTv = (TextView) convertView.findViewById(R.id.startTimeLabelTv);
                holder. startTimeTv = (TextView) convertView.findViewById(R.id.startTimeTv);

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
            }
            else {
                holder = (ListRowHolder) convertView.getTag();
            }

            // Every bind resets all twelve texts, so a recycled row never keeps values from the
            // trip it showed before.
            Trip mTrip = getItem(position).mTrip;

            holder.startTimeLabelTv.setText(mLabels.StartTime);
            holder.startTimeTv.setText(mTrip.startTime);

            holder.endTimeLabelTv.setText(mLabels.endTime);
            holder.endTimeTv.setText(mTrip.endTime);

            holder.distTravelLabelTv.setText(mLabels.distanceTravel);
            // Appending "" turns the value into text of any type. The unit is appended unless that
            // text is "NA" in any case, so 12.5 becomes "12.5 <mileageUnit>" while "NA" stays
            // "NA".
            String distTravel = mTrip.distanceTravel + "";
            if (!distTravel.equalsIgnoreCase("NA"))
                distTravel = distTravel + " " + mLabels.mileageUnit;
            holder.distTravelTv.setText(distTravel);

            holder.maxSpeedLabelTv.setText(mLabels.maximumSpeed);
            String maxSpeed = mTrip.maximumSpeed + "";
            // Same rule as the distance: a speed is shown with speedUnit appended unless it reads
            // "NA".
            if (!maxSpeed.equalsIgnoreCase("NA"))
                maxSpeed = maxSpeed + " " + mLabels.speedUnit;
            holder.maxSpeedTv.setText(maxSpeed);

            holder.avgSpeedLabelTv.setText(mLabels.averageSpeed);
            String avgSpeed = mTrip.averageSpeed + "";
            if (!avgSpeed.equalsIgnoreCase("NA"))
                avgSpeed = avgSpeed + " " + mLabels.speedUnit;
            holder.avgSpeedTv.setText(avgSpeed);

            holder.driveTimeLabelTv.setText(mLabels.driveTime);
            // Drive time is shown as given, with no unit label appended.
            holder.driveTimeTv.setText(mTrip.driveTime);

            return convertView;
        }
    }

    /*
* Cache row holder
*/
    private class ListRowHolder
    {
        /**
         * Six label and value pairs per row; each label comes from mLabels and each value from the
         * row's Trip.
         */
        TextView startTimeLabelTv, startTimeTv, endTimeLabelTv, endTimeTv, distTravelLabelTv, distTravelTv, maxSpeedLabelTv,
                maxSpeedTv, avgSpeedLabelTv, avgSpeedTv, driveTimeLabelTv, driveTimeTv;
    }


}
