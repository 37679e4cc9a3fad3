/*
 * Shows the user's vehicles from UserVehicleService in a searchable list and keeps that list fresh
 * by polling. Each answer lands in vehicleListCallback, which stores it in the shared
 * UserVehiclesModel singleton. It then rebuilds the adapter from either the full list or the
 * prefix-matched search list. When no search is typed and the screen is resumed, it also schedules
 * refreshingRunnable after the server's refreshInterval. Typing stops the polling; clearing the
 * field, a manual refresh or onResume can start it again. Tapping a row stores its tracker id in
 * AppDataUtil and opens the core tracking or the follow-up screen, chosen by the flag given to
 * newInstance.
 */
package com.valvivel.appFragments.appBase;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appFragments.followUp.FollowUpFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UserVehicleService;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.Util;

import java.util.ArrayList;

public class VehicleListFragment extends AppBaseFragment
        implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the coreTracking flag that onCreate reads back.
     */
    private static final String DIRECTION_KEY = "direction_key";

    private EditText edtVehicleSearch;

    /**
     * True sends row taps to CoreTrackingParentFragment; false sends them to FollowUpFragment and
     * also stores the whole vehicle.
     */
    private boolean isFromCoreTracking;

    private ListView mVehicleLv;

    /**
     * Set before timed and manual fetches so the callback leaves the action bar title alone; the
     * callback clears it again.
     */
    private boolean isRefreshing = false;

    /**
     * Null means polling is stopped: stopRefreshing nulls it, refreshList recreates it, and
     * onResume tests it.
     */
    private Handler mHandler;

    /**
     * The full list is re-read from the model on every rebuild; the search list holds the prefix
     * matches of the typed text.
     */
    private ArrayList<UserVehiclesModel.Vehicle> mVehicleArrayList, mVehicleSearchList;

    private VehicleListAdapter mVehicleListAdapter;
    //Service
    private UserVehicleService mUserVehicleService;

    /**
     * Each run fetches once without a progress dialog. The callback then schedules the next run,
     * so the polling chain lasts only while responses keep arriving with code 2 while the list is
     * shown and no search is typed.
     */
    private Runnable refreshingRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("Refreshing...");
            isRefreshing = true;
            getUserVehicleList(false);
        }
    };

    private TextWatcher vehicleSearchTextListener = new TextWatcher() {

        // Length captured in onTextChanged and read in afterTextChanged, so both callbacks choose
        // the same mode for one edit.
        int textCount = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Clears the current search list in place. If text remains, onTextChanged swaps in a
            // fresh list; if the field is now empty, afterTextChanged shows the full list instead.
            mVehicleSearchList.clear();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textCount = s.toString().length();
            if (textCount > 0) {
                //Stop refreshing for search mode
                stopRefreshing();
                mVehicleSearchList = performSearch(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (textCount > 0) {
                setVehicleListAdapter(true);
            } else {
                // An empty field returns to the full list and restarts the polling that typing
                // stopped.
                setVehicleListAdapter(false);
                refreshList();
            }
        }
    };

    public static VehicleListFragment newInstance(boolean coreTracking) {
        VehicleListFragment instance = new VehicleListFragment();
        Bundle args = new Bundle();
        args.putBoolean(DIRECTION_KEY, coreTracking);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserVehicleService = new UserVehicleService(getActivity());

        mHandler = new Handler();

        mVehicleSearchList = new ArrayList<>();

        // Needs the arguments Bundle that newInstance sets; the flag fixes where row taps lead.
        isFromCoreTracking = getArguments().getBoolean(DIRECTION_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);
        initView();

        // The first fetch shows a progress dialog, and because isRefreshing is still false its
        // answer also sets the page title.
        getUserVehicleList(true);

        setTopRightButton(R.drawable.refresh_icon, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTopRightButtonVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending timed run and nulls the handler, which lets onResume restart
        // polling.
        stopRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the polling that onPause stopped, unless a search is typed.
        if (mHandler == null && edtVehicleSearch.getText().length() == 0) {
            refreshList();
        }
    }

    private void initView() {
        mVehicleLv = mAQuery.id(R.id.vehicleListView).getListView();
        edtVehicleSearch = mAQuery.id(R.id.edtVehicleSrch).getEditText();
        mAQuery.id(R.id.llSearch).clicked(this);

        edtVehicleSearch.addTextChangedListener(vehicleSearchTextListener);
    }

    /**
     * progress chooses whether the service shows a progress dialog. The answer is delivered to
     * vehicleListCallback, which is named here as a string, so that method's name must match it.
     */
    private void getUserVehicleList(boolean progress) {
        mUserVehicleService.getVehicleList(
                new CallBack(this, "vehicleListCallback"), progress);
    }

    /**
     * Only a response code of 2 updates the list; the code is compared as text, so a numeric or
     * string 2 both match. Any other code shows the response message as a toast and schedules no
     * further poll, so polling ends there.
     */
    public void vehicleListCallback(Object caller, Object model) {
        UserVehiclesModel.getInstance().setModel((UserVehiclesModel) model);

        if (("" + UserVehiclesModel.getInstance().response.code)
                .equalsIgnoreCase("2")) {

            if (!isRefreshing) {
                // Only non-refresh fetches, such as the first load, set the title.
                setActionBarTitle(UserVehiclesModel.getInstance().response.labels.pageTitle);
            }
            isRefreshing = false;
            if (edtVehicleSearch.getText().length() > 0) {
                // A typed search keeps its rows, matched in the new list, and polling stays off.
                mVehicleSearchList = performSearch(edtVehicleSearch.getText().toString());
                setVehicleListAdapter(true);
            } else {
                setVehicleListAdapter(false);
                // An answer that comes after the screen was left starts no timer.
                if (isResumed()) {
                    refreshList();
                }
            }
        } else {
            showToast(UserVehiclesModel.getInstance().response.message);
        }

    }

    /**
     * refreshInterval is in seconds. For example, 30 gives a delay of 30000 ms. A run still
     * pending is replaced, so two answers close together (a timed and a manual fetch) keep one
     * polling chain.
     */
    private void refreshList() {
        // A refreshInterval of 0 posts the next fetch with no delay.
        long delayTime = UserVehiclesModel.getInstance().response.refreshInterval * 1000;
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.removeCallbacks(refreshingRunnable);
        mHandler.postDelayed(refreshingRunnable, delayTime);
    }

    /**
     * Setting the handler to null marks polling as stopped; onResume reads it so. Both
     * refreshList and onCreate can recreate it.
     */
    private void stopRefreshing() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshingRunnable);
            mHandler = null;
        }
    }

    private void setVehicleListAdapter(boolean isSearch) {
        mVehicleListAdapter = null;
        if (isSearch) {
            // The adapter wraps the mVehicleSearchList object itself, so clearing that list in
            // beforeTextChanged empties the rows on screen until a new adapter replaces it.
            mVehicleListAdapter = new VehicleListAdapter(mVehicleSearchList);
        } else {
            // Re-read from the model on each rebuild, so the latest answer's vehicles are shown.
            mVehicleArrayList = UserVehiclesModel.getInstance().response.vehicleList;
            mVehicleListAdapter = new VehicleListAdapter(mVehicleArrayList);
        }
        mVehicleLv.setAdapter(mVehicleListAdapter);
        // The listener reads rows through the installed adapter, so it works the same in search
        // and full modes.
        mVehicleLv.setOnItemClickListener(mVehicleListItemClickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSearch:
                // Tapping the search row focuses the field and opens the keyboard.
                edtVehicleSearch.requestFocus();
                Util.showKeyboard(edtVehicleSearch);
                break;

            case R.id.actonBarTopRightImgV:
                // Cancels any pending timed refresh first; a timed request already in flight is
                // answered too, and refreshList keeps the two answers to one polling chain.
                stopRefreshing();
                isRefreshing = true;
                getUserVehicleList(true);
                break;
        }
    }

    private AdapterView.OnItemClickListener mVehicleListItemClickListener = new AdapterView
            .OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taken from whichever adapter is installed, so in search mode the position indexes
            // the filtered list, not the full one.
            UserVehiclesModel.Vehicle vehicle = ((VehicleListAdapter) parent.getAdapter())
                    .getItem(position);
            if (isFromCoreTracking) {
                AppDataUtil.getInstance().setTrackerId(vehicle.TRACKER_GUID);
                AppBaseActivity.replaceFragmentByTag(getActivity(),
                        CoreTrackingParentFragment.newInstance(), true);
            } else {
                AppDataUtil.getInstance().setTrackerId(vehicle.TRACKER_GUID);
                AppDataUtil.getInstance().setSelectedVehicle(vehicle);
                AppBaseActivity.replaceFragmentByTag(getActivity(),
                        FollowUpFragment.newInstance(), true);
            }
        }
    };


    /**
     * Shows the list it is given without copying it; one adapter is built per rebuild and replaces
     * the previous one.
     */
    private class VehicleListAdapter extends BaseAdapter {

        ArrayList<UserVehiclesModel.Vehicle> dataList;

        LayoutInflater mInflater;

        UserVehiclesModel.Labels labels;

        VehicleListAdapter(ArrayList<UserVehiclesModel.Vehicle> list) {
            dataList = list;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public UserVehiclesModel.Vehicle getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Labels are re-read for each row, so a newer answer's labels apply to rows drawn
            // after it.
            labels = UserVehiclesModel.getInstance().response.labels;
            UserVehiclesModel.Vehicle vehicle = getItem(position);

            ListRowViewHolder holder;

            // Inflation and view lookups happen only for new rows; recycled rows reuse the holder
            // kept in their tag.
            if (convertView == null) {

                holder = new ListRowViewHolder();

                convertView = mInflater.inflate(R.layout.user_vehicle_list_item,
                        null, false);

                holder.carStateImgV = (ImageView) convertView
                        .findViewById(R.id.imgCarStatus);

                holder.carNameTv = (TextView) convertView
                        .findViewById(R.id.carNameTv);

                holder.dateTv = (TextView) convertView
                        .findViewById(R.id.dateTv);

                holder.timeTv = (TextView) convertView
                        .findViewById(R.id.timeTv);

                convertView.setTag(holder);

            } else {
                holder = (ListRowViewHolder) convertView.getTag();
            }

            holder.carNameTv.setText(vehicle.TrackerName);
            // Compared case-insensitively, so "ON" and "on" give green, and any other value gives
            // red.
            boolean engineOn = vehicle.Engine.equalsIgnoreCase("On");
            if (engineOn) {
                holder.carStateImgV.setImageResource(R.drawable.car_state_bg_green);
            } else {
                holder.carStateImgV.setImageResource(R.drawable.car_state_bg_red);
            }
            // Each line is a server-supplied label followed by the vehicle's value, for example
            // "Date: " plus vehicle.Date.
            holder.dateTv.setText(labels.date + ": " + vehicle.Date);
            holder.timeTv.setText(labels.time + ": " + vehicle.Time);
            return convertView;
        }
    }

    private class ListRowViewHolder {
        ImageView carStateImgV;

        TextView timeTv, dateTv, carNameTv;
    }

    /**
     * Case-insensitive prefix match on TrackerName over the model's full list, returning a new
     * list each call. For example, "ab" matches "Abc truck" but not "Cab". Callers pass only
     * non-empty text.
     */
    private ArrayList<UserVehiclesModel.Vehicle> performSearch(String keyWords) {

        ArrayList<UserVehiclesModel.Vehicle> tempList = new ArrayList<>();

        for (UserVehiclesModel.Vehicle vehicle : UserVehiclesModel.getInstance().response.vehicleList) {
            String trackerName = vehicle.TrackerName;

            if (trackerName.toLowerCase().startsWith(keyWords.toLowerCase())) {
                tempList.add(vehicle);
            }
        }

        return tempList;
    }
}
