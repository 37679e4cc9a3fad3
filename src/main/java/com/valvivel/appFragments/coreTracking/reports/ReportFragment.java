/*
 * Lets the user pick a report type and a start and end date-time, then requests that report and
 * opens the matching result screen. onClick sets isStart before showing the pickers, so onDateSet
 * and onTimeSet write into startDate or endDate. onDateSet writes the date part; onTimeSet appends
 * the time and updates the label. doSubmit reads the chosen type id from the spinner's tag, picks
 * a model singleton and a callback name, and passes both to ReportService. The named callback
 * stores the response in that singleton and replaces this screen when the response code is 2.
 * Labels and report types come from VehicleDetailModel and are reloaded on a language change.
 */
package com.valvivel.appFragments.coreTracking.reports;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.valvivel.R;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.ConsolidatedReportModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.GeoFenceReportModel;
import com.valvivel.appDataModels.OverSpeedReportModel;
import com.valvivel.appDataModels.TripReportModel;
import com.valvivel.appDataModels.VehicleDetailModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appFragments.coreTracking.CoreTrackingParentFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.ReportService;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.CustomViews.CustomSpinnerView;
import com.valvivel.appUtils.DateUtil;
import com.valvivel.appUtils.DialogUtil;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;

/**
 * Registers itself as the click, date-set, time-set and language-change listener, so one instance
 * handles every picker and label event for the reports screen.
 */
public class ReportFragment extends AppBaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, CoreTrackingParentFragment.OnLanguageChangeListener {

    //Report Service
    private ReportService mReportService;

    //ReportTypes Spinner And Adapters
    private CustomSpinnerView reportsTypeSpinner;
    /**
     * Created only when the labels hold a non-empty report type list; the selection listener reads
     * items from it by position.
     */
    private ReportTypeSpinnerAdapter mReportTypeSpinnerAdapter;

    //ReportType Labels Service
    private UILabelService mUiLabelService;

    //Date Objects
    private String startDate = "";
    /**
     * Empty until a date is picked, and doSubmit treats an empty value as missing input; once both
     * pickers have run it holds the date, a space and the time.
     */
    private String endDate = "";
    /**
     * Chooses whether the next onDateSet and onTimeSet write startDate or endDate; onClick sets it
     * just before opening the pickers.
     */
    private boolean isStart;

