/*
 * Lets the user choose a time zone from a list fetched through SettingsService, filter it by text
 * typed into searchEdt, and save the pick. onViewCreated requests the list and the page labels.
 * The list callback installs an adapter that checks the id stored in mPref, and the labels
 * callback sets the action-bar title. Every text change matches against the complete list in the
 * TimeZoneModel singleton and swaps in a new adapter. Choosing a row or its checkbox checks it,
 * hides the keyboard and calls updateSettings; tzID keeps the id so the reply handler can save it
 * to mPref and pop the screen on code 2.
 */
package com.valvivel.appFragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appDataModels.AppUiDataModels.UiTimeZoneModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.TimeZoneModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.SettingsService;
import com.valvivel.appServices.UILabelService;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.Util;

import java.util.ArrayList;

public class TimeZoneFragment extends AppBaseFragment implements View.OnClickListener {

    private ListView timeZoneLV;

    private EditText searchEdt;

    private TimeZoneListAdapter mTimeZoneListAdapter;

    private SettingsService mSettingsService;

    private UILabelService mUiLabelService;

    /**
     * Latest search result; each text change assigns a new list here instead of filling the old
     * one.
     */
    private ArrayList<TimeZoneModel.TimeZone> timeZoneSearchList;

    /**
     * Time zone id last sent to the server, read back by updateTimeZoneCallback when saving to
     * mPref.
     */
    private String tzID = "";

