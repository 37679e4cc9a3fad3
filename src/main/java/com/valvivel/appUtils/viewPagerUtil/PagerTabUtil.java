/*
 * Supplies the pages and tab views for three ViewPager screens: core tracking with four pages,
 * alerts with three and vehicle monitoring with five. Each list getter clears and refills one
 * reused list with fresh fragment instances. The matching setup method installs a SmartTabLayout
 * tab provider that draws each tab from its position alone. The position constants tie the two
 * together, so a tab's label and icon match the fragment at the same index only while list order
 * and constants agree. Labels are read from the VehicleDetailModel, AllAlertsModel and
 * UserVehiclesModel singletons, either when a list is built or when tabs are created.
 */
package com.valvivel.appUtils.viewPagerUtil;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivel.R;
import com.valvivel.appDataModels.AllAlertsModel;
import com.valvivel.appDataModels.AppUiDataModels.UiAlertsLabelModel;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appDataModels.VehicleDetailModel;
import com.valvivel.appFragments.coreTracking.alerts.AlertsPagerFragment;
import com.valvivel.appFragments.coreTracking.alerts.AllAlertsFragment;
import com.valvivel.appFragments.coreTracking.alerts.ReadAlertsFragment;
import com.valvivel.appFragments.coreTracking.alerts.UnReadAlertsFragment;
import com.valvivel.appFragments.coreTracking.history.CoreTrackingHistoryFragment;
import com.valvivel.appFragments.coreTracking.reports.ReportFragment;
import com.valvivel.appFragments.coreTracking.tracking.CoreTrackingFragment;
import com.valvivel.appFragments.monitorVehicle.MonitorVehicleFragment;
import com.valvivel.appFragments.monitorVehicle.MonitorVehicleParentFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

/**
 * Pager Tab Data Source.
 */
public class PagerTabUtil {

    /**
     * Core Tracking Screen Pager names, add the names whenever new screen adde in Core Tracking
     * Screen. Keep the names in same order in which we attach the tab to view pager.
     */
    private static final int TRACKING = 0;
    private static final int HISTORY = 1;
    private static final int ALERTS = 2;
    private static final int REPORTS = 3;

    /**
     * Sub names for Alerts
     */
    private static final int ALL_ALERTS = 0;
    /**
     * Indexes follow getAlertPagerItemList's order: 0 all, 1 unread (the only tab that can show a
     * badge), 2 read.
     */
    private static final int UNREAD_ALERTS = 1;
    private static final int READ_ALERTS = 2;

    /**
     * Indexes follow getMonitorVehiclePagerItemList's order, from started vehicles at 0 to all
     * vehicles at 4. These are tab positions, separate from the MonitorVehicleParentFragment
     * filter values passed to each page.
     */
    private static final int START_VEHICLES = 0;
    private static final int IDLE_VEHICLES = 1;
    private static final int MOVING_VEHICLES = 2;
    private static final int STOPPED_VEHICLES = 3;
    private static final int ALL_VEHICLES = 4;

    private static PagerTabUtil instance = null;

    /**
     * The three lists are fields reused across calls, so each getter returns the same list object
     * every time, cleared and refilled; a caller still holding an earlier result sees its contents
     * replaced.
     */
    private ArrayList<CoreTrackingPagerItems> coreTrackingPagerItemList = new ArrayList<>();
    private ArrayList<AlertPagerItem> alertPagerItemList = new ArrayList<>();
    private ArrayList<MonitorVehiclesPagerItems> monitorVehiclePagerItemList = new ArrayList<>();

    private PagerTabUtil(){}

    public static PagerTabUtil getInstance(){
        if (instance == null) instance = new PagerTabUtil();
        return instance;
    }

