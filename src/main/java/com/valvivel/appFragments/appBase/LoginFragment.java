/*
 * Shows the login screen: it finds its views, sizes the text fields, fetches the login labels
 * through UILabelService into the shared UiLoginModel singleton unless that singleton already
 * reports them loaded, and sends the trimmed credentials through LoginService. Results come back
 * in uiLabelsCallback and loginCallback, which CallBack receives by name as a string, so renaming
 * either method means changing that string too. A successful login saves the user data and several
 * settings to the application preferences and replaces this screen with MainDashBoardFragment; the
 * contact and info buttons open their own screens.
 */
package com.valvivel.appFragments.appBase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.AppUiDataModels.UiLoginModel;
import com.valvivel.appDataModels.UserModel;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.LoginService;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.DialogUtil;
import com.valvivel.appUtils.Util;
import com.valvivel.appUtils.ViewScaler;
import com.valvivel.appUtils.keyboard.KeyBoardCallBackListener;
import com.valvivel.appUtils.keyboard.KeyBoardUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class LoginFragment extends AppBaseFragment implements View.OnClickListener, KeyBoardCallBackListener {

    private UILabelService mUiLabelService;
    private ViewScaler mViewScaler;

    private EditText edtUserName;
    private EditText edtPassword;
    private CheckBox chkBxRemember;
    private Button loginBtn;
    private Button contactBtn;
    private Button infoBtn;

    private LoginService mLoginService;

    private GoogleCloudMessaging gcm;
    private String regId;

    /**
     * Constructor
     *
     * @return LoginFragment object
     */
    public static LoginFragment newInstance() {
        LoginFragment mLoginFragment = new LoginFragment();

        return mLoginFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These helpers are made here because onViewCreated, which runs later, uses mViewScaler in
        // reSetUi and the two services when labels or login are requested.
        mViewScaler = new ViewScaler(getActivity());
        mUiLabelService = new UILabelService(getActivity());
        mLoginService = new LoginService(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mAQuery must be set before initViews, since every view lookup and the background click
        // wiring go through it.
        mAQuery = new AQuery(getActivity(), view);

        initViews();
        // Runs after initViews because setLabelsToView, reached directly when labels are cached,
        // writes hints and texts into the views found there.
        getUiLabels();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done on every start, so the side drawer is locked and the top right button hidden
        // whenever this screen comes back to the foreground.
        lockSideNavigation();
        setTopRightButtonVisibility(false);

        //set keyboard OnShowListener
        KeyBoardUtil.setKeyBoardCallBackListener(this);
    }

    //region initialization , listeners and views setup
    private void initViews() {
        edtUserName = (EditText) mAQuery.id(R.id.edtUsername).getView();
        edtPassword = (EditText) mAQuery.id(R.id.edtPassword).getView();
        chkBxRemember = (CheckBox) mAQuery.id(R.id.rememberChkBx).getView();
        loginBtn = (Button) mAQuery.id(R.id.loginBtn).getView();
        contactBtn = (Button) mAQuery.id(R.id.contactBtn).getView();
        infoBtn = (Button) mAQuery.id(R.id.infoBtn).getView();

        //set views dimensions, fonts, margins, etc
        reSetUi();

        // Listeners are attached only after the fields are filled, since
        // attachClickListenerToViews dereferences the three buttons.
        attachClickListenerToViews();
    }

    private void attachClickListenerToViews() {
        loginBtn.setOnClickListener(this);
        contactBtn.setOnClickListener(this);
        infoBtn.setOnClickListener(this);

        //attach click listener to dismiss keyboard
        mAQuery.id(R.id.innerScrollContent).clicked(this);
    }

    private void reSetUi() {
        // One width, taken from ViewScaler with 85 as the percentage of width, is set as the
        // minimum for both fields.
        int edtTextMinSize = mViewScaler.getPixelsFromPercentageOfWidth(85);
        edtUserName.setMinimumWidth(edtTextMinSize);
        edtPassword.setMinimumWidth(edtTextMinSize);
    }
    //endregion

    //region onClick event
    @Override
    public void onClick(View v) {
        // Ids other than the four below fall through and do nothing.
        switch (v.getId()) {
            case R.id.innerScrollContent:
                //hide keyboard if any focus
                Util.hideKeyboard(edtPassword);
                break;
            case R.id.loginBtn:
                doLogin();
                break;
            case R.id.contactBtn:
                // Contact and information screens are opened with true, while a successful login
                // passes false for the dashboard.
                AppBaseActivity.replaceFragmentByTag(getActivity(), ContactUsFragment.newInstance(), true);
                break;
            case R.id.infoBtn:
                AppBaseActivity.replaceFragmentByTag(getActivity(), InformationFragment.newInstance(), true);
                break;
        }
    }
    //endregion

    //region fragment labels service
    private void getUiLabels() {
        // A singleton that reports its data loaded skips the request and its stored labels are
        // applied at once; otherwise the request is sent with true as its last argument.
        if (!UiLoginModel.getInstance().isDataLoaded) {
            mUiLabelService.getLabel(Constants.UiLabels.FOR_LOGIN, UiLoginModel.getInstance(),
                    new CallBack(this, "uiLabelsCallback"), true);
        } else {
            setLabelsToView();
        }
    }

    /**
     * callback for uiLabel service
     *
     * @param caller caller method object
     * @param model  model Object
     */
    public void uiLabelsCallback(Object caller, Object model) {
        // The answer is stored in the singleton before its code is checked, so an error answer
        // also replaces what was there, and the toast reads its message from it.
        UiLoginModel.getInstance().setModel((UiLoginModel) model);

        // Prefixing "" turns the code into text whatever its type, so a null code becomes "null"
        // and goes to the toast; only the text "2" applies the labels.
        if (("" + UiLoginModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setLabelsToView();
        } else {
            //error
            showToast(UiLoginModel.getInstance().response.message);
        }
    }

    /**
     * set Labels to respected views
     */
    private void setLabelsToView() {
        UiLoginModel.Labels mLabels = UiLoginModel.getInstance().response.labels;

        // With no labels the views keep the texts from the layout.
        if (mLabels != null) {
            //set bottom web address
            setActionBarTitle(mLabels.pageTitle);
            setBottomWebAddressBarText("" + mLabels.website);

            edtUserName.setHint(mLabels.username);
            edtPassword.setHint(mLabels.password);
            chkBxRemember.setText(mLabels.remmemberPassword);
            loginBtn.setText(mLabels.login);
            contactBtn.setText(mLabels.contactUs);
            infoBtn.setText(mLabels.aboutUS);
        }

    }
    //endregion

    //region Login Service
    private void doLogin() {
        // Both fields are trimmed, so input of only spaces counts as empty: "  " becomes "" and
        // shows the error dialog instead of calling the service.
        String userName = edtUserName.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        // The labels are null when the label answer carried none (an error code without data), as
        // setLabelsToView allows; the error dialog then has no texts and Login still works.
        UiLoginModel.Labels mLabels = UiLoginModel.getInstance().response.labels;
        String errorTitle = mLabels == null ? "" : "" + mLabels.enterCredTitl;
        String errorMessage = mLabels == null ? "" : "" + mLabels.enterCrecentials;

        if (!userName.isEmpty() && !password.isEmpty()) {
            mLoginService.doLogin(userName, password, new CallBack(this, "loginCallback"), true);
        } else {
            DialogUtil.showErrorDialog(getActivity(), errorTitle, errorMessage);
        }
    }

    /**
     * callback for Login service
     *
     * @param caller caller method object
     * @param model  model Object
     */
    public void loginCallback(Object caller, Object model) {
        // The same store-then-check order as uiLabelsCallback; here the text "3" is the only code
        // that counts as success.
        UserModel.getInstance().setModel((UserModel) model);

        if (("" + UserModel.getInstance().response.code).equalsIgnoreCase("3")) {
            // The checkbox is read when the answer arrives, not when Login was pressed, so a
            // change made while waiting is the one saved.
            boolean isRemember = chkBxRemember.isChecked();

            AlthurayaTrackingApplication.mPref.setRememberLogin(isRemember);
            //store UserModel into preference
            AlthurayaTrackingApplication.mPref.setUserModel((UserModel) model);
            // These three values are read from the singleton after setModel, so they come from
            // this answer's userData.
            AlthurayaTrackingApplication.mPref.setLanguageID(UserModel.getInstance().response.userData.languageID);
            AlthurayaTrackingApplication.mPref.setTimeZoneId(UserModel.getInstance().response.userData.timeZoneID);
            AlthurayaTrackingApplication.mPref.setSpeedUnitId(UserModel.getInstance().response.userData.speedUnitID);

            //replace fragment with navigation Drawer
            AppBaseActivity.replaceFragmentByTag(getActivity(), MainDashBoardFragment.newInstance(), false);
        } else {
            //error
            showToast(UserModel.getInstance().response.message);
        }
    }
    //endregion

    //region keyBoard Listeners
    @Override
    public void showHideKeyboard(boolean isShown) {
        // The bottom address bar is hidden while the keyboard is up and shown again when it
        // closes.
        if(isShown){
            setBottomAddressBarVisibility(false);
        }else{
            setBottomAddressBarVisibility(true);
        }
    }
    //endregion

}
