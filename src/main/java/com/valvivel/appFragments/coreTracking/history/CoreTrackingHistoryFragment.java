/*
 * Lets the user choose a history period (today, yesterday or a custom from/to date-time), an alarm
 * type and continuous or trip mode, then requests that history for the first vehicle in the shared
 * vehicle details. On a success code it opens a map or trip-list fragment. After the views are
 * bound, the alarm list is fetched and its callback fills the spinner, with an "All" entry put
 * first. Clicks and the date and time pickers fill the shared startDate, endDate and isStart
 * fields, and doSubmit reads them. Service replies come back through public methods whose names
 * are passed as strings to CallBack, so those strings must match the method names.
 */
package com.valvivel.appFragments.coreTracking.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.valvivel.R;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.AlarmsModel;
import com.valvivel.appDataModels.ContinuousHistoryModel;
import com.valvivel.appDataModels.TripHistoryModel;
import com.valvivel.appDataModels.VehicleDetailModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.CoreTrackingService;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.CustomViews.CustomSpinnerView;
import com.valvivel.appUtils.DateUtil;
import com.valvivel.appUtils.DialogUtil;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;

/**
 * Handles its own button clicks and the date and time picker results, and is told by the parent
 * tracking fragment when the language changes.
 */
public class CoreTrackingHistoryFragment extends AppBaseFragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, CoreTrackingParentFragment.OnLanguageChangeListener {

    private RadioButton todayHistBtn, yesterdayHistBtn, customDateBtn;
    private TextView fromDateLabelTv, toDateLabelTv;
    private EditText fromDateTv, toDateTv;
    private Button submitBtn;
    private CustomSpinnerView alarmTypeSpinner;
    private AlarmSpinnerAdapter mAlarmSpinnerAdapter;
    /**
     * Taken once in onCreate and used for every submit; it is not refreshed if the shared vehicle
     * list changes later.
     */
    private VehicleDetailModel.Vehicle mSelectedVehicle;
    private CoreTrackingService mCoreTrackingService;
    /**
     * An empty string means no date has been picked. A custom pick has the form "yyyy-MM-dd
     * HH:mm:ss.SSS", and today or yesterday values are filled in only at submit time.
     */
    private String startDate = "", endDate = "";
    private RadioButton continueRdBtn, tripRdBtn;
    /**
     * Set by a tap on the from or to field, so the shared picker callbacks know which of startDate
     * or endDate to write.
     */
    private boolean isStart;

    public static CoreTrackingHistoryFragment newInstance() {
        CoreTrackingHistoryFragment instance = new CoreTrackingHistoryFragment();
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the shared vehicle list has at least one entry; an empty list throws
        // IndexOutOfBoundsException here.
        mSelectedVehicle = VehicleDetailModel.getInstance()
                .response.vehicleDetail.get(0);
        // The same fragment is passed as both the date listener and the time listener, so
        // onDateSet and onTimeSet receive every history pick.
        DateUtil.getInstance().initHistoryDateTimePickerDialog(this, this);
        mCoreTrackingService = new CoreTrackingService(getActivity());
        // Registers through a static setter, so the parent calls onLanguageChange on this
        // instance.
        CoreTrackingParentFragment.setOnLanguageChangeListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracking_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The AQuery instance must exist before initViews, because every view lookup goes through
        // it.
        mAQuery = new AQuery(getActivity(), view);
        initViews();
        // Runs after initViews because the reply fills alarmTypeSpinner, which must already be
        // bound.
        getAlarms();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are reapplied on every resume, and setLabelsToView also attaches the click
        // listeners.
        setLabelsToView();
    }

    private void getAlarms() {
        // The reply is delivered to alarmListCallback.
        mCoreTrackingService.getAlarmList(new CallBack(this, "alarmListCallback"), false);
    }

    public void alarmListCallback(Object caller, Object model) {
        AlarmsModel.getInstance().setModel((AlarmsModel) model);
        // Concatenating with "" turns the code into text whatever its declared type; only "2"
        // fills the spinner, and any other code leaves it as it was.
        String code = AlarmsModel.getInstance().response.code + "";
        if (code.equalsIgnoreCase("2")) {
            populateAlarmSpinner();
        }
    }

