/*
 * Loads the vehicle list once when its view is created, stores the reply in the UserVehiclesModel
 * singleton, and only after a successful reply builds a tab pager of child map fragments and sets
 * the page title from the reply's labels. The order matters because each tab reads the singleton
 * in its onCreate. The filter constants are shared with MonitorVehicleFragment, which matches them
 * without case.
 */
package com.valvivel.appFragments.monitorVehicle;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UserVehicleService;
import com.valvivel.appUtils.CustomViews.NonSwipeAbleViewPager;
import com.valvivel.appUtils.viewPagerUtil.PagerTabUtil;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

public class MonitorVehicleParentFragment extends AppBaseFragment {

    /**
     * MonitorVehicleFragment.filterVehicleList compares its filter argument against these values
     * without case, and any other value gives that tab an empty list.
     */
    public static final String ALL_FILTER = "all";
    public static final String MOVING_FILTER = "moving";
    public static final String STOPPED_FILTER = "stopped";
    public static final String STARTED_FILTER = "start";
    public static final String IDLE_FILTER = "idle";


    private UserVehicleService mUserVehicleService;

    private NonSwipeAbleViewPager viewPager;
    private ViewPagerFragmentAdapter mViewPagerFragmentAdapter;
    private SmartTabLayout viewPagerTab;

    public static MonitorVehicleParentFragment newInstance() {
        MonitorVehicleParentFragment fragment = new MonitorVehicleParentFragment();
        return fragment;
    }

    public MonitorVehicleParentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserVehicleService = new UserVehicleService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_vehicle_parent, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(),view);
        initViews();
        // The first load requests a progress indicator, and the pager is not built until its reply
        // arrives.
        getUserVehicleList(true);
    }

    private void initViews(){
        viewPager = (NonSwipeAbleViewPager) mAQuery.id(R.id.monitorVehicleVPager).getView();
        viewPagerTab = (SmartTabLayout) mAQuery.id(R.id.viewPagerTab).getView();
    }

    private void getUserVehicleList(boolean progress) {
        mUserVehicleService.getVehicleList(new CallBack(this,"vehicleListCallback"),progress);
    }

    /**
     * A "2" code builds the pager and sets the title; any other code only shows the message, with
     * no pager and no retry.
     */
    public void vehicleListCallback(Object caller, Object model) {
        UserVehiclesModel.getInstance().setModel((UserVehiclesModel)model);
        if((""+UserVehiclesModel.getInstance().response.code).equalsIgnoreCase("2")){
            setupViewPagerWithCustomTab();
            setActionBarTitle(UserVehiclesModel.getInstance().response.labels.pageTitleMonitorVehicles);
        }else {
            showToast(UserVehiclesModel.getInstance().response.message);
        }
    }

    /**
     * Tab fragments come from PagerTabUtil and are hosted in the child fragment manager, so they
     * are nested in this fragment. ViewPager clamps the requested item to the last page when there
     * are fewer than five.
     */
    private void setupViewPagerWithCustomTab(){
        PagerTabUtil.getInstance().setUpMonitorVehicleTab(getActivity(),viewPagerTab);
        mViewPagerFragmentAdapter = new MonitorVehicleParentFragment.ViewPagerFragmentAdapter(getChildFragmentManager(), PagerTabUtil.getInstance().getMonitorVehiclePagerItemList());
        viewPager.setAdapter(mViewPagerFragmentAdapter);
        viewPagerTab.setViewPager(viewPager);
        viewPager.setCurrentItem(4); // open the fifth tab by default
    }

    /**
     * getItem hands back fragment instances already built in the list, and FragmentPagerAdapter
     * asks for one only when its manager has no fragment for that position.
     */
    private class ViewPagerFragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<PagerTabUtil.MonitorVehiclesPagerItems> pagesList;

        public ViewPagerFragmentAdapter(FragmentManager fm,ArrayList<PagerTabUtil.MonitorVehiclesPagerItems> list) {
            super(fm);
            this.pagesList = list;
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
