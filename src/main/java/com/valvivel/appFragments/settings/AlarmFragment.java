/*
 * Shows a settings screen where the user ticks any number of alarms from a server-supplied list,
 * can narrow the list by name, and saves the ticked set through the settings service.
 * onViewCreated starts two asynchronous requests, one for the alarm list and one for the screen
 * labels, whose results arrive in alarmCallback and labelsCallback; these are named to CallBack as
 * strings rather than referenced directly. The shared AlarmsModel instance holds the full list.
 * Each Alarm's own selected flag is the selection state, so filtered and full views show the same
 * ticks. Saving joins the ticked IDs and leaves the screen when the response code is 2.
 */
package com.valvivel.appFragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.AlarmsModel;
import com.valvivel.appDataModels.AppUiDataModels.UiAlarmModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.SettingsService;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.Util;

import java.util.ArrayList;

public class AlarmFragment extends AppBaseFragment implements View.OnClickListener {

    private EditText searchEdt;
    private SettingsService mSettingsService;
    private UILabelService mUiLabelService;
    private AlarmListAdapter mAlarmListAdapter;
    /**
     * Result of the latest search; the text watcher replaces it on every edit.
     */
    private ArrayList<AlarmsModel.Alarm> alarmSearchList;
    private ListView alarmLV;
    /**
     * Comma-joined IDs from the last save request.
     */
    private String alarmIds = "";