    /**
     * Pass CoreTracking Pager items
     * @return
     */
    public ArrayList<CoreTrackingPagerItems> getCoreTrackingPagerItemList(){
        // Clearing first keeps the list at four items across repeated calls; the fragments are new
        // instances on each call.
        coreTrackingPagerItemList.clear();
        // These fixed titles are stored as pageTitle; the tab views built by
        // setupCoreTrackingTabLayout show VehicleDetailModel labels instead when those labels are
        // loaded.
        coreTrackingPagerItemList.add(getItem("Tracking", CoreTrackingFragment.newInstance()));
        coreTrackingPagerItemList.add(getItem("History", CoreTrackingHistoryFragment.newInstance()));
        coreTrackingPagerItemList.add(getItem("Alerts", AlertsPagerFragment.newInstance(false)));
        coreTrackingPagerItemList.add(getItem("Reports", ReportFragment.newInstance()));
        return coreTrackingPagerItemList;
    }

    /**
     * Builds a fresh holder per call; nothing is cached between calls.
     */
    private CoreTrackingPagerItems getItem(String pagetitle, Fragment fragment){
        CoreTrackingPagerItems items = new CoreTrackingPagerItems();
        items.pageTitle = pagetitle;
        items.pageFragment = fragment;
        return items;
    }

