/*
 * Runs a form that creates a new maintenance task or edits an existing one. onCreate enters edit
 * mode only when both the tracker id and the task id arguments are non-empty. Once the views are
 * bound, it requests the task data, sending "0" as the task id when creating. editTaskCallback
 * stores the reply in the EditTasksModel singleton and fills the labels, the pickers and, in edit
 * mode, the fields. Each picker writes its choice into a view's text, into that view's tag and
 * into the model's selected flags; saveTask reads those tags back, validates the form and sends
 * updateTask.
 */
package com.valvivel.appFragments.maintenance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.valvivel.R;
import com.valvivel.appDataModels.EditTasksModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.MaintenanceService;
import com.valvivel.appUtils.DateUtil;
import com.valvivel.appUtils.DialogUtil;
import com.valvivel.appUtils.keyboard.KeyBoardCallBackListener;
import com.valvivel.appUtils.keyboard.KeyBoardUtil;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;

public class EditTaskFragment extends AppBaseFragment implements View.OnClickListener, KeyBoardCallBackListener, DatePickerDialog.OnDateSetListener, com.sleepbot.datetimepicker.time.TimePickerDialog.OnTimeSetListener {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String TRACKER_ID_KEY = "tracker_id_key";
    private static final String TASK_ID_KEY = "task_id_key";

    // Service
    private MaintenanceService mMaintenanceService;

    /**
     * Both ids stay "" when no arguments are given, which keeps the form in create mode.
     */
    private String mTrackerId = "";
    private String mTaskId = "";

    /**
     * Stays null until editTaskCallback gets a code of "2"; onStart and saveTask use it as the
     * "form loaded" flag.
     */
    private EditTasksModel.Labels mLabels;
    private boolean isEdit = false;

    // Views
    private LinearLayout vehicleSelectionLayout;
    /**
     * Its tag holds the vehicle id sent on save in create mode: "" until a vehicle is picked, then
     * the chosen TRACKER_GUID.
     */
    private TextView vehicleSpinner;
    private TextView typeLabelTv;
    /**
     * Its tag holds the chosen taskID, which saveTask reads back with getTag().
     */
    private TextView typeSpinner;
    private TextView nameLabelTv;
    private EditText nameTv;
    private TextView descriptionLabelTv;
    private EditText descriptionTv;
    private TextView natureLabelTv;
    /**
     * Its tag holds the natureID ("km", "date" or another value), which drives both the visible
     * inputs and the validation rules.
     */
    private TextView natureSpinner;
    private TextView kmLabelTv;
    private EditText kmTv;
    private TextView dateLabelTv;
    private TextView dateTv;
    private TextView alertByLabelTv;
    /**
     * Its tag holds the chosen alertTypeID.
     */
    private TextView alertBySpinner;
    private TextView sendToLabelTv;
    /**
     * Shows only the number of the first selected recipient; the full selection lives in
     * selectedRecipientList.
     */
    private TextView sendToSpinner;
    private Button saveBtn;

    /**
     * Kept as a field so the OK button's listener, created before the dialog exists, can close it.
     */
    private Dialog recipientDialog;
    /**
     * Working selection whose ids are sent on save; it is rebuilt from the model flags after
     * loading and replaced when the recipient dialog's OK is pressed.
     */
    private ArrayList<EditTasksModel.Recipient> selectedRecipientList;

    /**
     * Starts as the loaded task date in edit mode; onDateSet replaces it with a date part and
     * onTimeSet appends a time part.
     */
    private String selectedDate = "";