    private void initViews() {
        todayHistBtn = (RadioButton) mAQuery.id(R.id.todayHistBtn).getView();
        yesterdayHistBtn = (RadioButton) mAQuery.id(R.id.yesterdayHistBtn).getView();
        customDateBtn = (RadioButton) mAQuery.id(R.id.customDateBtn).getView();

        fromDateLabelTv = mAQuery.id(R.id.tvLabelFromDate).getTextView();
        fromDateTv = mAQuery.id(R.id.edtFromDate).getEditText();
        // The field cannot be typed into or focused, so its value only comes from the pickers
        // through the click handling in onClick.
        makeEditTextDisable(fromDateTv);

        toDateLabelTv = mAQuery.id(R.id.tvLabelToDate).getTextView();
        toDateTv = mAQuery.id(R.id.edtToDate).getEditText();
        makeEditTextDisable(toDateTv);

        alarmTypeSpinner = (CustomSpinnerView) mAQuery.id(R.id.alarmTypeSpinner).getView();
        alarmTypeSpinner.setPromptTextColor(R.color.white);

        submitBtn = mAQuery.id(R.id.submitBtn).getButton();
        continueRdBtn = (RadioButton) mAQuery.id(R.id.continueRdBtn).getView();
        tripRdBtn = (RadioButton) mAQuery.id(R.id.tripRdBtn).getView();
    }

    /**
     * Backs the alarm spinner with one row per alarm, showing alarmName. The item id is just the
     * position.
     */
    private class AlarmSpinnerAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<AlarmsModel.Alarm> dataList;