    /**
     * Creates Tab Layout for Core Tracking
     * @param layout
     */
    public void setupCoreTrackingTabLayout(final FragmentActivity context, final  SmartTabLayout layout){
        // A null layout is ignored. The layout keeps the provider and calls it for each page as it
        // builds tabs from the pager adapter, so labels are read at that moment, not when this
        // method runs.
        if (layout != null){
            final LayoutInflater mInflater = LayoutInflater.from(context);
            layout.setCustomTabView(new SmartTabLayout.TabProvider() {
                @Override
                public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                    // A new tab view is inflated for each position, so each tab's text and icon
                    // are set from scratch.
                    View tabView = mInflater.inflate(R.layout.custom_tab_icon_and_text, container, false);
                    TextView titleView = (TextView)tabView.findViewById(R.id.custom_tab_text);
                    TintableImageView imageView = (TintableImageView)tabView.findViewById(R.id.custom_tab_icon);
                    // When the labels are null, the tab keeps the text and icon from the inflated
                    // layout.
                    VehicleDetailModel.Labels mLabels = VehicleDetailModel.getInstance().response.labels;
                    if (mLabels != null) {
                        // A position with no case, such as a fifth page, also keeps the layout's
                        // defaults.
                        switch (position) {
                            case TRACKING:
                                titleView.setText(mLabels.trackingTab);
                                imageView.setImageResource(R.drawable.tracking_icon);
                                break;
                            case HISTORY:
                                titleView.setText(mLabels.historyTab);
                                imageView.setImageResource(R.drawable.history_tab_icon);
                                break;
                            case ALERTS:
                                titleView.setText(mLabels.alertsTab);
                                imageView.setImageResource(R.drawable.alerts_tab_icon);
                                break;
                            case REPORTS:
                                titleView.setText(mLabels.reportTab);
                                imageView.setImageResource(R.drawable.report_tab_icon);
                                break;
                        }
                    }

                    return tabView;
                }
            });
        }
    }

    /**
     * Return Tab Object
     * @param tabtitle
     * @param fragment
     * @return
     */
    private AlertPagerItem getAlertPagerItem(String tabtitle, Fragment fragment){
        AlertPagerItem item = new AlertPagerItem();
        item.tabTitle = tabtitle;
        item.mFragment = fragment;
        return item;
    }

    /**
     * Pass Alert Items
     * @return
     */
    public ArrayList<AlertPagerItem> getAlertPagerItemList(){
        // The labels are dereferenced directly, so AllAlertsModel must already hold a response
        // with labels before this is called.
        UiAlertsLabelModel uiAlertLabel = AllAlertsModel.getInstance().response.labels;

        this.alertPagerItemList.clear();
        // Order must match ALL_ALERTS, UNREAD_ALERTS and READ_ALERTS, because setUpAlertsTabLayout
        // labels tabs by position.
        alertPagerItemList.add(getAlertPagerItem(uiAlertLabel.allAlerts, AllAlertsFragment.newInstance()));
        alertPagerItemList.add(getAlertPagerItem(uiAlertLabel.unreadAlerts, UnReadAlertsFragment.newInstance()));
        alertPagerItemList.add(getAlertPagerItem(uiAlertLabel.readAlerts, ReadAlertsFragment.newInstance()));
        return alertPagerItemList;
    }

    /**
     * Tab Layout for All Alerts with custom layout
     * @param context
     * @param layout
     */
    public void setUpAlertsTabLayout(FragmentActivity context, SmartTabLayout layout){
        if (layout != null){
            final LayoutInflater mInflater = LayoutInflater.from(context);
            layout.setCustomTabView(new SmartTabLayout.TabProvider() {
                @Override
                public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                    // Alert tabs use a text-only layout with a badge view, unlike the
                    // icon-and-text layout of the other two screens.
                    View tabView = mInflater.inflate(R.layout.alert_pager_tab_layout, container, false);
                    TextView tabIconTv = (TextView)tabView.findViewById(R.id.alertTabIconText);
                    TextView badgeTv = (TextView)tabView.findViewById(R.id.customBadgeText);
                    UiAlertsLabelModel uiAlertLabel = AllAlertsModel.getInstance().response.labels;
                    if (uiAlertLabel != null) {
                        switch (position) {
                            case ALL_ALERTS:
                                tabIconTv.setText(uiAlertLabel.allAlerts);
                                badgeTv.setVisibility(View.GONE);
                                break;
                            case UNREAD_ALERTS:
                                tabIconTv.setText(uiAlertLabel.unreadAlerts);
                                // Only the unread tab can show a badge: totalUnread 12 gives "12"
                                // and a visible badge, 1500 gives "999+", and 0 gives an empty
                                // string that hides it.
                                String counts = getUnreadAlertCountText(uiAlertLabel.totalUnread);
                                if (!counts.isEmpty()){
                                    badgeTv.setText(counts);
                                    badgeTv.setVisibility(View.VISIBLE);
                                }else {
                                    badgeTv.setVisibility(View.GONE);
                                }
                                break;
                            case READ_ALERTS:
                                tabIconTv.setText(uiAlertLabel.readAlerts);
                                // The other tabs hide the badge explicitly, whatever its
                                // visibility in the layout.
                                badgeTv.setVisibility(View.GONE);
                                break;
                        }
                    }

                    return tabView;
                }
            });
        }
    }

    /**
     * VEHICLE MONITOR TAB UTIL METHODS
     * @param tabTitle
     * @param fragment
     * @return
     */
    private MonitorVehiclesPagerItems getMonitorVehiclesItems(String tabTitle, Fragment fragment){
        MonitorVehiclesPagerItems items = new MonitorVehiclesPagerItems();
        items.tabTitle = tabTitle;
        items.mFragment = fragment;
        return items;
    }

    /**
     * Vehicles Monitor Pager Items
     * @return
     */
    public ArrayList<MonitorVehiclesPagerItems> getMonitorVehiclePagerItemList(){

        // Dereferenced directly, so UserVehiclesModel must already hold a response with labels
        // before this is called.
        UserVehiclesModel.Labels mLabels = UserVehiclesModel.getInstance().response.labels;
        this.monitorVehiclePagerItemList.clear();
        // Every page is the same fragment class with a different filter constant; the order here
        // must match START_VEHICLES through ALL_VEHICLES.
        monitorVehiclePagerItemList.add(getMonitorVehiclesItems(mLabels.startOnly, MonitorVehicleFragment.newInstance(MonitorVehicleParentFragment.STARTED_FILTER)));
        monitorVehiclePagerItemList.add(getMonitorVehiclesItems(mLabels.idleOnly, MonitorVehicleFragment.newInstance(MonitorVehicleParentFragment.IDLE_FILTER)));
        monitorVehiclePagerItemList.add(getMonitorVehiclesItems(mLabels.movingOnly, MonitorVehicleFragment.newInstance(MonitorVehicleParentFragment.MOVING_FILTER)));
        monitorVehiclePagerItemList.add(getMonitorVehiclesItems(mLabels.stopOnly, MonitorVehicleFragment.newInstance(MonitorVehicleParentFragment.STOPPED_FILTER)));
        monitorVehiclePagerItemList.add(getMonitorVehiclesItems(mLabels.all, MonitorVehicleFragment.newInstance(MonitorVehicleParentFragment.ALL_FILTER)));
        return this.monitorVehiclePagerItemList;
    }

    /**
     * SetUp Vehicle Monitor Pager Fragments
     * @param context
     * @param layout
     */
    public void setUpMonitorVehicleTab(FragmentActivity context, SmartTabLayout layout){
        if (layout != null) {
            final LayoutInflater mInflater = LayoutInflater.from(context);
            layout.setCustomTabView(new SmartTabLayout.TabProvider() {
                @Override
                public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                    // Reuses the core tracking icon-and-text layout, but icons here are set as
                    // background resources, while the core tracking tabs set them as the image.
                    View tabView = mInflater.inflate(R.layout.custom_tab_icon_and_text, container, false);
                    TextView titleView = (TextView) tabView.findViewById(R.id.custom_tab_text);
                    TintableImageView imageView = (TintableImageView) tabView.findViewById(R.id.custom_tab_icon);
                    // Read per tab at creation time; when null, the tab keeps the layout's
                    // defaults, as on the other screens.
                    UserVehiclesModel.Labels mLabels = UserVehiclesModel.getInstance().response.labels;
                    if (mLabels != null) {
                        switch (position) {
                            case START_VEHICLES:
                                titleView.setText(mLabels.startOnly);
                                imageView.setBackgroundResource(R.drawable.start_icon);
                                break;
                            case IDLE_VEHICLES:
                                titleView.setText(mLabels.idleOnly);
                                imageView.setBackgroundResource(R.drawable.idel_icon);
                                break;
                            case MOVING_VEHICLES:
                                titleView.setText(mLabels.movingOnly);
                                imageView.setBackgroundResource(R.drawable.moving_icon);
                                break;
                            case STOPPED_VEHICLES:
                                titleView.setText(mLabels.stopOnly);
                                imageView.setBackgroundResource(R.drawable.stoped_icon);
                                break;
                            case ALL_VEHICLES:
                                titleView.setText(mLabels.all);
                                imageView.setBackgroundResource(R.drawable.all_icon);
                                break;
                        }
                    }
                    return tabView;
                }
            });
        }
    }

    /**
     * Bridge to calculate Unread Alert Text
     * @param count
     * @return
     */
    private String getUnreadAlertCountText(int count){
        // Counts at or below zero pass neither check and return the empty string, which
        // setUpAlertsTabLayout treats as no badge. For example, 999 gives "999" and 1000 gives
        // "999+".
        String tempStr = "";
        if (count > 999) tempStr = "999+";
        if (count > 0 && count <= 999) tempStr = String.valueOf(count);
        return tempStr;
    }

    /**
     * Core Tracking Pager data object
     */
    public class CoreTrackingPagerItems{
        /**
         * Filled by getItem. As a non-static inner class, each instance also holds a reference to
         * the PagerTabUtil singleton.
         */
        public String pageTitle;
        public Fragment pageFragment;
    }

    /**
     * Alerts Tab data object
     */
    public class AlertPagerItem{
        /**
         * Filled by getAlertPagerItem; tabTitle holds the alert label as it was when the list was
         * built.
         */
        public String tabTitle;
        public Fragment mFragment;
    }

    /**
     * Monitor Vehicle Pager Items.
     */
    public class MonitorVehiclesPagerItems {
        /**
         * Same shape as AlertPagerItem, filled by getMonitorVehiclesItems.
         */
        public String tabTitle;
        public Fragment mFragment;
    }
}
