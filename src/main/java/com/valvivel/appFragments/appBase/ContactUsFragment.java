/*
 * Builds a contact form whose labels come from a label service, then checks the entries and
 * submits them. onViewCreated requests the labels. contactUsCallback stores them in the
 * UiContactUsModel singleton, and on code "2" initViews creates the five floating-label fields,
 * their icons and the click handlers. Pressing send reads the trimmed fields and checks them with
 * isFormValid. It then either shows the server-supplied error message in a dialog or submits the
 * form. submitFormCallback pops back on success and shows the server's message as a toast.
 * Keyboard show and hide events hide or restore the bottom address bar.
 */
package com.valvivel.appFragments.appBase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.AppUiDataModels.UiContactUsModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.ContactUsService;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.DialogUtil;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.TextUtil;
import com.valvivel.appUtils.Util;
import com.valvivel.appUtils.keyboard.KeyBoardCallBackListener;
import com.valvivel.appUtils.keyboard.KeyBoardUtil;

public class ContactUsFragment extends AppBaseFragment implements View.OnClickListener, KeyBoardCallBackListener {
    private UILabelService mUiLabelService;
    private ContactUsService mContactUsService;
    /**
     * The five fields stay null until initViews runs after a successful label fetch. The send
     * button's handler is attached in the same method, so sending cannot run before the fields
     * exist.
     */
    private EditText nameEdt;
    private EditText phoneEdt;
    private EditText emailEdt;
    private EditText subjectEdt;
    private EditText messageEdt;

    public static ContactUsFragment newInstance() {
        ContactUsFragment mFrag = new ContactUsFragment();
        return mFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiLabelService = new UILabelService(getActivity());
        mContactUsService = new ContactUsService(getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);
        getContactUsLabels();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on each start so keyboard show and hide events reach this screen again
        // whenever it starts.
        KeyBoardUtil.setKeyBoardCallBackListener(this);
    }

    private void getContactUsLabels() {
        // The reply is routed to the method named by the string "contactUsCallback", so that name
        // must match the method below.
        mUiLabelService.getLabel(Constants.UiLabels.FOR_CONTACT_US,UiContactUsModel.getInstance(),new CallBack(this,"contactUsCallback"),false);
    }

    public void contactUsCallback(Object caller, Object model) {
        UiContactUsModel.getInstance().setModel((UiContactUsModel) model);
        // With any code other than "2" the form is never built, so the fields stay unset and the
        // buttons have no handlers.
        if (("" + UiContactUsModel.getInstance().response.code).equalsIgnoreCase("2")) {
            initViews();
        }
    }

    private void initViews() {
        UiContactUsModel.Labels mLabels = UiContactUsModel.getInstance().response.labels;
        if (mLabels != null) {
            setActionBarTitle(mLabels.pageTitle);

            // Appending "" makes a null label show as "null" instead of passing null.
            nameEdt = TextUtil.getFloatingLabelView(getActivity(), mAQuery, R.id.nameEdt, mLabels.name + "");

            nameEdt.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_name), null, null, null);

            phoneEdt = TextUtil.getFloatingLabelView(getActivity(), mAQuery, R.id.phoneEdt, mLabels.cellno + "", InputType.TYPE_CLASS_PHONE);
            phoneEdt.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone), null, null, null);

            emailEdt = TextUtil.getFloatingLabelView(getActivity(), mAQuery, R.id.emailEdt, mLabels.email + "");
            emailEdt.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_email), null, null, null);

            subjectEdt = TextUtil.getFloatingLabelView(getActivity(), mAQuery, R.id.subjectEdt, mLabels.subject + "");
            subjectEdt.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_web), null, null, null);

            messageEdt = TextUtil.getFloatingLabelCommentsView(getActivity(), mAQuery, R.id.messageEdt, mLabels.message + "");

            // The send button gets its text and handler only here, once the labels have loaded.
            mAQuery.id(R.id.contactSendBtn).text(mLabels.submit).clicked(this);

            // Taps on the background or the scroll view hide the keyboard through the onClick
            // cases below.
            mAQuery.id(R.id.mainContent).clicked(this);
            mAQuery.id(R.id.formScrollV).clicked(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contactSendBtn:
                sendContactUsForm();
                break;
            case R.id.mainContent:
                // The message field is passed whichever field currently has focus.
                Util.hideKeyboard(messageEdt);
                Logger.log("mainContent");
                break;
            case R.id.formScrollV:
                Util.hideKeyboard(messageEdt);
                Logger.log("formScrollV");
                break;
        }
    }

    private void sendContactUsForm() {
        // Each value is trimmed first, so input made only of spaces counts as empty and lengths
        // exclude outer spaces.
        String name = nameEdt.getText().toString().trim();
        String phnNo = phoneEdt.getText().toString().trim();
        String email = emailEdt.getText().toString().trim();
        String subject = subjectEdt.getText().toString().trim();
        String msg = messageEdt.getText().toString().trim();

        if(!isFormValid(name,phnNo,email,subject,msg)){
            // One label-supplied error message covers every failing field, and it does not say
            // which field failed.
            DialogUtil.showErrorDialog(getActivity(),"",UiContactUsModel.getInstance().response.labels.errorMessage);
        }else{
            mContactUsService.submitContactUs(name,phnNo,email,subject,msg,new CallBack(this,"submitFormCallback"),true);
        }
    }

    public void submitFormCallback(Object caller, Object model){
        // The reply goes into the shared GeneralModel singleton before its code and message are
        // read.
        GeneralModel.getInstance().setModel((GeneralModel) model);
        if (("" + GeneralModel.getInstance().response.code).equalsIgnoreCase("2")) {
            // Code "2" pops this screen. The toast that follows runs for every code and shows the
            // server's message for success and failure alike.
            popupBack();
        }
        showToast(GeneralModel.getInstance().response.message);
    }

    /**
     * The form is valid only if the name is 1 to 60 characters and the phone is at least 8
     * characters. The email must be non-empty and pass Util.isValidMail, the subject must be 1 to
     * 100 characters, and the message 1 to 1000. For example, a phone of "1234567" (7 characters)
     * fails and "12345678" passes. The phone is checked for length only, not for its characters.
     */
    private boolean isFormValid(String name,String phnNo,String email,String subject,String msg) {
        return !((name.isEmpty()||name.length()>60)||((phnNo.isEmpty()||phnNo.length() <= 7))||
                ((email.isEmpty()||!Util.isValidMail(email)))||((subject.isEmpty()||subject.length() >100))||
                ((msg.isEmpty()||msg.length() > 1000)) );
    }




    @Override
    public void showHideKeyboard(boolean shown) {
        // Hides the bottom address bar while the keyboard is shown and restores it when the
        // keyboard is hidden.
        if (shown) {
            setBottomAddressBarVisibility(false);
        } else {
            setBottomAddressBarVisibility(true);
        }
    }
}
