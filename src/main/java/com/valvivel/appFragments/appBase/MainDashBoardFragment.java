/*
 * Shows the dashboard grid and prepares the side drawer. When its view is created it sends two
 * label requests: settings labels into NavItemDataModel with false as the last argument, and
 * dashboard labels into UiDashboardModel with true. The drawer stays locked until navDataCallback
 * sees code "2"; then it is unlocked, the navigation icon is shown and the static listener is
 * told. dashboardLabelsCallback sets the title and web address and builds the grid, whose taps are
 * mapped by position to feature screens, while badge counts are read from the application
 * preferences.
 */
package com.valvivel.appFragments.appBase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.AppUiDataModels.UiDashboardModel;
import com.valvivel.appDataModels.NavItemDataModel;
import com.valvivel.appFragments.geoFence.GeoFenceFragment;
import com.valvivel.appFragments.maintenance.MaintenanceFragment;
import com.valvivel.appFragments.monitorVehicle.MonitorVehicleParentFragment;
import com.valvivel.appFragments.pointOfInterest.POIListFragment;
import com.valvivel.appInterfaces.OnLoadNavDataComplete;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.ViewScaler;

import java.util.ArrayList;

public class MainDashBoardFragment extends AppBaseFragment {

    /**
     * Grid positions, not view ids: the click listener compares them with the tapped position, so
     * they depend on the order populateDashboardItemList gives dashBoardItemList, e.g. the third
     * tile, position 2, opens maintenance.
     */
    private static final int CORE_TRACKING = 0;
    private static final int MONITOR_VEHICLE = 1;
    private static final int MAINTENANCE = 2;
    private static final int POI = 3;
    private static final int FOLLOW_UP = 4;
    private static final int GEO_FENCE = 5;

    /**
     * Static, so one listener is shared by every instance and outlives any one fragment; a new
     * call to the setter replaces the old one, and null means nobody is told.
     */
    private static OnLoadNavDataComplete mOnLoadNavDataComplete;

    private UILabelService mUiLabelService;
    private ViewScaler mViewScaler;

    public static void setOnLoadNavDataComplete(OnLoadNavDataComplete listener) {
        mOnLoadNavDataComplete = listener;
    }


