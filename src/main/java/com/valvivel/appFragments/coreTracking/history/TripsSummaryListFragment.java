/*
 * Shows one summary row per trip date, read from the TripHistoryModel singleton, which must
 * already hold a response when this fragment is created. onCreate takes the label set from that
 * response and sets the action bar title. onViewCreated binds an AQuery to the root view, finds
 * the list view, and attaches an adapter over the non-null entries of the response's trip map.
 * Each row pairs a caption from the label set with the matching value from its summary entry.
 * Tapping a row opens TripDataListFragment for that entry's date.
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
import com.valvivel.appFragments.appBase.AppBaseFragment;

import java.util.ArrayList;
import java.util.List;

/*
 *        Trip details page, which shows the summary of each entry in the trip map.
 *
 */
public class TripsSummaryListFragment extends AppBaseFragment {

    /**
     * Captions and units for every row, cached in onCreate; getView reads them, so onCreate must
     * have run before any row is drawn.
     */
    private UiHistoryModel mLabels;
    /**
     * Assigned in initViews and used by setTripListAdapter, so initViews has to run first.
     */
    private ListView tripDetailListView;

    public static TripsSummaryListFragment newInstance() {
        TripsSummaryListFragment f = new TripsSummaryListFragment();
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The response and its labels are dereferenced without a check, so a model that has not
        // been filled yet throws here.
        mLabels = TripHistoryModel.getInstance().response.labels;
        setActionBarTitle(mLabels.pageTitle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trips_detail, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The mAQuery field comes from AppBaseFragment; scoping it to rootView makes the id
        // lookups below search only this fragment's layout.
        mAQuery = new AQuery(getActivity(), rootView);

        initViews();

        setTripListAdapter();
    }

    private void initViews() {

        // getListView casts the found view, so the layout must hold a ListView with this id.
        tripDetailListView = mAQuery.id(R.id.tripsDetailLV).getListView();

    }

    /*
     * Adding trip details (trips detail) to list
      */
    private void setTripListAdapter() {

        // A new adapter is built each time the view is created, and the constructor copies the
        // map's keys at that moment; keys added to the map later show up only when a new adapter
        // is set.
        tripDetailListView.setAdapter(new TripDetailListViewAdapter());
        tripDetailListView.setOnItemClickListener(tripDetailItemClickListener);
    }

    /*
     * Callback for list view item on clicking trip detail list views
      */
    private AdapterView.OnItemClickListener tripDetailItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // getItem reads the map as it is now, so it returns null if that key's value
                    // was removed or cleared after the adapter was built; the check below skips
                    // such a tap.
                    TripHistoryModel.TripsDetail mTripsDetail =
                            ((TripDetailListViewAdapter) parent.getAdapter()).getItem(position);

                    if (mTripsDetail != null) {
                        String mTripDate = mTripsDetail.date;
                        // Only the date string is handed to the next page, which identifies the
                        // selected entry by that date.
                        AppBaseActivity.replaceFragmentByTag(getActivity(), TripDataListFragment.newInstance(mTripDate), true);
                    }
                }
            };

    /**
     * Rows follow the iteration order of the trip map's key set, since the constructor copies keys
     * in that order.
     */
    private class TripDetailListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<String> keys;

        public TripDetailListViewAdapter() {
            mInflater = LayoutInflater.from(getActivity());
            // The keys are copied once into a list so each position maps to a fixed key; getCount
            // uses this copy, while getItem looks the key up in the map as it is now. A key with
            // no value has no summary to draw, so it gets no row.
            keys = new ArrayList<String>();
            for (String key : TripHistoryModel.getInstance().response.tripMap.keySet()) {
                if (TripHistoryModel.getInstance().response.tripMap.get(key) != null)
                    keys.add(key);
            }
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public TripHistoryModel.TripsDetail getItem(int position) {
            // Looks up the live map value for the fixed key at this position, so the result can be
            // null if the map changed after construction.
            return TripHistoryModel.getInstance().response.tripMap.get(keys.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder mViewHolder;
            // View-holder reuse: a new row is inflated and its TextViews looked up once, then
            // cached in the tag; recycled rows take the cached views from the tag.
            if (convertView == null) {
                mViewHolder = new ListViewHolder();

                // Inflated without a parent, so the inflater does not apply the item root's
                // layout_ attributes.
                convertView = mInflater.inflate(R.layout.trip_detail_list_item, null, false);
                mViewHolder.dateTv = (TextView) convertView.findViewById(R.id.tripDateTv);
                mViewHolder.avgLabelTv = (TextView) convertView.findViewById(R.id.avgLabelTv);
                mViewHolder.avgSpeedTv = (TextView) convertView.findViewById(R.id.avgSpeedTv);
                mViewHolder.distLabelTv = (TextView) convertView.findViewById(R.id.distLabelTv);
                mViewHolder.distTravelTv = (TextView) convertView.findViewById(R.id.distTravelTv);
                mViewHolder.maxSpeedLabelTv = (TextView) convertView.findViewById(R.id.maxSpeedLabelTv);
                mViewHolder.maxSpeedTv = (TextView) convertView.findViewById(R.id.maxSpeedTv);
                mViewHolder.driveTimeLabelTv = (TextView) convertView.findViewById(R.id.driveTimeLabelTv);
                mViewHolder.driveTimeTv = (TextView) convertView.findViewById(R.id.driveTimeTv);
                mViewHolder.stopTimeLabelTv = (TextView) convertView.findViewById(R.id.stopTimeLabelTv);
                mViewHolder.stopTimeTv = (TextView) convertView.findViewById(R.id.stopTimeTv);
                mViewHolder.totalTripLableTv = (TextView) convertView.findViewById(R.id.totalTripLableTv);
                mViewHolder.totalTripsTv = (TextView) convertView.findViewById(R.id.totalTripsTv);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ListViewHolder) convertView.getTag();
            }

            // Not null-checked; the constructor's filter keeps null values out unless the map
            // changes after the adapter is built.
            TripHistoryModel.TripsDetail mTripsDetail = getItem(position);

            // Adding Trips details to list
            mViewHolder.dateTv.setText(mTripsDetail.date);
            mViewHolder.avgLabelTv.setText(mLabels.averageSpeed);

            // Appending "" turns the value into text, so a null prints as "null"; a value equal to
            // NA in any case is shown bare, otherwise the unit is appended, e.g. 42 with speedUnit
            // "km/h" shows "42 km/h".
            String avgSpeed = mTripsDetail.averageSpeed + "";
            if (!avgSpeed.equalsIgnoreCase("NA")) {
                avgSpeed += " " + mLabels.speedUnit;
            }
            mViewHolder.avgSpeedTv.setText(avgSpeed);
            mViewHolder.distLabelTv.setText(mLabels.distanceTravel);

            // Same NA rule as the average speed, using the mileage unit, e.g. 15.5 becomes "15.5 "
            // followed by mileageUnit.
            String distTravel = mTripsDetail.distanceTraveled + "";
            if (!distTravel.equalsIgnoreCase("NA")) {
                distTravel += " " + mLabels.mileageUnit;
            }
            mViewHolder.distTravelTv.setText(distTravel);
            mViewHolder.maxSpeedLabelTv.setText(mLabels.maximumSpeed);

            // Same NA rule again, with the speed unit.
            String maxSpeed = mTripsDetail.maxSpeed + "";
            if (!maxSpeed.equalsIgnoreCase("NA")) {
                maxSpeed += " " + mLabels.speedUnit;
            }
            mViewHolder.maxSpeedTv.setText(maxSpeed);
            mViewHolder.driveTimeLabelTv.setText(mLabels.driveTime);
            // Drive time, stop time and trip count are shown as received, with no NA check and no
            // unit.
            mViewHolder.driveTimeTv.setText(mTripsDetail.totalDriveTime);
            mViewHolder.stopTimeLabelTv.setText(mLabels.stopTime);
            mViewHolder.stopTimeTv.setText(mTripsDetail.totalStopTime);
            mViewHolder.totalTripLableTv.setText(mLabels.totalTrips);
            mViewHolder.totalTripsTv.setText(mTripsDetail.totalTrip);

            return convertView;
        }
    }

    /**
     * Caches one row's label and value TextViews so recycled rows skip the findViewById lookups.
     */
    private class ListViewHolder {
        TextView dateTv, avgLabelTv, avgSpeedTv, distLabelTv, distTravelTv, maxSpeedLabelTv,
                maxSpeedTv, driveTimeLabelTv, driveTimeTv, stopTimeLabelTv, stopTimeTv,
                totalTripLableTv, totalTripsTv;
    }
}
