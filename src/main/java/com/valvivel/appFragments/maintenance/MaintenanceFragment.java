/*
 * Shows a maintenance menu with two buttons, one opening the task notification screen and one
 * opening the full task list. Clicks are wired as soon as the view is created. The button texts
 * and the title come later from a label request whose reply fills the shared UiMaintenenceModel
 * singleton, and they are applied only when its code reads 2 and its labels are present.
 */
package com.valvivel.appFragments.maintenance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.AppUiDataModels.UiMaintenenceModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;

public class MaintenanceFragment extends AppBaseFragment implements View.OnClickListener {
    private UILabelService mUiLabelService;

    public MaintenanceFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for this fragment.
     *
     * @return A new instance of fragment MaintenanceFragment.
     */
    public static MaintenanceFragment newInstance() {
        MaintenanceFragment fragment = new MaintenanceFragment();
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiLabelService = new UILabelService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_maintenance, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        initView();
        // Clicks are wired before the labels are requested, so both buttons work even if the label
        // reply fails, and their texts stay as they were.
        getUiLabels();
    }


    private void getUiLabels() {
        // The shared model instance is passed along with the label set to fetch, and the reply is
        // handed to labelsCallback by name.
        mUiLabelService.getLabel(Constants.UiLabels.FOR_MAINTENENCE,
                UiMaintenenceModel.getInstance(),
                new CallBack(this, "labelsCallback"),
                true);
    }

    public void labelsCallback(Object caller, Object model) {
        // The reply replaces the shared model whatever its code. The views change only when the
        // code reads 2 and the labels are not null.
        UiMaintenenceModel.getInstance().setModel((UiMaintenenceModel) model);
        if (("" + UiMaintenenceModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setLabelToViews();
        }
    }

    private void setLabelToViews() {
        UiMaintenenceModel.Labels labels = UiMaintenenceModel.getInstance().response.labels;
        if (labels != null) {
            setActionBarTitle(labels.pageTitle);
            mAQuery.id(R.id.taskNotificationBtn).text(labels.taskNotification);
            mAQuery.id(R.id.managTaskBtn).text(labels.manageTasks);
        }
    }


    private void initView() {
        mAQuery.id(R.id.taskNotificationBtn).clicked(this);
        mAQuery.id(R.id.managTaskBtn).clicked(this);
    }


    @Override
    public void onClick(View v) {
        // Each button replaces this screen with a new fragment instance. Clicks on any other id
        // are ignored.
        switch (v.getId()) {
            case R.id.taskNotificationBtn:
                AppBaseActivity.replaceFragmentByTag(getActivity(), TaskNotificationFragment.newInstance(), true);
                break;
            case R.id.managTaskBtn:
                AppBaseActivity.replaceFragmentByTag(getActivity(), AllTaskListFragment.newInstance(), true);
                break;
        }
    }
}