    public static ReportFragment newInstance() {
        ReportFragment fragment = new ReportFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The picker dialogs are set up here, with this fragment as both the date and the time
        // listener, before any view exists, so later clicks can show them at once.
        super.onCreate(savedInstanceState);

        //Initialize DateTimePickerDialog
        DateUtil.getInstance().initReportsDateTimePickerDialog(this, this);

        //Initialize REPORT API Service
        mReportService = new ReportService(getActivity());

        //Set onLanguageChangeListener
        CoreTrackingParentFragment.setOnLanguageChangeListener(this);

        //Get ReportTypes UI Labels
        mUiLabelService = new UILabelService(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAQuery is bound to this fragment's view, so the id lookups here and in setLabels and
        // onTimeSet find widgets inside the report layout.
        mAQuery = new AQuery(getActivity(), view);

        //Set Listener
        mAQuery.id(R.id.StartDateTv).clicked(this);
        mAQuery.id(R.id.endDateTv).clicked(this);
        mAQuery.id(R.id.reportSubmitBtn).clicked(this);

        //Get Spinner Object
        reportsTypeSpinner = (CustomSpinnerView) mAQuery.id(R.id.reportTypeSpinner).getView();
        // The empty tag set next means no report type is chosen yet; doSubmit refuses to submit
        // while the tag is empty, and the item listener replaces it with the chosen id.
        reportsTypeSpinner.setPromptTextColor(R.color.white);

        //Initialize Tag to Not Found Default
        reportsTypeSpinner.setTag("");

        //Set Labels Here
        setLabels();

        //Set Reports Type Spinner Adapter
        setReportsTypeSpinnerAdapter();


    }


    /**
     * Copies the localized labels onto the two date captions, the submit button and the spinner
     * prompt. When labels is null, all four updates are skipped and the layout's text stays.
     */
    private void setLabels() {
        final VehicleDetailModel.Labels labels = VehicleDetailModel.getInstance().response.labels;
        if (labels != null) {
            mAQuery.id(R.id.tvFromDateLabel).text(labels.fromDate);
            mAQuery.id(R.id.tvToDateLabel).text(labels.toDate);
            mAQuery.id(R.id.reportSubmitBtn).text(labels.submit);
            reportsTypeSpinner.setPrompt(labels.reportType);
        }
    }


    /**
     * Builds a new adapter on each call, so onLanguageChange replaces the spinner entries with the
     * list for the new language. With a null or empty list, the spinner keeps its old adapter and
     * listener, and the tag is left as it was.
     */
    private void setReportsTypeSpinnerAdapter() {
        final ArrayList<VehicleDetailModel.ReportsType> reportsTypeList = VehicleDetailModel.getInstance().response.labels.reportsTypeList;

        if (reportsTypeList != null && !reportsTypeList.isEmpty()) {
            mReportTypeSpinnerAdapter = new ReportTypeSpinnerAdapter(reportsTypeList);
            reportsTypeSpinner.setAdapter(mReportTypeSpinnerAdapter);
            reportsTypeSpinner.setOnItemSelectedListener(reportItemSelectedListener);
        }
    }

    /**
     * Keeps the chosen type's id in the spinner tag rather than in a field, so doSubmit reads the
     * selection from the view itself.
     */
    private AdapterView.OnItemSelectedListener reportItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //Store the selected report type id as the spinner's tag
            VehicleDetailModel.ReportsType reportsType = mReportTypeSpinnerAdapter.getItem(position);
            if (reportsType != null) {
                reportsTypeSpinner.setTag(reportsType.id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onClick(View v) {
        // Both date fields open the same pair of pickers; only isStart differs, and it decides
        // which string receives the results.
        switch (v.getId()) {
            case R.id.StartDateTv:
                //Mark That is Start Date Is Selected
                isStart = true;
                //Show TimePicker
                DateUtil.getInstance().showReportsTimePicker(getActivity());
                //Show DatePicker
                DateUtil.getInstance().showReportsDatePicker(getActivity());
                break;
            case R.id.endDateTv:
                //Mark That is End Date Is Selected
                isStart = false;
                //Show TimePicker
                DateUtil.getInstance().showReportsTimePicker(getActivity());
                //Show DatePicker
                DateUtil.getInstance().showReportsDatePicker(getActivity());
                break;
            case R.id.reportSubmitBtn:
                //Submit Request
                doSubmit();
                break;
        }
    }

    /**
     * Checks the input, then maps the report type id to the model singleton that receives the
     * response and to the name of the callback method that handles it.
     */
    private void doSubmit() {
        //#1. Checking For Existance Of Report Type and Start , End
        String actualReportTypeId = reportsTypeSpinner.getTag().toString();
        // If any of the three values is empty, the request stops and the localized invalid-input
        // message is shown; the two dates are not compared with each other.
        if (startDate.isEmpty() || endDate.isEmpty() || actualReportTypeId.isEmpty()) {
            DialogUtil.showErrorDialog(getActivity(), "", VehicleDetailModel.getInstance().response.labels.InvalidInput);
        } else {
            //#2.Submit Request To ReportService
            //Get Model and Callback On Type Basis
            Object model = GeneralModel.getInstance();
            // Ids 1 to 4 select a specific model and callback; any other id falls back to
            // GeneralModel with generalCallback. For example, the id "2" selects TripReportModel
            // and tripReportCallback.
            String callbackName = "generalCallback";
            if (actualReportTypeId.equalsIgnoreCase("1")) {
                model = ConsolidatedReportModel.getInstance();
                callbackName = "consolidatedReportCallback";
            } else if (actualReportTypeId.equalsIgnoreCase("2")) {
                model = TripReportModel.getInstance();
                callbackName = "tripReportCallback";
            } else if (actualReportTypeId.equalsIgnoreCase("3")) {
                model = GeoFenceReportModel.getInstance();
                callbackName = "geoFenceReportCallback";
            } else if (actualReportTypeId.equalsIgnoreCase("4")) {
                model = OverSpeedReportModel.getInstance();
                callbackName = "overSpeedReportsCallback";
            }
            // The callback strings are the names of the public (caller, model) methods below. The
            // tracker id comes from AppDataUtil, and the dates go in exactly as the pickers built
            // them.
            mReportService.getReports(actualReportTypeId, AppDataUtil.getInstance().getTrackerId(), startDate, endDate, model, new CallBack(this, callbackName), true);
        }
    }


    /*Callbacks Here */
    public void consolidatedReportCallback(Object caller, Object model) {
        // Stores the response in the shared singleton first, so it is in place before the result
        // screen is created.
        ConsolidatedReportModel.getInstance().setModel((ConsolidatedReportModel) model);
        // Prefixing an empty string turns code into text, so the comparison with "2" works whether
        // code is a number or a string. A 2 opens the result screen; any other code shows the
        // server message as a toast.
        if (("" + ConsolidatedReportModel.getInstance().response.code).equalsIgnoreCase("2")) {
            AppBaseActivity.replaceFragmentByTag(getActivity(), ConsolidatedReportFragment.newInstance(), true);
        } else {
            showToast(ConsolidatedReportModel.getInstance().response.message);
        }
    }

    /**
     * Same store-then-check pattern; code 2 opens the trip summary list.
     */
    public void tripReportCallback(Object caller, Object model) {
        TripReportModel.getInstance().setModel((TripReportModel) model);
        if (("" + TripReportModel.getInstance().response.code).equalsIgnoreCase("2")) {
            AppBaseActivity.replaceFragmentByTag(getActivity(), TripsReportSummaryListFragment.newInstance(), true);
        } else {
            showToast(TripReportModel.getInstance().response.message);
        }
    }


    /**
     * Same pattern for geofence reports.
     */
    public void geoFenceReportCallback(Object caller, Object model) {
        GeoFenceReportModel.getInstance().setModel((GeoFenceReportModel) model);
        if (("" + GeoFenceReportModel.getInstance().response.code).equalsIgnoreCase("2")) {
            AppBaseActivity.replaceFragmentByTag(getActivity(), GeoFenceReportsFragment.newInstance(), true);
        } else {
            showToast(GeoFenceReportModel.getInstance().response.message);
        }
    }

    /**
     * Same pattern for over-speed reports; the string in doSubmit must match this name with its
     * extra "s".
     */
    public void overSpeedReportsCallback(Object caller, Object model) {
        OverSpeedReportModel.getInstance().setModel((OverSpeedReportModel) model);
        if (("" + OverSpeedReportModel.getInstance().response.code).equalsIgnoreCase("2")) {
            AppBaseActivity.replaceFragmentByTag(getActivity(), OverSpeedReportsFragment.newInstance(), true);
        } else {
            showToast(OverSpeedReportModel.getInstance().response.message);
        }
    }


    /**
     * Writes only the date part and drops any time chosen earlier, so onTimeSet has to follow to
     * complete the value and refresh the label.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        if (isStart) {
            // The picker's month is zero-based, so 1 is added: year 2021, month 11, day 31 gives
            // 2021-12-31.
            startDate = year + "-" + DateUtil.getNumberFormat(month + 1) + "-" + DateUtil.getNumberFormat(day);
        } else {
            endDate = "";
            endDate = year + "-" + DateUtil.getNumberFormat(month + 1) + "-" + DateUtil.getNumberFormat(day);
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        if (isStart) {
            // The start time gets seconds ":01.000" and the end time ":58.000". For example, 9:05
            // gives "2020-01-05 09:05:01.000". If onTimeSet runs without a new date first (the
            // date picker dismissed), the earlier time is replaced, not added to.
            startDate = startDate.split(" ")[0] + " " + DateUtil.getNumberFormat(hourOfDay) + ":" + DateUtil.getNumberFormat(minute) + ":01.000";
            // The label is updated only here, so picking a date alone leaves the displayed text
            // unchanged.
            mAQuery.id(R.id.StartDateTv).text(startDate);
        } else {
            endDate = endDate.split(" ")[0] + " " + DateUtil.getNumberFormat(hourOfDay) + ":" + DateUtil.getNumberFormat(minute) + ":58.000";
            mAQuery.id(R.id.endDateTv).text(endDate);
        }


    }

    /**
     * Reapplies the labels and rebuilds the spinner list; the tag is not cleared here, so an id
     * chosen earlier still counts for doSubmit.
     */
    @Override
    public void onLanguageChange() {
        //Changed Labels
        setLabels();
        //Update ReportTypeSpinner Also
        setReportsTypeSpinnerAdapter();
    }

    /**
     * Puts the report title in the action bar each time the fragment becomes visible; becoming
     * hidden leaves the title untouched.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            final VehicleDetailModel.Labels labels = VehicleDetailModel.getInstance().response.labels;
            setActionBarTitle(labels.reportTitle);
        }
    }


    /*ListAdapter For Reports Spinner*/
   private class ReportTypeSpinnerAdapter extends BaseAdapter {

        private ArrayList<VehicleDetailModel.ReportsType> dataList;
        private LayoutInflater mInflater;

        /**
         * Keeps the list that was passed in, with no copy, so items come straight from the
         * VehicleDetailModel labels.
         */
        public ReportTypeSpinnerAdapter(ArrayList<VehicleDetailModel.ReportsType> dataList) {
            this.dataList = dataList;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public VehicleDetailModel.ReportsType getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpinnerViewHolder holder;
            // Reuses a recycled row and its holder from the tag, inflating the layout and looking
            // up the TextView only for new rows.
            if (convertView == null) {
                holder = new SpinnerViewHolder();
                convertView = mInflater.inflate(R.layout.alarm_spinner_list_item, null, false);
                holder.mSpinnerItemText = (TextView) convertView.findViewById(R.id.alarmSpinnerItemTv);
                convertView.setTag(holder);
            } else {
                holder = (SpinnerViewHolder) convertView.getTag();
            }
            VehicleDetailModel.ReportsType reportsType = getItem(position);
            // Shows the type's display text; its id is read separately by the selection listener.
            holder.mSpinnerItemText.setText(reportsType.type);
            return convertView;
        }
    }

    /**
     * Caches the single TextView of a spinner row, so getView avoids repeated findViewById calls.
     */
    private class SpinnerViewHolder {
        TextView mSpinnerItemText;
    }

}