    public static TimeZoneFragment newInstance() {
        TimeZoneFragment fragment = new TimeZoneFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsService = new SettingsService(getActivity());
        mUiLabelService = new UILabelService(getActivity());
        // Created here because beforeTextChanged clears it on the first keystroke.
        timeZoneSearchList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_zone, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //annotate views with aquery to get ui element objects
        mAQuery = new AQuery(getActivity(), view);

        timeZoneLV = mAQuery.id(R.id.timeZoneLV).getListView();
        searchEdt = mAQuery.id(R.id.searchEdt).getEditText();

        // Tapping the surrounding search row also focuses the field and shows the keyboard.
        mAQuery.id(R.id.searchLayout).clicked(this);

        searchEdt.addTextChangedListener(searchEdtTextWatcher);

        getTimeZone();
        getLabels();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchLayout:
                searchEdt.requestFocus();
                Util.showKeyboard(searchEdt);
                break;
        }
    }

    /**
     * UI Labels methods
     */
    private void getLabels() {
        mUiLabelService.getLabel(Constants.UiLabels.FOR_TIMEZONE, UiTimeZoneModel.getInstance(), new CallBack(this, "labelsCallback"), false);
    }

    /**
     * The name passed as a string to CallBack in getLabels equals this method's name, so rename
     * both together. code+"" makes the comparison with "2" work on the code's text form.
     */
    public void labelsCallback(Object caller, Object model){
        UiTimeZoneModel.getInstance().setModel((UiTimeZoneModel) model);
        if((UiTimeZoneModel.getInstance().response.code+"").equalsIgnoreCase("2")) {
            UiTimeZoneModel.Labels labels = UiTimeZoneModel.getInstance().response.labels;
            setActionBarTitle(labels.pageTitle);
        }
    }

    /**
     * Get current timezone and all list of timezones
     */
    private void getTimeZone() {
        mSettingsService.getTimeZone(new CallBack(this, "timeZoneCallback"), true);
    }

    /**
     * Code 2 fills the list. Other codes only toast the message and leave the ListView without an
     * adapter.
     */
    public void timeZoneCallback(Object caller, Object model) {
        TimeZoneModel.getInstance().setModel((TimeZoneModel) model);
        if((TimeZoneModel.getInstance().response.code+"").equalsIgnoreCase("2")) {
            setTimeZoneListAdapter(TimeZoneModel.getInstance().response.timeZoneList);
        } else {
            showToast(TimeZoneModel.getInstance().response.message);
        }
    }

    /**
     * Each call makes a new adapter, so the check comes from the id saved in mPref, not from a tap
     * still waiting on the server. The selection is applied after setAdapter so the redraw reaches
     * the rows actually displayed.
     */
    private void setTimeZoneListAdapter(ArrayList<TimeZoneModel.TimeZone> dataList) {
        mTimeZoneListAdapter = new TimeZoneListAdapter(dataList);
        timeZoneLV.setAdapter(mTimeZoneListAdapter);
        timeZoneLV.setOnItemClickListener(timeZoneListItemClickListener);
        mTimeZoneListAdapter.setSelectedItem(AlthurayaTrackingApplication.mPref.getTimeZoneId());
    }

    private AdapterView.OnItemClickListener timeZoneListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the attached adapter because position refers to whichever list
            // it holds, filtered or full.
            TimeZoneModel.TimeZone tz = mTimeZoneListAdapter.getItem(position);
            mTimeZoneListAdapter.setSelectedItem(tz.timeZoneID);
            Util.hideKeyboard(searchEdt);
            updateTimeZone(tz);
        }
    };

    private void updateTimeZone(TimeZoneModel.TimeZone tz) {
        // Nothing is sent for a null zone, and tzID keeps its earlier value.
        if(tz != null) {
            tzID = tz.timeZoneID;
            mSettingsService.updateSettings(SettingsService.SettingType.TIMEZONE, tz.timeZoneID, new CallBack(this, "updateTimeZoneCallback"), true);
        }
    }

    public void updateTimeZoneCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel)model);
        // The id is saved and the screen left only on code 2. The message toast after the block
        // shows for both outcomes.
        if((GeneralModel.getInstance().response.code+"").equalsIgnoreCase("2")) {
            AlthurayaTrackingApplication.mPref.setTimeZoneId(tzID);
            popupBack();
        }
        showToast(GeneralModel.getInstance().response.message);
    }

    /**
     * Search edit text text change listener
     */
    private TextWatcher searchEdtTextWatcher = new TextWatcher() {

        // Length of the current text, set in onTextChanged and read in afterTextChanged.
        int keyLen;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            timeZoneSearchList.clear();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyLen = s.length();
            timeZoneSearchList = performSearch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // No text or no matches restores the whole list. Text found in no zone name therefore
            // shows every zone instead of an empty list.
            if (keyLen > 0 && !timeZoneSearchList.isEmpty()) {
                setTimeZoneListAdapter(timeZoneSearchList);
            } else {
                setTimeZoneListAdapter(TimeZoneModel.getInstance().response.timeZoneList);
            }
        }
    };

    /**
     * Search implementation
     *
     * @param keyword text to search
     * @return matched list item
     */
    private ArrayList<TimeZoneModel.TimeZone> performSearch(String keyword) {
        // Lowercases both sides and keeps zones whose name contains the keyword. substring(0,
        // keyLen) is the entire keyword. A name shorter than the keyword is skipped before the
        // test. For example, "utc" matches "UTC+03:00", and "" matches every zone.
        ArrayList<TimeZoneModel.TimeZone> tempList = new ArrayList<>();
        int keyLen = keyword.length();
        for (TimeZoneModel.TimeZone tz : TimeZoneModel.getInstance().response.timeZoneList) {
            if (keyLen <= tz.timeZoneName.length()) {
                if (tz.timeZoneName.toLowerCase().contains(keyword.toLowerCase().substring(0, keyLen))) {
                    tempList.add(tz);
                }
            }
        }
        return tempList;
    }

    /*
    * List adapter
    */
    private class TimeZoneListAdapter extends BaseAdapter {

        /**
         * Id of the checked row, matched ignoring case. It stays empty, checking nothing, until
         * setSelectedItem runs.
         */
        private String selectedItemId = "";
        /**
         * Holds the list passed in, not a copy.
         */
        private ArrayList<TimeZoneModel.TimeZone> dataList;
        private LayoutInflater mInflater;

        public TimeZoneListAdapter(ArrayList<TimeZoneModel.TimeZone> list) {
            mInflater = LayoutInflater.from(TimeZoneFragment.this.getActivity());
            dataList = list;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public TimeZoneModel.TimeZone getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, valid only within this adapter's list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ListRowViewHolder holder;
            // New rows get a holder in their tag; recycled rows read it back instead of looking
            // views up again.
            if (convertView == null) {
                holder = new ListRowViewHolder();
                // The checkbox id in this layout is langChkBox.
                convertView = mInflater.inflate(R.layout.time_zone_list_item, null, false);
                holder.itemNameTv = (TextView) convertView.findViewById(R.id.timeZoneNameTv);
                holder.itemChkBox = (CheckBox) convertView.findViewById(R.id.langChkBox);
                convertView.setTag(holder);
            } else {
                holder = (ListRowViewHolder) convertView.getTag();
            }

            // Cleared before the check below so a reused row does not keep an earlier item's tick.
            holder.itemChkBox.setChecked(false);

            if (getItem(position).timeZoneID.equalsIgnoreCase(selectedItemId)) {
                holder.itemChkBox.setChecked(true);
            }

            // Rebinding installs a fresh listener, so the captured position always refers to the
            // item this row now shows.
            holder.itemChkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox triggers the same selection and update as tapping the row.
                    setSelectedItem(getItem(position).timeZoneID);
                    Util.hideKeyboard(searchEdt);
                    updateTimeZone(getItem(position));
                }
            });

            holder.itemNameTv.setText(getItem(position).timeZoneName);

            return convertView;
        }

        /**
         * Stores the id and asks the ListView to rebind, moving the tick to the matching row.
         */
        public void setSelectedItem(String itemId) {
            selectedItemId = itemId;
            notifyDataSetChanged();
        }

        /**
         * First zone whose id equals selectedItemId ignoring case, or null if there is none.
         */
        public TimeZoneModel.TimeZone getSelectedItem() {
            for (TimeZoneModel.TimeZone tz : dataList) {
                if(tz.timeZoneID.equalsIgnoreCase(selectedItemId)) {
                    return tz;
                }
            }
            return null;
        }
    }

    /*
    * Holder class , this class hold views
    */
    private class ListRowViewHolder {
        TextView itemNameTv;
        CheckBox itemChkBox;
    }
}