    /**
     * Passing non-empty values for both ids opens the form in edit mode; passing an empty string
     * for either opens it in create mode.
     */
    public static EditTaskFragment newInstance(String trackerId, String taskId) {
        EditTaskFragment fragment = new EditTaskFragment();
        Bundle args = new Bundle();
        args.putString(TRACKER_ID_KEY, trackerId);
        args.putString(TASK_ID_KEY, taskId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit mode is decided here, once, before any view exists, so initView and every later method
     * see the same mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMaintenanceService = new MaintenanceService(getActivity());

        if (getArguments() != null) {
            mTrackerId = getArguments().getString(TRACKER_ID_KEY);
            mTaskId = getArguments().getString(TASK_ID_KEY);
        }

        if (!mTrackerId.isEmpty() && !mTaskId.isEmpty()) {
            isEdit = true;
        }
        selectedRecipientList = new ArrayList<>();

        // Registers this fragment as both the date and time listener of the task pickers that
        // DateUtil holds.
        DateUtil.getInstance().initTaskTimePickerDialog(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_task, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAQuery must be bound to this view before initView, because every lookup there goes
        // through it.
        mAQuery = new AQuery(getActivity(), view);
        initView();
        // The request goes out only after the views are bound, because its callback writes
        // straight into them.
        getEditTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The working recipient list is cleared only while the form has not loaded; once it has,
        // the list is kept over a stop and start, and the task callback rebuilds it when it runs.
        if (mLabels == null) {
            selectedRecipientList.clear();
        }
        // Keyboard show and hide events are routed to showHideKeyboard from each start onward.
        KeyBoardUtil.setKeyBoardCallBackListener(EditTaskFragment.this);
    }

    /**
     * Looks up every view and sets this fragment as the click handler on the tappable ones. The
     * vehicle row is made visible only in create mode, because in edit mode the vehicle comes from
     * mTrackerId.
     */
    private void initView() {
        vehicleSelectionLayout = (LinearLayout) mAQuery.id(R.id.selectVehicleLayout).getView();
        if (!isEdit) {
            vehicleSelectionLayout.setVisibility(View.VISIBLE);
        }

        vehicleSpinner = mAQuery.id(R.id.vehicleSpinner).getTextView();
        vehicleSpinner.setOnClickListener(EditTaskFragment.this);
        typeLabelTv = mAQuery.id(R.id.typeLabelTv).getTextView();
        typeSpinner = mAQuery.id(R.id.typeSpinner).getTextView();
        typeSpinner.setOnClickListener(EditTaskFragment.this);
        nameLabelTv = mAQuery.id(R.id.nameLabelTv).getTextView();
        nameTv = mAQuery.id(R.id.nameTv).getEditText();
        descriptionLabelTv = mAQuery.id(R.id.descriptionLabelTv).getTextView();
        descriptionTv = mAQuery.id(R.id.descriptionTv).getEditText();
        natureLabelTv = mAQuery.id(R.id.natureLabelTv).getTextView();
        natureSpinner = mAQuery.id(R.id.natureSpinner).getTextView();
        natureSpinner.setOnClickListener(EditTaskFragment.this);
        kmLabelTv = mAQuery.id(R.id.kmLabelTv).getTextView();
        kmTv = mAQuery.id(R.id.kmTv).getEditText();
        dateLabelTv = mAQuery.id(R.id.dateLabelTv).getTextView();
        dateTv = mAQuery.id(R.id.dateTv).getTextView();
        dateTv.setOnClickListener(EditTaskFragment.this);
        alertByLabelTv = mAQuery.id(R.id.alertByLabelTv).getTextView();
        alertBySpinner = mAQuery.id(R.id.alertBySpinner).getTextView();
        alertBySpinner.setOnClickListener(EditTaskFragment.this);
        sendToLabelTv = mAQuery.id(R.id.sendToLabelTv).getTextView();
        sendToSpinner = mAQuery.id(R.id.sendToSpinner).getTextView();
        sendToSpinner.setOnClickListener(EditTaskFragment.this);
        saveBtn = mAQuery.id(R.id.saveBtn).getButton();
        saveBtn.setOnClickListener(EditTaskFragment.this);
    }

    /**
     * In create mode the id is overwritten with "0", so later code that reads mTaskId sees "0"
     * too.
     */
    private void getEditTask() {
        if (!isEdit) {
            mTaskId = "0";
        }
        // The string matches the public editTaskCallback method below, so the two must be renamed
        // together.
        mMaintenanceService.getEditTask(mTaskId, new CallBack(EditTaskFragment.this, "editTaskCallback"), true);

    }

    /**
     * Order matters here: recipients are gathered before populateSpinners, which falls back to a
     * default only when none are flagged. populateTaskValue runs last because populateSpinners
     * resets the vehicle tag to "" and populateTaskValue then restores the task's vehicle id.
     */
    public void editTaskCallback(Object caller, Object model) {
        EditTasksModel.getInstance().setModel((EditTasksModel) model);
        // Prefixing with "" turns the code into text, so the check works whatever type code has;
        // only "2" counts as success.
        if (("" + EditTasksModel.getInstance().response.code).equalsIgnoreCase("2")) {
            mLabels = EditTasksModel.getInstance().response.labels;
            setViewLabels();
            getSelectedRecipient();
            populateSpinners();
            if (isEdit) {
                populateTaskValue();
            }
        } else {
            showToast(EditTasksModel.getInstance().response.message);
        }
    }

    /**
     * The vehicle view starts with the prompt text, not a vehicle name.
     */
    private void setViewLabels() {
        setActionBarTitle(mLabels.pageTitle);
        vehicleSpinner.setText(mLabels.selectCar);
        typeLabelTv.setText(mLabels.type);
        nameLabelTv.setText(mLabels.name);
        descriptionLabelTv.setText(mLabels.description);
        natureLabelTv.setText(mLabels.taskNature);
        kmLabelTv.setText(mLabels.km);
        dateLabelTv.setText(mLabels.date);
        alertByLabelTv.setText(mLabels.alertType);
        sendToLabelTv.setText(mLabels.sendTo);
        saveBtn.setText(mLabels.save);
    }

    /**
     * selectedDate takes the stored date, so saving without reopening the pickers keeps the
     * existing date.
     */
    private void populateTaskValue() {
        EditTasksModel.MaintenanceTask task = EditTasksModel.getInstance().response.editTask;
        vehicleSpinner.setTag(task.vehicleID);
        nameTv.setText(task.taskName);
        descriptionTv.setText(task.taskDescription);
        kmTv.setText(task.km);
        dateTv.setText(task.date);
        selectedDate = task.date;

    }

    /**
     * Each preselection helper falls back to element 0, so every list in the reply must have at
     * least one entry.
     */
    private void populateSpinners() {
        EditTasksModel.TaskType selectedTaskType = getPreSelectedTaskType();
        vehicleSpinner.setTag("");
        if (selectedTaskType != null) {
            typeSpinner.setText(selectedTaskType.taskName);
            typeSpinner.setTag(selectedTaskType.taskID);
        }
        EditTasksModel.TaskNature selectedTaskNature = getPreSelectedTaskNature();
        if (selectedTaskNature != null) {
            natureSpinner.setText(selectedTaskNature.value);
            natureSpinner.setTag(selectedTaskNature.natureID);
            setNatureView(selectedTaskNature.natureID);
        }
        EditTasksModel.AlertType selectedAlertType = getPreSelectedAlertType();
        if (selectedAlertType != null) {
            alertBySpinner.setText(selectedAlertType.alertTypeValue);
            alertBySpinner.setTag(selectedAlertType.alertTypeID);
        }
        // When no recipient is flagged, the first one is shown and added to the working list; the
        // dialog's OK later rebuilds the list from the flags alone.
        if (!selectedRecipientList.isEmpty()) {
            String firstSelection = selectedRecipientList.get(0).Number;
            sendToSpinner.setText(firstSelection);
        } else {
            EditTasksModel.Recipient recipient = EditTasksModel.getInstance().response.editTask.recipientList.get(0);
            String defaultSelection = recipient.Number;
            sendToSpinner.setText(defaultSelection);
            selectedRecipientList.add(recipient);
        }
    }

    /**
     * Matching ignores case: "km" shows only the km input, "date" shows only the date input, and
     * any other id, such as "both", shows the two.
     */
    private void setNatureView(String value) {
        if (value.equalsIgnoreCase("km")) {
            mAQuery.id(R.id.kmLayout).visible();
            mAQuery.id(R.id.dateLayout).gone();
        } else if (value.equalsIgnoreCase("date")) {
            mAQuery.id(R.id.kmLayout).gone();
            mAQuery.id(R.id.dateLayout).visible();
        } else {
            mAQuery.id(R.id.kmLayout).visible();
            mAQuery.id(R.id.dateLayout).visible();
        }
    }

    /**
     * Clearing first stops a repeated callback from adding duplicates; the result keeps the order
     * of the model list.
     */
    private void getSelectedRecipient() {
        selectedRecipientList.clear();
        for (EditTasksModel.Recipient recipient : EditTasksModel.getInstance().response.editTask.recipientList) {
            if (recipient.selected) {
                selectedRecipientList.add(recipient);
            }
        }
    }

    /**
     * The first flagged entry wins because of the break; with none flagged, entry 0 is used.
     */
    private EditTasksModel.TaskType getPreSelectedTaskType() {
        EditTasksModel.TaskType selectedTask = EditTasksModel.getInstance().response.editTask.taskTypeList.get(0);
        for (EditTasksModel.TaskType task : EditTasksModel.getInstance().response.editTask.taskTypeList) {
            if (task.selected) {
                selectedTask = task;
                break;
            }
        }
        return selectedTask;
    }

    private EditTasksModel.TaskNature getPreSelectedTaskNature() {
        EditTasksModel.TaskNature selectedNature = EditTasksModel.getInstance().response.editTask.taskNatureList.get(0);
        for (EditTasksModel.TaskNature taskNature : EditTasksModel.getInstance().response.editTask.taskNatureList) {
            if (taskNature.selected) {
                selectedNature = taskNature;
                break;
            }
        }
        return selectedNature;
    }

    /**
     * Unlike the two helpers above, this one has no break, so the last flagged entry wins. If
     * entries 1 and 3 are both flagged, the view shows entry 3 while getSelectedPosition opens the
     * dialog at entry 1.
     */
    private EditTasksModel.AlertType getPreSelectedAlertType() {
        EditTasksModel.AlertType selectedAlertType = EditTasksModel.getInstance().response.editTask.alertTypeList.get(0);
        for (EditTasksModel.AlertType alertType : EditTasksModel.getInstance().response.editTask.alertTypeList) {
            if (alertType.selected) {
                selectedAlertType = alertType;
            }
        }
        return selectedAlertType;
    }

    /**
     * Dispatches on view id; ids not listed fall through and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                saveTask();
                break;
            case R.id.vehicleSpinner:
                // The listener is attached right after show(), before the user can make a choice.
                VehicleListDialogFragment vehicleListDialogFragment = VehicleListDialogFragment.newInstance();
                vehicleListDialogFragment.show(getFragmentManager(), "vehicleDialog");
                vehicleListDialogFragment.setOnVehicleSelectListener(vehicleSelectListener);
                break;
            case R.id.typeSpinner:
                showTaskTypeAlert();
                break;
            case R.id.natureSpinner:
                showTaskNatureAlert();
                break;
            case R.id.dateTv:
                // onTimeSet appends to whatever onDateSet last wrote, so a date has to be set
                // before the time for selectedDate to hold one date and one time.
                DateUtil.getInstance().showTaskTimePicker(getActivity());
                DateUtil.getInstance().showTaskDatePicker(getActivity());
                break;
            case R.id.alertBySpinner:
                showAlertByAlert();
                break;
            case R.id.sendToSpinner:
                showRecipientDialog();
                break;
            default:
                break;
        }

    }

    private void saveTask() {
        // Each getTag() here needs the tags populateSpinners sets, so until the task callback has
        // succeeded (mLabels set) there is nothing to save.
        if (mLabels == null) {
            return;
        }
        // In create mode the vehicle comes from the picker's tag, so it stays "" until a vehicle
        // is chosen, and isFormValid then rejects it.
        String vehicleId = "";
        String taskTypeID = typeSpinner.getTag().toString();
        String name = nameTv.getText().toString();
        String description = descriptionTv.getText().toString();
        String taskNatureId = natureSpinner.getTag().toString();
        String km = kmTv.getText().toString();
        String date = selectedDate;
        String alertType = alertBySpinner.getTag().toString();
        String recipientId = getSelectedRecipients();
        if (!isEdit) {
            vehicleId = vehicleSpinner.getTag().toString();
        } else {
            vehicleId = mTrackerId;
        }
        // "0" marks a new task here, as it does in getEditTask.
        String taskId = "";
        if (!isEdit) {
            taskId = "0";
        } else {
            taskId = mTaskId;
        }

        // When a rule fails, an error dialog shows mLabels.InvalidInput and no request is sent.
        if (!isFormValid()) {
            DialogUtil.showErrorDialog(getActivity(), "", mLabels.InvalidInput);
        } else {
            mMaintenanceService.updateTask(vehicleId, taskTypeID, name, description, taskNatureId, km,
                    date, alertType, recipientId, taskId, new CallBack(EditTaskFragment.this,
                            "updateTaskCallback"), true);
        }
    }

    /**
     * Reads the fields again rather than taking them from saveTask. Rules: name 1 to 60
     * characters, description non-empty, at least one recipient, a vehicle id present, and km or
     * date or both required by the nature id. For example, nature "date" with selectedDate "" is
     * invalid whatever km holds.
     */
    private boolean isFormValid() {
        boolean valid = true;
        String name = nameTv.getText().toString();
        String description = descriptionTv.getText().toString();
        String taskNatureId = natureSpinner.getTag().toString();
        String km = kmTv.getText().toString();
        String date = selectedDate;
        String recipientId = getSelectedRecipients();
        String vehicleId = "";
        if (!isEdit) {
            vehicleId = vehicleSpinner.getTag().toString();
        } else {
            vehicleId = mTrackerId;
        }

        // The 60-character limit counts Java chars from length(), so a 61-char name fails.
        if (name.isEmpty() || name.length() > 60 || description.isEmpty() || recipientId.isEmpty()) {
            valid = false;
        }
        if (taskNatureId.equalsIgnoreCase("km") && km.isEmpty()) {
            valid = false;
        }
        if (taskNatureId.equalsIgnoreCase("date") && date.isEmpty()) {
            valid = false;
        }
        // A nature id other than km, date or both adds no km or date rule.
        if (taskNatureId.equalsIgnoreCase("both") && (km.isEmpty() || date.isEmpty())) {
            valid = false;
        }
        if (vehicleId.isEmpty()) {
            valid = false;
        }
        return valid;
    }

    /**
     * On a code of "2" the fragment pops back first; the server's message is shown as a toast in
     * every case.
     */
    public void updateTaskCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        if (("" + GeneralModel.getInstance().response.code).equalsIgnoreCase("2")) {
            popupBack();
        }
        showToast(GeneralModel.getInstance().response.message);
    }

    /**
     * Joins recipient ids with commas and drops the trailing one: ids 5 and 9 give "5,9". An empty
     * selection gives "", which isFormValid rejects.
     */
    private String getSelectedRecipients() {
        String ids = "";
        for (EditTasksModel.Recipient recipient : selectedRecipientList) {
            ids += recipient.id + ",";
        }
        if (!ids.isEmpty()) {
            ids = ids.substring(0, ids.length() - 1);
        }

        return ids;
    }

    /**
     * The name array is built in model order, so the position the dialog returns indexes
     * taskTypeList directly.
     */
    private void showTaskTypeAlert() {
        String[] taskTypeArray = getTaskTypeList();
        int selectedPos = getSelectedPosition("taskType");

        DialogUtil.getInstance().showSingleChoiceDialog(getActivity(), "", taskTypeArray, selectedPos, new DialogUtil.OnSingleDialogOkListener() {
            @Override
            public void onOkClick(int selectedPOS, String selectedItem) {
                // A position of -1 or a null item leaves the current choice as it is.
                if (selectedPOS != -1 && selectedItem != null) {
                    typeSpinner.setText(selectedItem);
                    String taskTypeId = EditTasksModel.getInstance().response.editTask.taskTypeList.get(selectedPOS).taskID;
                    // Updating the model's flags makes getSelectedPosition reopen the dialog at
                    // this item next time.
                    EditTasksModel.getInstance().setTaskTypeListSelection(selectedPOS);
                    typeSpinner.setTag(taskTypeId);
                }
            }
        });
    }

    /**
     * Works like showTaskTypeAlert and also switches the km and date inputs to match the new
     * nature.
     */
    private void showTaskNatureAlert() {
        String[] taskNatureArray = getTaskNatureList();
        int selectedPos = getSelectedPosition("taskNature");

        DialogUtil.getInstance().showSingleChoiceDialog(getActivity(), "", taskNatureArray, selectedPos, new DialogUtil.OnSingleDialogOkListener() {
            @Override
            public void onOkClick(int selectedPOS, String selectedItem) {
                if (selectedPOS != -1 && selectedItem != null) {
                    natureSpinner.setText(selectedItem);
                    EditTasksModel.TaskNature selectedTaskNature = EditTasksModel.getInstance().response.editTask.taskNatureList.get(selectedPOS);
                    String natureId = selectedTaskNature.natureID;
                    EditTasksModel.getInstance().setTaskNatureListSelection(selectedPOS);
                    natureSpinner.setTag(natureId);
                    setNatureView(selectedTaskNature.natureID);
                }
            }
        });
    }

    /**
     * Works like showTaskTypeAlert, writing the chosen alertTypeID into the alert view's tag.
     */
    private void showAlertByAlert() {
        String[] alertTypeArray = getAlertByList();
        int selectedPos = getSelectedPosition("alertBy");

        DialogUtil.getInstance().showSingleChoiceDialog(getActivity(), "", alertTypeArray, selectedPos, new DialogUtil.OnSingleDialogOkListener() {
            @Override
            public void onOkClick(int selectedPOS, String selectedItem) {
                if (selectedPOS != -1 && selectedItem != null) {
                    alertBySpinner.setText(selectedItem);
                    String alertTypeId = EditTasksModel.getInstance().response.editTask.alertTypeList.get(selectedPOS).alertTypeID;
                    EditTasksModel.getInstance().setAlertTypeListSelection(selectedPOS);
                    alertBySpinner.setTag(alertTypeId);
                }
            }
        });
    }

    /**
     * Each array built here and in the next two methods runs parallel to its model list, and the
     * pickers rely on that for index lookups.
     */
    private String[] getTaskTypeList() {
        int listSize = EditTasksModel.getInstance().response.editTask.taskTypeList.size();
        String[] array = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            array[i] = EditTasksModel.getInstance().response.editTask.taskTypeList.get(i).taskName;
        }
        return array;
    }

