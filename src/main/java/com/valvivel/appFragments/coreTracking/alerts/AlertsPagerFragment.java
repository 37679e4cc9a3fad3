/*
 * Fetches the alert list once, and when the answer succeeds, builds a tab pager whose pages are
 * fragments taken from PagerTabUtil. The dashboard flag comes in through the fragment arguments
 * and is copied into the shared preference. The tab fragments read that preference, so they know
 * whether to show the search box and which tracker to filter by. Each time a tab is shown, that
 * tab's fragment is registered as the back-press handler. The screen title comes from the labels
 * in the shared AllAlertsModel, once that model has been filled.
 */
package com.valvivel.appFragments.coreTracking.alerts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appDataModels.AllAlertsModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.AlertService;
import com.valvivel.appServices.CallBack;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.CustomViews.NonSwipeAbleViewPager;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.viewPagerUtil.PagerTabUtil;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

/**
 * Hosts the alert tabs in a view pager.
 */

public class AlertsPagerFragment extends AppBaseFragment {

    /**
     * Bundle key for the dashboard flag; newInstance writes it and onCreate reads it back with a
     * default of false.
     */
    private static String FROM_DASHBOARD_KEY = "from_dashboard";

    private AlertService mAlertService;
    private NonSwipeAbleViewPager viewPager;
    private SmartTabLayout viewPagerTab;
    private ArrayList<PagerTabUtil.AlertPagerItem> pagesList;
    private AlertsPagerFragment.ViewPagerFragmentAdapter mViewPagerFragmentAdapter;
    private boolean isFromDashBoard = false;

    /**
     * Use this factory rather than the constructor, because onCreate reads the flag from the
     * arguments set here.
     */
    public static AlertsPagerFragment newInstance(boolean fromDashBoard) {
        AlertsPagerFragment instance = new AlertsPagerFragment();
        Bundle args = new Bundle();
        args.putBoolean(FROM_DASHBOARD_KEY, fromDashBoard);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlertService = new AlertService(getActivity());
        // getArguments() is only set through newInstance, so building the fragment any other way
        // leaves no Bundle to read. The preference written next is what AllAlertsFragment later
        // reads in initView and in its own getAllAlerts.
        isFromDashBoard = getArguments().getBoolean(FROM_DASHBOARD_KEY, false);
        AlthurayaTrackingApplication.mPref.setAlertFromDashboard(isFromDashBoard);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alert_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAQuery = new AQuery(getActivity(), view);
        // Written again each time the view is (re)built: on Back from the drawer's Alerts the tabs
        // come back with the flag that pager wrote.
        AlthurayaTrackingApplication.mPref.setAlertFromDashboard(isFromDashBoard);

        initViews();

        getAllAlerts();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A dashboard launch sends the literal tracker id "NULL", so the request is not narrowed to
     * one tracker; otherwise the current tracker id from AppDataUtil is sent.
     */
    public void getAllAlerts() {
        String trackerId = "NULL";
        if (!isFromDashBoard) {
            trackerId = AppDataUtil.getInstance().getTrackerId();
        }
        // Keyword "0" is the same value AllAlertsFragment sends for an empty search box; start
        // record "0" and limit "20" ask for the first page. The string "allAlertsCallback" names
        // the method below, so the two must stay in step.
        mAlertService.getAlerts("0", AlertService.ALL_ALERTS, "0", "20", trackerId, AllAlertsModel.getInstance(), new CallBack(this, "allAlertsCallback"), true);
    }

    /**
     * The answer is stored in the shared singleton before any check, so the tab fragments and
     * getPageTitle read the same data. The code is compared as text, so a numeric 2 and a string
     * "2" both pass as success. On any other code no pager is built, and the title is still set
     * when opened from the dashboard.
     */
    public void allAlertsCallback(Object caller, Object model) {
        AllAlertsModel.getInstance().setModel((AllAlertsModel) model);
        if ((AllAlertsModel.getInstance().response.code + "").equalsIgnoreCase("2")) {
            setUpViewPager();
        }

        if (isFromDashBoard) {
            setActionBarTitle(getPageTitle());
        }
    }

    private void initViews() {
        viewPager = (NonSwipeAbleViewPager) mAQuery.id(R.id.alertPager).getView();
        viewPagerTab = (SmartTabLayout) mAQuery.id(R.id.viewPagerTab).getView();
    }

    /**
     * Runs only after a successful answer, so the tab fragments find the shared model already
     * filled. The adapter uses the child fragment manager because the pages are nested inside this
     * fragment.
     */
    private void setUpViewPager() {
        PagerTabUtil.getInstance().setUpAlertsTabLayout(getActivity(), viewPagerTab);
        pagesList = PagerTabUtil.getInstance().getAlertPagerItemList();
        mViewPagerFragmentAdapter = new AlertsPagerFragment.ViewPagerFragmentAdapter(getChildFragmentManager(), pagesList);
        viewPager.setAdapter(mViewPagerFragmentAdapter);
        viewPagerTab.setViewPager(viewPager);

        // The listener is set on the tab layout, which passes on the pager's page events after
        // setViewPager has linked the two.
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.log("page Selected position ::: " + position);
                // Each selected page re-registers its own fragment, so Back always goes to the tab
                // on screen.
                Fragment caller = pagesList.get(position).mFragment;
                setBackListener(caller);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Logger.log("viewPager.getCurrentItem() ::: " + viewPager.getCurrentItem());
        // onPageSelected does not fire for the page shown at start, so the current page, normally
        // index 0, is registered here by hand.
        Fragment caller = pagesList.get(viewPager.getCurrentItem()).mFragment;
        setBackListener(caller);

    }

    /**
     * Passes the call on by type; a page of any other type leaves the earlier back listener in
     * place.
     */
    private void setBackListener(Fragment caller) {
        if (caller instanceof AllAlertsFragment) {
            ((AllAlertsFragment) caller).setBackListener();
        } else if (caller instanceof UnReadAlertsFragment) {
            ((UnReadAlertsFragment) caller).setBackListener();
        } else if (caller instanceof ReadAlertsFragment) {
            ((ReadAlertsFragment) caller).setBackListener();
        }
    }

    /**
     * Refreshes the title whenever this fragment becomes the visible menu owner; before the first
     * answer arrives, getPageTitle gives an empty string.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            setActionBarTitle(getPageTitle());
        }
    }

    /**
     * Returns "" unless the response, its labels and a non-empty pageTitle are all present.
     */
    private String getPageTitle() {
        String pageTitle = "";
        if (AllAlertsModel.getInstance().response != null && AllAlertsModel.getInstance().response.labels != null && AllAlertsModel.getInstance().response.labels.pageTitle != null && !AllAlertsModel.getInstance().response.labels.pageTitle.isEmpty()) {
            pageTitle = AllAlertsModel.getInstance().response.labels.pageTitle;
        }
        return pageTitle;
    }

    /**
     * Hands out the fragments already built in the list instead of creating new ones, so the
     * position indexes of getItem, the tab titles and the page-change listener all point at the
     * same objects.
     */
    private class ViewPagerFragmentAdapter extends FragmentPagerAdapter {

        private ArrayList<PagerTabUtil.AlertPagerItem> pagesList;

        public ViewPagerFragmentAdapter(FragmentManager fm, ArrayList<PagerTabUtil.AlertPagerItem> list) {
            super(fm);
            pagesList = list;
        }

        @Override
        public Fragment getItem(int position) {
            return pagesList.get(position).mFragment;
        }

        @Override
        public int getCount() {
            return pagesList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pagesList.get(position).tabTitle;
        }
    }

}