        public AlarmSpinnerAdapter(ArrayList<AlarmsModel.Alarm> dataList) {
            this.mInflater = LayoutInflater.from(CoreTrackingHistoryFragment.this.getActivity());
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public AlarmsModel.Alarm getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpinnerViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view; a recycled row reuses the
            // TextView kept in its tag.
            if (convertView == null) {
                viewHolder = new SpinnerViewHolder();
                convertView = mInflater.inflate(R.layout.alarm_spinner_list_item, null, false);
                viewHolder.mSpinnerItemText = (TextView) convertView.findViewById(R.id.alarmSpinnerItemTv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SpinnerViewHolder) convertView.getTag();
            }

            AlarmsModel.Alarm model = getItem(position);
            viewHolder.mSpinnerItemText.setText(model.alarmName);

            return convertView;
        }
    }

    /**
     * Caches the row's TextView so recycled rows skip findViewById.
     */
    private class SpinnerViewHolder {
        TextView mSpinnerItemText;
    }

    /**
     * Builds a new adapter on each call, which happens on each successful alarm reply, including
     * after a language change.
     */
    private void populateAlarmSpinner() {

        ArrayList<AlarmsModel.Alarm> alarmArrayList = manageAlarmList();
        mAlarmSpinnerAdapter = new AlarmSpinnerAdapter(alarmArrayList);
        alarmTypeSpinner.setAdapter(mAlarmSpinnerAdapter);
        alarmTypeSpinner.setOnItemSelectedListener(alarmItemSelectedListener);
        // Clears any alarm ID left from an earlier list, so a submit before a new selection falls
        // back to the "All" ID.
        alarmTypeSpinner.setTag("");
    }

    /**
     * Stores the picked alarm's ID in the spinner tag, where doSubmit reads it. Position 0 stores
     * "0", the ID of the "All" entry.
     */
    private AdapterView.OnItemSelectedListener alarmItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AlarmsModel.Alarm model = mAlarmSpinnerAdapter.getItem(position);
            if (model != null)
                alarmTypeSpinner.setTag(model.alarmID);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private void setLabelsToView() {
        // Labels may be null here; in that case nothing is set and no listeners are attached.
        VehicleDetailModel.Labels labels = VehicleDetailModel.getInstance()
                .response.labels;
        if (labels != null) {
            todayHistBtn.setText(labels.todayHistory);
            yesterdayHistBtn.setText(labels.yesterdayHistory);
            customDateBtn.setText(labels.customPeriod);

            fromDateLabelTv.setText(labels.fromDate);
            toDateLabelTv.setText(labels.toDate);
            alarmTypeSpinner.setPrompt(labels.signalType);
            submitBtn.setText(labels.submit);
            continueRdBtn.setText(labels.continuous);
            tripRdBtn.setText(labels.trip);

            // Listeners are attached only after labels exist, so the buttons stay inactive until
            // the vehicle details carry labels. On every resume the from/to fields are enabled
            // again only while the custom period is chosen.
            attachClickListener();
        }
    }

    private void attachClickListener() {
        todayHistBtn.setOnClickListener(this);
        yesterdayHistBtn.setOnClickListener(this);
        customDateBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        // Keeps the from/to fields in step with the radio state after a resume.
        enableFromAndToField(customDateBtn.isChecked());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Dates are cleared and filled only at submit time, so a later submit always uses the
            // current day.
            case R.id.todayHistBtn:
                startDate = "";
                endDate = "";
                enableFromAndToField(false);
                break;

            case R.id.yesterdayHistBtn:
                startDate = "";
                endDate = "";
                enableFromAndToField(false);
                break;

            case R.id.customDateBtn:
                // Dates a today or yesterday submit left behind are not picks: the custom period
                // is what the fields show, and a field showing nothing has no date.
                startDate = fromDateTv.getText().toString();
                endDate = toDateTv.getText().toString();
                enableFromAndToField(true);
                break;

            // isStart must be set before the pickers open. onDateSet writes the date part and
            // onTimeSet then appends the time to it.
            case R.id.edtFromDate:
                isStart = true;
                DateUtil.getInstance().showHistoryTimePicker(getActivity());
                DateUtil.getInstance().showHistoryDatePicker(getActivity());
                break;

            case R.id.edtToDate:
                isStart = false;
                DateUtil.getInstance().showHistoryTimePicker(getActivity());
                DateUtil.getInstance().showHistoryDatePicker(getActivity());
                break;

            case R.id.submitBtn:
                doSubmit();
                break;
        }
    }

    private void doSubmit() {
        // Each mode is checked separately. Today and yesterday overwrite both dates with fixed
        // values, and custom keeps the picked strings.
        boolean isTodayChecked = todayHistBtn.isChecked();
        boolean isYesterdayChecked = yesterdayHistBtn.isChecked();
        boolean isCustomChecked = customDateBtn.isChecked();

        //if today history is checked, start date and end date is
        //today's date
        if (isTodayChecked) {
            startDate = DateUtil.getTodayDate(true);
            endDate = DateUtil.getTodayDate(false);
        }

        //if yesterday history is checked, start date and end date is
        //yesterday's date
        if (isYesterdayChecked) {
            startDate = DateUtil.getYesterdayDate(true);
            endDate = DateUtil.getYesterdayDate(false);
        }

        //if custom date is checked, start date and end date is
        //date set by user if both dates are not empty
        if (isCustomChecked) {
            // Only emptiness is checked; a custom period needs both a from and a to pick.
            if (startDate.isEmpty() || endDate.isEmpty()) {
                DialogUtil.showErrorDialog(getActivity(), "",
                        VehicleDetailModel.getInstance().response.labels.InvalidInput);
                return;
            }
        }

        // The spinner tag holds the selected alarm ID and is reset to "" when the list is rebuilt;
        // an empty tag, or none before the list has loaded, falls back to "0", the same ID as the
        // "All" entry.
        String alarmID = alarmTypeSpinner.getTag() + "";
        if (alarmTypeSpinner.getTag() == null || alarmID.isEmpty())
            alarmID = "0";

        // History type "1" is continuous and "2" is trip. The callback name and the singleton
        // model passed to the service follow the same radio choice.
        String history = continueRdBtn.isChecked() ? "1" : "2";
        String callBackMethod = continueRdBtn.isChecked() ? "continueHistoryCallback" : "tripHistoryCallback";
        Object model = continueRdBtn.isChecked() ? ContinuousHistoryModel.getInstance() : TripHistoryModel.getInstance();
        mCoreTrackingService.getTripHistory(mSelectedVehicle.TRACKER_GUID, startDate, endDate,
                alarmID, history, model, new CallBack(this, callBackMethod), true);
    }

    /**
     * Success here is code "2": the list is stored in AppDataUtil before HistoryMapFragment opens.
     * Any other code shows the server message as a toast.
     */
    public void continueHistoryCallback(Object caller, Object model) {
        ContinuousHistoryModel.getInstance().setModel((ContinuousHistoryModel) model);
        String code = ContinuousHistoryModel.getInstance().response.code + "";

        if (code.equalsIgnoreCase("2")) {
            AppDataUtil.getInstance().setContinuousHistoryList(
                    ContinuousHistoryModel.getInstance().response.historyList);
            AppBaseActivity.replaceFragmentByTag(getActivity(),
                    HistoryMapFragment.newInstance(true), true);
        } else {
            showToast(ContinuousHistoryModel.getInstance().response.message);
        }
    }

    /**
     * Trip history counts code "3" as success, unlike the continuous callback. The summary list
     * fragment opens with the reply already in the TripHistoryModel singleton.
     */
    public void tripHistoryCallback(Object caller, Object model) {
        TripHistoryModel.getInstance().setModel((TripHistoryModel) model);
        String code = TripHistoryModel.getInstance().response.code + "";

        if (code.equalsIgnoreCase("3")) {
            AppBaseActivity.replaceFragmentByTag(getActivity(),
                    TripsSummaryListFragment.newInstance(), true);
        } else {
            showToast(TripHistoryModel.getInstance().response.message);
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        if (isStart) {
            startDate = year + "-" + DateUtil.getNumberFormat(monthOfYear + 1) + "-" +
                    DateUtil.getNumberFormat(dayOfMonth);
        } else {
            endDate = "";
            endDate = year + "-" + DateUtil.getNumberFormat(monthOfYear + 1) + "-" +
                    DateUtil.getNumberFormat(dayOfMonth);
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        if (isStart) {
            // Appends to the date written by onDateSet, e.g. "2024-03-05" with 9:07 becomes
            // "2024-03-05 09:07:01.000"; a time left from an earlier pick (the date picker
            // dismissed) is replaced. Seconds are fixed at 01 for the start and 58 for the end
            // of the range.
            startDate = startDate.split(" ")[0] + " " + DateUtil.getNumberFormat(hourOfDay) + ":" + DateUtil.getNumberFormat(minute) + ":01.000";
            mAQuery.id(R.id.edtFromDate).text(startDate);
        } else {
            endDate = endDate.split(" ")[0] + " " + DateUtil.getNumberFormat(hourOfDay) + ":" + DateUtil.getNumberFormat(minute) + ":58.000";
            mAQuery.id(R.id.edtToDate).text(endDate);
        }
    }

    /**
     * Turns the from/to fields on or off by adding or removing their click listeners and
     * recolouring their labels; the fields themselves stay non-editable either way.
     */
    private void enableFromAndToField(boolean ifEnable) {
        if (ifEnable) {
            fromDateTv.setOnClickListener(this);
            toDateTv.setOnClickListener(this);
            fromDateLabelTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_enabled));
            toDateLabelTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_enabled));
        } else {
            fromDateTv.setOnClickListener(null);
            toDateTv.setOnClickListener(null);
            fromDateLabelTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_disabled));
            toDateLabelTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_disabled));
        }
    }

    @Override
    public void onLanguageChange() {
        setLabelsToView();
        getAlarms();
    }

    /**
     * Returns a new list with a synthetic "All" entry (ID "0") first, followed by the alarms from
     * the shared model, which is left unchanged. For example, three alarms from the server give
     * four spinner rows, and row 0 is "All".
     */
    private ArrayList<AlarmsModel.Alarm> manageAlarmList() {
        ArrayList<AlarmsModel.Alarm> tempList = new ArrayList<>();
        AlarmsModel.Alarm alarm = new AlarmsModel.Alarm();
        alarm.alarmID = "0";
        alarm.alarmName = "All";
        tempList.add(alarm);
        for (AlarmsModel.Alarm item : AlarmsModel.getInstance().response.alarmArray) {
            tempList.add(item);
        }
        return tempList;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            VehicleDetailModel.Labels labels = VehicleDetailModel.getInstance().response.labels;
            setActionBarTitle(labels.routeReplayTitle);
        }
    }

    /**
     * Null-safe. Removing the key listener and focus still leaves the field clickable, which is
     * how the pickers are reached.
     */
    private void makeEditTextDisable(EditText editText) {
        if (editText != null) {
            editText.setKeyListener(null);
            editText.setFocusable(false);
        }
    }
}