    private String[] getTaskNatureList() {
        int listSize = EditTasksModel.getInstance().response.editTask.taskNatureList.size();
        String[] array = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            array[i] = EditTasksModel.getInstance().response.editTask.taskNatureList.get(i).value;
        }
        return array;
    }

    private String[] getAlertByList() {
        int listSize = EditTasksModel.getInstance().response.editTask.alertTypeList.size();
        String[] array = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            array[i] = EditTasksModel.getInstance().response.editTask.alertTypeList.get(i).alertTypeValue;
        }
        return array;
    }

    /**
     * Returns the first flagged index in the named list, or 0 when none is flagged or the name
     * matches none of the three; the names are matched ignoring case.
     */
    private int getSelectedPosition(String listName) {
        if (listName.equalsIgnoreCase("taskType")) {
            int listSize = EditTasksModel.getInstance().response.editTask.taskTypeList.size();
            for (int i = 0; i < listSize; i++) {
                EditTasksModel.TaskType taskType = EditTasksModel.getInstance().response.editTask.taskTypeList.get(i);
                if (taskType.selected) {
                    return i;
                }
            }
        } else if (listName.equalsIgnoreCase("taskNature")) {
            int listSize = EditTasksModel.getInstance().response.editTask.taskNatureList.size();
            for (int i = 0; i < listSize; i++) {
                EditTasksModel.TaskNature taskNature = EditTasksModel.getInstance().response.editTask.taskNatureList.get(i);
                if (taskNature.selected) {
                    return i;
                }
            }
            return 0;
        } else if (listName.equalsIgnoreCase("alertBy")) {
            int listSize = EditTasksModel.getInstance().response.editTask.alertTypeList.size();
            for (int i = 0; i < listSize; i++) {
                EditTasksModel.AlertType alertType = EditTasksModel.getInstance().response.editTask.alertTypeList.get(i);
                if (alertType.selected) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The vehicle's name is shown, and its TRACKER_GUID goes into the tag that saveTask reads in
     * create mode.
     */
    VehicleListDialogFragment.OnVehicleSelectListener vehicleSelectListener = new VehicleListDialogFragment.OnVehicleSelectListener() {
        @Override
        public void onVehicleSelect(UserVehiclesModel.Vehicle vehicle) {
            vehicleSpinner.setText(vehicle.TrackerName);
            vehicleSpinner.setTag(vehicle.TRACKER_GUID);
        }
    };

    /**
     * Builds a dialog from a custom layout whose list is bound straight to the model's recipient
     * list. Tapping a row flips that recipient's selected flag in the model at once. Only OK
     * copies the flagged recipients into the working list, so closing the dialog another way keeps
     * the flag changes but not the working list.
     */
    private void showRecipientDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.recipient_list_dialog, null, false);
        TextView title = (TextView) view.findViewById(R.id.recipientListTitle);
        final ListView recipientLv = (ListView) view.findViewById(R.id.recipientLv);
        Button okBtn = (Button) view.findViewById(R.id.recipientOkBtn);

        title.setText(EditTasksModel.getInstance().response.labels.sendTo);

        final RecipientDialogListAdapter adapter = new RecipientDialogListAdapter();
        recipientLv.setAdapter(adapter);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The working list is replaced with a fresh list holding the flagged recipients,
                // in model order.
                selectedRecipientList = adapter.getSelectedList();
                recipientDialog.cancel();
                recipientDialog.dismiss();

                // With every recipient unchecked, the view keeps its old number while the list is
                // empty, and isFormValid then fails on the empty recipient id.
                if (!selectedRecipientList.isEmpty()) {
                    sendToSpinner.setText(selectedRecipientList.get(0).Number);
                }
            }
        });
        builder.setView(view);
        recipientDialog = builder.create();
        recipientDialog.show();
    }

    /**
     * The bottom address bar is hidden while the keyboard is shown and restored when it hides.
     */
    @Override
    public void showHideKeyboard(boolean isShown) {
        if (isShown) {
            setBottomAddressBarVisibility(false);
        } else {
            setBottomAddressBarVisibility(true);
        }
    }

    /**
     * The month is incremented before formatting, so the picker's month 0 is written through
     * getNumberFormat(1). The date text view is not updated here; onTimeSet does that.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        selectedDate = year + "-" + DateUtil.getNumberFormat(++month) + "-" + DateUtil.getNumberFormat(day);
    }

    /**
     * Adds a space, then hour and minute joined by ":", then a fixed ":01.000". The combined value
     * is shown and sent on save.
     */
    @Override
    public void onTimeSet(com.sleepbot.datetimepicker.time.RadialPickerLayout view, int hourOfDay, int minute) {
        selectedDate = selectedDate + " " + DateUtil.getNumberFormat(hourOfDay) + ":" + DateUtil.getNumberFormat(minute) + ":01.000";
        dateTv.setText(selectedDate);
    }

    /**
     * Caches a row's two views in the row's tag so recycled rows skip findViewById.
     */
    private class RecipientRowViewHolder {
        TextView itemName;
        CheckBox itemCheckBox;
    }

    /**
     * Adapter over the model's own recipient list, not a copy, so the selected flags it toggles
     * stay in EditTasksModel after the dialog closes.
     */
    private class RecipientDialogListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<EditTasksModel.Recipient> dataList;

        public RecipientDialogListAdapter() {
            mInflater = LayoutInflater.from(getActivity());
            dataList = EditTasksModel.getInstance().response.editTask.recipientList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public EditTasksModel.Recipient getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since the list holds no stable ids.
            return position;
        }

        /**
         * Listeners are set again on every bind with the current position, so a recycled row
         * toggles the recipient it now shows. A tap on either the checkbox or the row flips the
         * same flag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecipientRowViewHolder holder;
            if (convertView == null) {
                holder = new RecipientRowViewHolder();
                convertView = mInflater.inflate(R.layout.recipient_list_item, null, false);
                holder.itemName = (TextView) convertView.findViewById(R.id.itemName);
                holder.itemCheckBox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
                convertView.setTag(holder);
            } else {
                holder = (RecipientRowViewHolder) convertView.getTag();
            }

            final EditTasksModel.Recipient recipient = getItem(position);

            holder.itemName.setText(recipient.Number);
            // The checkbox is redrawn from the model flag, not from its own previous state.
            holder.itemCheckBox.setChecked(recipient.selected);
            holder.itemCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedItem(position);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedItem(position);
                }
            });

            return convertView;
        }

        /**
         * Flips the flag and calls notifyDataSetChanged so the visible checkboxes are redrawn from
         * the model.
         */
        public void setSelectedItem(int position) {
            if (dataList.get(position).selected) {
                dataList.get(position).selected = false;
            } else {
                dataList.get(position).selected = true;
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a new list of the flagged recipients in model order; later changes to the flags
         * do not alter it.
         */
        public ArrayList<EditTasksModel.Recipient> getSelectedList() {
            ArrayList<EditTasksModel.Recipient> tempList = new ArrayList<EditTasksModel.Recipient>();
            for (EditTasksModel.Recipient recipient : dataList) {
                if (recipient.selected) {
                    tempList.add(recipient);
                }
            }
            return tempList;
        }
    }

}
