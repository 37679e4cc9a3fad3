/*
 * Shows app information fetched from a service, inside a scroll area sized to a share of the
 * screen height. onViewCreated binds AQuery, sizes the scroll view and sends the request.
 * infoCallBack stores the reply in the AppInfoModel singleton. On code "2" it fills the title, the
 * bottom bar and the text fields, and otherwise it shows the server's message as a toast.
 */
package com.valvivel.appFragments.appBase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.AppInfoModel;
import com.valvivel.appServices.AppInfoService;
import com.valvivel.appServices.CallBack;
import com.valvivel.appUtils.ViewScaler;

public class InformationFragment extends AppBaseFragment {
    private AppInfoService mAppInfoService;
    private ViewScaler mViewScaler;

    public static  InformationFragment newInstance(){
        InformationFragment mFrag = new InformationFragment();
        return mFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewScaler = new ViewScaler(getActivity());
        mAppInfoService = new AppInfoService(getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(),view);
        resetUi();
        getInformation();
    }

    private void resetUi() {
        ScrollView mScrollView = (ScrollView) mAQuery.id(R.id.infoScrollV).getView();
        // 35% of the scaler's height. For example, with a 1920 px reference height the scroll view
        // becomes 672 px tall.
        int lPixel = mViewScaler.getPixelsFromPercentageOfHeight(35.0f);
        // Set in onViewCreated, before the first layout pass, so the new height takes effect
        // without a further layout request.
        mScrollView.getLayoutParams().height = lPixel;
    }
    private void getInformation(){
        // The reply is routed to the method named by the string "infoCallBack", so that name and
        // the method must match.
        mAppInfoService.getAppInfo(new CallBack(this,"infoCallBack"),true);
    }

    public void infoCallBack(Object caller, Object model) {
        AppInfoModel.getInstance().setModel((AppInfoModel) model);
        if (("" + AppInfoModel.getInstance().response.code).equalsIgnoreCase("2")) {
            populateData();
        }else{
            showToast(AppInfoModel.getInstance().response.message);
        }
    }

    private void populateData() {
        AppInfoModel.InfoDetails mDetails = AppInfoModel.getInstance().response.infoDetails;
       // When infoDetails is null, nothing is filled and the views keep their layout defaults.
       if(mDetails!=null) {
           setActionBarTitle(mDetails.appTitle);
           // The website value fills both the bottom address bar and the web text view.
           setBottomWebAddressBarText(mDetails.website);
           mAQuery.id(R.id.infoTv).text(mDetails.info);
           mAQuery.id(R.id.landLineTv).text(mDetails.phone);
           mAQuery.id(R.id.mobileTv).text(mDetails.mobile);
           mAQuery.id(R.id.emailTv).text(mDetails.email);
           mAQuery.id(R.id.webTv).text(mDetails.website);
       }
    }
}