    /**
     * Constructor
     *
     * @return MainDashBoardFragment object
     */
    public static MainDashBoardFragment newInstance() {
        MainDashBoardFragment mMainDashBoardFragment = new MainDashBoardFragment();

        return mMainDashBoardFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here because onViewCreated, which runs later, starts both label requests through
        // mUiLabelService, and the adapter sizes icons with mViewScaler.
        mUiLabelService = new UILabelService(getActivity());
        mViewScaler = new ViewScaler(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before the requests start, since dashboardLabelsCallback later finds the
        // grid through it.
        mAQuery = new AQuery(getActivity(), view);

        // Called first so the drawer lock in getNavigationData happens before either request is
        // sent.
        getNavigationData();
        getDashboardLabels();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden on each start so the top right button stays off whenever the dashboard comes
        // back.
        setTopRightButtonVisibility(false);
    }

    //region get Nav Data

    /**
     * get navigation from drawer webService(so, isShowLoader = false is passed)
     */
    private void getNavigationData() {
        //lock side Drawer until all the page is load
        lockSideNavigation();

        // Passing false here and true for the dashboard labels means only the second request asks
        // for the loader.
        mUiLabelService.getLabel(Constants.UiLabels.FOR_SETTINGS, NavItemDataModel.getInstance(),
                new CallBack(this, "navDataCallback"), false);
    }


    /**
     * callback for uiLabel service
     *
     * @param caller caller method object
     * @param model  model Object
     */
    public void navDataCallback(Object caller, Object model) {

        // Stored before the check, so a failed answer still replaces the singleton's content.
        NavItemDataModel.getInstance().setModel((NavItemDataModel) model);

        // On any code other than "2" nothing else happens: no toast, the drawer stays locked and
        // the listener is not told.
        if (("" + NavItemDataModel.getInstance().response.code).equalsIgnoreCase("2")) {
            // Marked loaded only after code "2", and before the list is built and the listener
            // called.
            NavItemDataModel.getInstance().isDataLoaded = true;
            //populate nav Item List from response data
            NavItemDataModel.getInstance().populateNavItemList();
            //enable side drawer
            unLockSideNavigation();

            //set navigation icon
            setNavigationIcon(true);

            //notify listener that nav data is loaded
            if(mOnLoadNavDataComplete != null){
                // Called after the drawer is unlocked and the nav item list populated, so the
                // listener can rely on both.
                mOnLoadNavDataComplete.onNavDataLoaded();
            }
        }
    }
    //endregion

    //region fragment labels service
    private void getDashboardLabels() {
        mUiLabelService.getLabel(Constants.UiLabels.FOR_DASHBOARD, UiDashboardModel.getInstance(),
                new CallBack(this, "dashboardLabelsCallback"), true);
    }

    /**
     * callback for uiLabel service
     *
     * @param caller caller method object
     * @param model  model Object
     */
    public void dashboardLabelsCallback(Object caller, Object model) {
        UiDashboardModel.getInstance().setModel((UiDashboardModel) model);

        // On code "2" labels is read without a null check, so this path expects a success answer
        // to carry labels.
        if (("" + UiDashboardModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setActionBarTitle("" + UiDashboardModel.getInstance().response.labels.pageTitle);
            setBottomWebAddressBarText("" + UiDashboardModel.getInstance().response.labels.website);

            // The grid gets its adapter only here, so after an error answer it shows no tiles and
            // only the toast appears.
            setDashboardGridAdapter();
        } else {
            //error
            showToast(UiDashboardModel.getInstance().response.message);
        }
    }
    //endregion

    private void setDashboardGridAdapter() {
        //make model before using the array for indicies, its static to app
        UiDashboardModel.getInstance().populateDashboardItemList();
        // The list must be populated before the adapter is made, since the adapter holds this list
        // and counts its entries in getCount.
        mAQuery.id(R.id.dashboardGV).getGridView().setAdapter(
                        new DashboardGridViewAdapter(UiDashboardModel.getInstance().dashBoardItemList)
        );

        mAQuery.id(R.id.dashboardGV).getGridView().setOnItemClickListener(gridItemClickListener);
    }

    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions with no case, 6 or higher, are ignored.
            switch (position) {
                case CORE_TRACKING:
                    // VehicleListFragment serves both core tracking and follow up; the boolean,
                    // true here and false for FOLLOW_UP, tells them apart.
                    AppBaseActivity.replaceFragmentByTag(getActivity(), VehicleListFragment.newInstance(true), true);
                    break;
                case MONITOR_VEHICLE:
                    AppBaseActivity.replaceFragmentByTag(getActivity(), MonitorVehicleParentFragment.newInstance(), true);
                    break;
                case MAINTENANCE:
                    //update task Badge Counter zero
                    AlthurayaTrackingApplication.mPref.setTaskBadgesCount("");
                    AppBaseActivity.replaceFragmentByTag(getActivity(), MaintenanceFragment.newInstance(), true);
                    break;
                case POI:
                    AppBaseActivity.replaceFragmentByTag(getActivity(), POIListFragment.newInstance(), true);
                    break;
                case FOLLOW_UP:
                    AppBaseActivity.replaceFragmentByTag(getActivity(), VehicleListFragment.newInstance(false), true);
                    break;
                case GEO_FENCE:
                    //update geo-fence Badge Counter zero
                    AlthurayaTrackingApplication.mPref.setGeoFenceBadgesCount("");
                    AppBaseActivity.replaceFragmentByTag(getActivity(), GeoFenceFragment.newInstance(), true);
                    break;
            }
        }
    };

    //region Adapter class for dashboard gridView
    private class DashboardGridViewAdapter extends BaseAdapter {

        /**
         * The labels are captured once at construction and used in getView to decide which tile
         * gets which badge.
         */
        private ArrayList<UiDashboardModel.DashBoardItem> mDataList;
        private LayoutInflater mInflater;
        private UiDashboardModel.Labels mLabels;

