/*
 * Shows a grid of branches fetched from a service, and when one is tapped, stores its base URL in
 * the preferences and replaces the screen with LoginFragment. onCreate builds the service and the
 * view scaler. onViewCreated binds AQuery, finds the views and sends the request. The reply
 * arrives in appBranchesCallBack and is stored in the AppBranchesModel singleton. The grid and
 * labels are filled only when the reply code reads "2". The adapter reads its rows from that
 * model's data list and loads each flag image from a URL built from the branch's base URL and flag
 * name.
 */
package com.valvivel.appFragments.appBase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.AppBranchesModel;
import com.valvivel.appServices.AppBranchesService;
import com.valvivel.appServices.BaseService;
import com.valvivel.appServices.CallBack;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.ViewScaler;

import java.util.ArrayList;

public class AppBranchesFragment extends AppBaseFragment {
    private AppBranchesService mAppBranchesService;
    private AppBranchesGridViewAdapter mAppBranchesGridViewAdapter;
    private ViewScaler mViewScaler;
    private GridView mBranchesGV;
    private TextView mBranchesTitleTv;

    public static AppBranchesFragment newInstance() {
        AppBranchesFragment mFrag = new AppBranchesFragment();
        return mFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both objects are built from the activity, which is already attached by the time onCreate
        // runs.
        mAppBranchesService = new AppBranchesService(getActivity());
        mViewScaler = new ViewScaler(getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_branches, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);
        initUi();
        // The request is sent after initUi so the views are already looked up when the callback
        // fills them.
        getBranches();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Keeps the side drawer and the top navigation button unavailable while this screen is
        // started, and hides the top-right button.
        lockSideNavigation();
        setTopRightButtonVisibility(false);
    }

    private void initUi() {
        mBranchesTitleTv = mAQuery.id(R.id.tvBranchesTitle).getTextView();
        mBranchesGV = mAQuery.id(R.id.branchesGV).getGridView();
    }

    private void getBranches() {
        // The callback is identified by the string naming appBranchesCallBack, so the method name
        // and this string must stay in step.
        mAppBranchesService.getAppBranches(new CallBack(this, "appBranchesCallBack"), true);
    }

    /**
     * Only code "2" fills the screen. With any other code the grid keeps whatever adapter it had
     * and the labels stay as they are. Concatenating with "" lets a number or a string compare as
     * text, and a null code becomes "null", which fails the check.
     */
    public void appBranchesCallBack(Object caller, Object model) {
        // Stores the reply in the shared singleton, which setBranchesGridAdapter and setUiLabels
        // then read back.
        AppBranchesModel.getInstance().setModel((AppBranchesModel) model);
        if (("" + AppBranchesModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setBranchesGridAdapter();
            setUiLabels();
        }
    }

    private void setUiLabels() {
        AppBranchesModel.Labels mLabels = AppBranchesModel.getInstance().response.labels;
        if (mLabels != null) {
            // The "" prefix keeps a null label from being passed on, but it displays as the text
            // "null".
            mBranchesTitleTv.setText("" + mLabels.selectBranch);
            setActionBarTitle("" + mLabels.pageTitle);
            setBottomWebAddressBarText("" + mLabels.websiteLink);
        }
    }

    private void setBranchesGridAdapter() {
        //create grid view adapter and set to gridview
        mAppBranchesGridViewAdapter = null;
        // With null or empty data, no adapter or click listener is set, so the grid keeps its
        // earlier state.
        if (AppBranchesModel.getInstance().response.data != null && !AppBranchesModel.getInstance().response.data.isEmpty()) {
            mAppBranchesGridViewAdapter = new AppBranchesGridViewAdapter(AppBranchesModel.getInstance().response.data);
            mBranchesGV.setAdapter(mAppBranchesGridViewAdapter);
            mBranchesGV.setOnItemClickListener(mBranchGVItemClickListener);
        }
    }

    private AdapterView.OnItemClickListener mBranchGVItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is read back from the parent to look up the tapped row's data.
            AppBranchesGridViewAdapter mBranchesAdapter = (AppBranchesGridViewAdapter) parent.getAdapter();
            String mSelectedBaseURL = mBranchesAdapter.getItem(position).baseURL;
            // The chosen base URL is saved before LoginFragment is created, so it is already in
            // the preferences when that screen starts.
            AlthurayaTrackingApplication.mPref.setBaseUrl(mSelectedBaseURL);
            AppBaseActivity.replaceFragmentByTag(getActivity(), LoginFragment.newInstance(), false);
        }
    };


    /**
     * Holds the model's list by reference, so the grid reflects that list as it stands at each
     * getView call.
     */
    private class AppBranchesGridViewAdapter extends BaseAdapter {
        ArrayList<AppBranchesModel.Data> mDataList;
        private LayoutInflater mInflater;

        public AppBranchesGridViewAdapter(ArrayList<AppBranchesModel.Data> dataList) {
            mDataList = dataList;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public AppBranchesModel.Data getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids only stay meaningful while the list order
            // does not change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridRowViewHolder mRowViewHolder;
            // A new cell is inflated, sized and given a holder once. A recycled cell reuses its
            // holder from the tag, which skips the findViewById calls.
            if (convertView == null) {
                mRowViewHolder = new GridRowViewHolder();
                convertView = mInflater.inflate(R.layout.branches_grid_item, null, false);
                mRowViewHolder.mFlagIconImgV = (ImageView) convertView.findViewById(R.id.branchesFlagImgV);
                // The flag is a square whose side is 18% of the scaler's width. For example, with
                // a 1080 px reference width that is about 194 px, applied to both height and
                // width.
                int lWidthPxl = mViewScaler.getPixelsFromPercentageOfWidth(18.0f);
                mRowViewHolder.mFlagIconImgV.getLayoutParams().height = lWidthPxl;
                mRowViewHolder.mFlagIconImgV.getLayoutParams().width = lWidthPxl;
                mRowViewHolder.branchNameTv = (TextView) convertView.findViewById(R.id.branchNameTv);
                convertView.setTag(mRowViewHolder);
            } else {
                mRowViewHolder = (GridRowViewHolder) convertView.getTag();
            }
            AppBranchesModel.Data mData = getItem(position);
            mRowViewHolder.branchNameTv.setText(mData.branchName);
            // The flag URL template gets the branch's base URL as its first argument and the flag
            // name as its second, and then the fixed image extension is appended.
            String imgUrl = String.format(AppUrls.getBranchesFlagUrl(),mData.baseURL,mData.flagName);
            imgUrl = imgUrl + Constants.FLAG_IMAGE_EXT;
            // Every bind starts a download into the ImageView, including recycled ones, so the
            // image shown follows the current row.
            BaseService.downloadImageWithVolley(imgUrl, mRowViewHolder.mFlagIconImgV, R.drawable.loading);
            return convertView;
        }

    }

    private class GridRowViewHolder {
        ImageView mFlagIconImgV;
        TextView branchNameTv;
    }
}