    public static AlarmFragment newInstance() {
        AlarmFragment fragment = new AlarmFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsService = new SettingsService(getActivity());
        mUiLabelService = new UILabelService(getActivity());
        // Created here so the text watcher can clear it even before any search has run.
        alarmSearchList = new ArrayList<AlarmsModel.Alarm>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);
        alarmLV = mAQuery.id(R.id.alarmLV).getListView();
        searchEdt = mAQuery.id(R.id.searchEdt).getEditText();
        mAQuery.id(R.id.searchLayout).clicked(this);
        mAQuery.id(R.id.saveAlarmBtn).clicked(this);
        searchEdt.addTextChangedListener(searchEdtTextWatcher);
        // Both requests start only after the views are bound, because their callbacks write to
        // alarmLV and through mAQuery.
        getAlarm();
        getLabels();
    }

    private void getLabels() {
        mUiLabelService.getLabel(Constants.UiLabels.FOR_ALARM, UiAlarmModel.getInstance(), new CallBack(this, "labelsCallback"), false);
    }

    public void labelsCallback(Object caller, Object model) {
        UiAlarmModel.getInstance().setModel((UiAlarmModel) model);
        // The code is turned into a string before comparing, and 2 counts as success; any other
        // code leaves the layout's own texts in place.
        if (("" + UiAlarmModel.getInstance().response.code).equalsIgnoreCase("2")) {
            final UiAlarmModel.Labels labels = UiAlarmModel.getInstance().response.labels;
            setActionBarTitle(labels.pageTitle);
            mAQuery.id(R.id.saveAlarmBtn).text(labels.save);
        }
    }

    private void getAlarm() {
        mSettingsService.getAlarmList(new CallBack(this, "alarmCallback"), true);
    }

    public void alarmCallback(Object caller, Object model) {
        AlarmsModel.getInstance().setModel((AlarmsModel) model);
        if (("" + AlarmsModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setAlarmListAdapter(AlarmsModel.getInstance().response.alarmArray);
        } else {
            showToast(AlarmsModel.getInstance().response.message);
        }
    }

    /**
     * Called again on every search edit; the adapter wraps the given list itself, so ticks change
     * the shared Alarm objects.
     */
    private void setAlarmListAdapter(ArrayList<AlarmsModel.Alarm> dataList) {
        mAlarmListAdapter = new AlarmListAdapter(dataList);
        alarmLV.setAdapter(mAlarmListAdapter);
        alarmLV.setOnItemClickListener(alarmListItemClickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchLayout:
                searchEdt.requestFocus();
                Util.showKeyboard(searchEdt);
                break;
            case R.id.saveAlarmBtn:
                Util.hideKeyboard(searchEdt);
                updateAlarm();
                break;
        }
    }

    private void updateAlarm() {
        // With no alarm list shown yet (still loading, or its request failed) there is no choice
        // to send.
        if (mAlarmListAdapter == null) {
            return;
        }
        alarmIds = getSelectedIds();
        // An empty ID string is still sent when nothing is ticked.
        mSettingsService.updateSettings(SettingsService.SettingType.ALARM, alarmIds, new CallBack(this, "updateAlarmCallback"), true);
    }

    public void updateAlarmCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        if (("" + GeneralModel.getInstance().response.code).equalsIgnoreCase("2")) {
            // On success the screen is left first; the server message is shown in both cases.
            popupBack();
        }
        showToast(GeneralModel.getInstance().response.message);
    }

    /**
     * Joins the ticked alarms' IDs with commas and drops the trailing one, e.g. IDs 3 and 7 give
     * "3,7" and no ticks give "".
     */
    private String getSelectedIds() {
        String ids = "";
        ArrayList<AlarmsModel.Alarm> selectedAlarms = mAlarmListAdapter.getSelectedItems();
        if (!selectedAlarms.isEmpty()) {
            for (AlarmsModel.Alarm model : selectedAlarms) {
                ids += model.alarmID + ",";
            }
        }
        if (!ids.isEmpty()) {
            ids = ids.substring(0, ids.length() - 1);
        }
        return ids;
    }

    /**
     * keyLen carries the new text length from onTextChanged to afterTextChanged.
     */
    private TextWatcher searchEdtTextWatcher = new TextWatcher() {
        int keyLen;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The list cleared here may be the one the current adapter shows; onTextChanged then
            // swaps in a fresh list and afterTextChanged rebuilds the adapter.
            alarmSearchList.clear();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyLen = s.length();
            alarmSearchList = performSearch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty box or a search with no match both fall back to the full list, so typing
            // "zz" with no matching name shows every alarm.
            if (keyLen > 0 && !alarmSearchList.isEmpty()) {
                setAlarmListAdapter(alarmSearchList);
            } else {
                setAlarmListAdapter(AlarmsModel.getInstance().response.alarmArray);
            }
        }
    };

    /**
     * Matches case-insensitively anywhere in the name; substring(0, keyLen) keeps the whole
     * keyword, so "mo" matches "Motion" and "Low Motion", and names shorter than the keyword are
     * skipped.
     */
    private ArrayList<AlarmsModel.Alarm> performSearch(String keyword) {
        ArrayList<AlarmsModel.Alarm> tempList = new ArrayList<AlarmsModel.Alarm>();
        int keyLen = keyword.length();
        for (AlarmsModel.Alarm model : AlarmsModel.getInstance().response.alarmArray) {
            if (keyLen <= model.alarmName.length() && model.alarmName.toLowerCase().contains(keyword.toLowerCase().substring(0, keyLen))) {
                tempList.add(model);
            }
        }
        return tempList;
    }

    private AdapterView.OnItemClickListener alarmListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's current list, which may be a filtered one.
            mAlarmListAdapter.checkedToggleItem(position);
            Util.hideKeyboard(searchEdt);
        }
    };

    private class AlarmListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(getActivity());
        private ArrayList<AlarmsModel.Alarm> dataList;

        public AlarmListAdapter(ArrayList<AlarmsModel.Alarm> list) {
            dataList = list;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListRowViewHolder holder;
            if (convertView == null) {
                holder = new ListRowViewHolder();
                convertView = mInflater.inflate(R.layout.alarm_list_item, null, false);
                holder.itemNameTv = (TextView) convertView.findViewById(R.id.alarmNameTv);
                holder.alarmChkBox = (CheckBox) convertView.findViewById(R.id.alarmChkBox);
                convertView.setTag(holder);
            } else {
                holder = (ListRowViewHolder) convertView.getTag();
            }
            // Ticked rows get white text, the others the normal settings text colour.
            if (getItem(position).selected) {
                holder.itemNameTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                holder.itemNameTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.setting_item_text));
            }
            holder.itemNameTv.setText(getItem(position).alarmName);
            holder.alarmChkBox.setChecked(getItem(position).selected);
            // The listener is set again on each bind because a recycled row would otherwise toggle
            // the position it showed before.
            holder.alarmChkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkedToggleItem(position);
                }
            });
            return convertView;
        }

        /**
         * Flips the flag on the shared Alarm object, then redraws so the checkbox and text colour
         * follow.
         */
        public void checkedToggleItem(int position) {
            if (dataList.get(position).selected) {
                dataList.get(position).selected = false;
            } else {
                dataList.get(position).selected = true;
            }
            notifyDataSetChanged();
        }

        /**
         * The checked alarms of the whole list, also those a search hides.
         */
        public ArrayList<AlarmsModel.Alarm> getSelectedItems() {
            ArrayList<AlarmsModel.Alarm> tempList = new ArrayList<AlarmsModel.Alarm>();
            for (AlarmsModel.Alarm model : AlarmsModel.getInstance().response.alarmArray) {
                if (model.selected) {
                    tempList.add(model);
                }
            }
            return tempList;
        }
    }

    /**
     * Caches a row's views in its tag so getView avoids repeated lookups.
     */
    private class ListRowViewHolder {
        TextView itemNameTv;
        CheckBox alarmChkBox;
    }
}