        public DashboardGridViewAdapter(ArrayList<UiDashboardModel.DashBoardItem> list) {
            mDataList = list;
            mInflater = LayoutInflater.from(getActivity());
            mLabels = UiDashboardModel.getInstance().response.labels;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public UiDashboardModel.DashBoardItem getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridRowViewHolder viewHolder;

            // A new row and its holder are built only when no recycled view is given; the icon is
            // sized here once as a square from ViewScaler with 18 as the width percentage.
            if (convertView == null) {
                viewHolder = new GridRowViewHolder();
                convertView = mInflater.inflate(R.layout.dashboard_grid_item, null, false);

                viewHolder.itemTitleTV = (TextView) convertView.findViewById(R.id.itemTitleTV);
                viewHolder.itemSubTitleTV = (TextView) convertView.findViewById(R.id.itemSubTitleTV);
                viewHolder.itemIconImgV = (ImageView) convertView.findViewById(R.id.itemIconImgV);
                viewHolder.customBadgeText = (TextView) convertView.findViewById(R.id.customBadgeText);

                //set image dimension proportional to device
                int iconSize = mViewScaler.getPixelsFromPercentageOfWidth(18);
                viewHolder.itemIconImgV.getLayoutParams().height = iconSize;
                viewHolder.itemIconImgV.getLayoutParams().width = iconSize;

                convertView.setTag(viewHolder);
            } else {
                // A recycled row brings its holder back through the tag set when it was first
                // inflated.
                viewHolder = (GridRowViewHolder) convertView.getTag();
            }

            //get data from list for current position
            UiDashboardModel.DashBoardItem mData = getItem(position);

            //set data to respective views
            viewHolder.itemTitleTV.setText(mData.itemTitleText);
            viewHolder.itemSubTitleTV.setText(mData.itemSubTitleText);
            viewHolder.itemIconImgV.setImageResource(mData.itemIconRes);

            //set custom Badge Text visibility for item current position
            if (mData.itemTitleText.equalsIgnoreCase(mLabels.alerts)) {
                //show alert badge
                String count = AlthurayaTrackingApplication.mPref.getAlertBadgesCount();
                // The badge is chosen by matching the tile title against the alerts, geo-fencing
                // and maintenance labels, ignoring case; each reads its own count from
                // preferences, and an empty count hides the badge, e.g. "" after the maintenance
                // tile was tapped gives GONE, while "4" shows 4.
                if (!count.isEmpty()) {
                    viewHolder.customBadgeText.setText(count);
                    viewHolder.customBadgeText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.customBadgeText.setVisibility(View.GONE);
                }
            } else if (mData.itemTitleText.equalsIgnoreCase(mLabels.geoFencing)) {
                //show geofence badge
                String count = AlthurayaTrackingApplication.mPref.getGeoFenceBadgesCount();
                if (!count.isEmpty()) {
                    viewHolder.customBadgeText.setText(count);
                    viewHolder.customBadgeText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.customBadgeText.setVisibility(View.GONE);
                }
            } else if (mData.itemTitleText.equalsIgnoreCase(mLabels.maintenance)) {
                //show maintenance badge
                String count = AlthurayaTrackingApplication.mPref.getTaskBadgesCount();
                if (!count.isEmpty()) {
                    viewHolder.customBadgeText.setText(count);
                    viewHolder.customBadgeText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.customBadgeText.setVisibility(View.GONE);
                }
            } else {
                // Every branch sets visibility because a recycled row may still show the badge of
                // the tile it held before.
                viewHolder.customBadgeText.setVisibility(View.GONE);
            }

            return convertView;
        }

    }//end class DashboardGridViewAdapter
    //endregion

    //region gridRow view holder
    private class GridRowViewHolder {
        /**
         * Row view references kept in the tag so getView skips findViewById on reused rows.
         */
        TextView itemTitleTV;
        TextView itemSubTitleTV;
        ImageView itemIconImgV;
        TextView customBadgeText;
    }
    //endregion
}
