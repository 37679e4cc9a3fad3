/*
 * Fetches the detail of the vehicle whose tracker id AppDataUtil holds and stores it in the
 * VehicleDetailModel singleton. When the response code is 2, it builds a non-swipeable tabbed
 * pager of the core tracking pages that PagerTabUtil supplies. Pages register through the static
 * setOnLanguageChangeListener. After each detail answer, if the app preferences flag a language
 * change, every registered listener is called and the flag is reset. The list is cleared in
 * onCreate and onDestroy, so only registrations made between those two points are notified.
 */
package com.valvivel.appFragments.coreTracking;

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
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appDataModels.VehicleDetailModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UserVehicleService;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.CustomViews.NonSwipeAbleViewPager;
import com.valvivel.appUtils.viewPagerUtil.PagerTabUtil;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

public class CoreTrackingParentFragment extends AppBaseFragment {

    private ViewPagerFragmentAdapter mViewPagerFragmentAdapter;

    private NonSwipeAbleViewPager viewPager;

    private SmartTabLayout viewPagerTab;

    private UserVehicleService mUserVehicleService;

    /**
     * A static list, so it is shared by every instance. Listeners stay referenced until this
     * screen is destroyed or the next onCreate clears them.
     */
    private static ArrayList<OnLanguageChangeListener> listeners = new ArrayList<>();

    /**
     * A listener already in the list, by equals, is not added twice, so it is notified once per
     * language change.
     */
    public static void setOnLanguageChangeListener(OnLanguageChangeListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static CoreTrackingParentFragment newInstance() {
        CoreTrackingParentFragment instance = new CoreTrackingParentFragment();
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserVehicleService = new UserVehicleService(getActivity());

        // Runs before the pager is built, so the list starts empty for this screen.
        listeners.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_core_tracking_parent, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);
        initViews();
        // The pager is built only in vehicleDetailCallback, so no tabs appear until the detail
        // request answers.
        getVehicleDetail();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This screen hides both the top-right button and the bottom address bar while it is
        // started.
        setTopRightButtonVisibility(false);
        setBottomAddressBarVisibility(false);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tabs that registered go with this screen, so the list holds them no longer.
        listeners.clear();
    }

    private void getVehicleDetail() {
        mUserVehicleService.getVehicleDetail(
                AppDataUtil.getInstance().getTrackerId(),
                new CallBack(this, "vehicleDetailCallback"), true);
    }

    /**
     * The language-change notification below runs whatever the response code, even when the pager
     * was not built.
     */
    public void vehicleDetailCallback(Object caller, Object model) {
        VehicleDetailModel.getInstance().setModel((VehicleDetailModel) model);
        if (("" + VehicleDetailModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setupViewPagerWithCustomTab();

        } else {
            showToast(VehicleDetailModel.getInstance().response.message);
        }

        // The flag is reset only if listeners were notified; with none registered it stays set for
        // a later answer.
        if (AlthurayaTrackingApplication.mPref.isLanguageChange() && !listeners.isEmpty()) {
            for (OnLanguageChangeListener listener : listeners) {
                listener.onLanguageChange();
            }
            AlthurayaTrackingApplication.mPref.setLanguageChange(false);
        }
    }

    private void initViews() {
        viewPager = (NonSwipeAbleViewPager) mAQuery.id(R.id.coreTrackVPager).getView();
        viewPagerTab = (SmartTabLayout) mAQuery.id(R.id.viewPagerTab).getView();
    }

    private void setupViewPagerWithCustomTab() {

        PagerTabUtil.getInstance().setupCoreTrackingTabLayout(getActivity(), viewPagerTab);

        // The child fragment manager nests the page fragments under this fragment rather than
        // under the activity.
        mViewPagerFragmentAdapter = new ViewPagerFragmentAdapter(getChildFragmentManager(),
                PagerTabUtil.getInstance().getCoreTrackingPagerItemList());

        viewPager.setAdapter(mViewPagerFragmentAdapter);
        viewPagerTab.setViewPager(viewPager);
        // Keeps up to four pages on each side of the current one alive, so those tabs and their
        // listeners are not destroyed when the user switches tabs.
        viewPager.setOffscreenPageLimit(4);
    }


    public interface OnLanguageChangeListener {
        void onLanguageChange();
    }

    /**
     * Returns the fragment instances stored in the page list rather than building new ones.
     * FragmentPagerAdapter calls getItem only when no fragment for that position is already
     * attached.
     */
    private class ViewPagerFragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<PagerTabUtil.CoreTrackingPagerItems> pagesList;

        public ViewPagerFragmentAdapter(FragmentManager fm, ArrayList<PagerTabUtil.CoreTrackingPagerItems> list) {
            super(fm);
            pagesList = list;
        }

        @Override
        public Fragment getItem(int position) {
            return pagesList.get(position).pageFragment;
        }

        @Override
        public int getCount() {
            return pagesList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pagesList.get(position).pageTitle;
        }
    }
}
