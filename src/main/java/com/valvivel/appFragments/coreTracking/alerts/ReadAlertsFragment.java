/*
 * Shows a paged list of read alerts fetched from the server and lets the user search, pull to
 * refresh, load more rows at the bottom, and select rows to delete or mark as read. Each request
 * goes through AlertService with a CallBack built from this fragment and a method name string, and
 * the named callback copies the result into the shared ReadAlertsModel singleton. The adapter
 * reads that singleton directly. Selection flags live on the alerts themselves, and the flags
 * isRefreshing and isLoadingMore steer the callbacks. The view must be initialised before the
 * first fetch, because the search keyword is read from searchEdt.
 */
package com.valvivel.appFragments.coreTracking.alerts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.demievil.library.RefreshLayout;
import com.valvivel.R;
import com.valvivel.appActivities.AlthurayaTrackingApplication;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.AppUiDataModels.UiAlertsLabelModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.ReadAlertsModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.AlertService;
import com.valvivel.appServices.CallBack;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.DialogUtil;

import java.util.ArrayList;

/**
 * Class Name : ReadAlertsFragment
 * Implements : OnClickListener
 * Description : Fragment to show read alerts and their details
 *
 */
public class ReadAlertsFragment extends AppBaseFragment implements View.OnClickListener
{
    /**
     * Created in onCreate and used for the list, read and delete requests.
     */
    private AlertService mAlertService;

    private RefreshLayout mRefreshLayout;
    private ListView alertListView;
    private AlertListAdapter mAlertListAdapter;
    /**
     * isRefreshing tells allAlertsCallback that a pull-to-refresh produced the result, since
     * refresh and first load share that callback. isLoadingMore stops a second load-more request
     * while one is pending.
     */
    private boolean isRefreshing, isLoadingMore;
    private View mListFooterView;
    private EditText searchEdt;
    private Button searchBtn;
    /**
     * Server-provided texts for the search button, delete button and confirmation dialog. They are
     * taken from a list response only when it was not a refresh, so they stay null until the first
     * such callback returns.
     */
    private UiAlertsLabelModel mLabels;

    /**
     * These values match the names of the callback methods in this class and are passed as the
     * CallBack method name. A rename on either side must be mirrored on the other.
     */
    private static String FIRST_LOAD = "allAlertsCallback";
    private static String ON_LOAD_MORE = "loadMoreAlertCallback";
    /**
     * Equals FIRST_LOAD, so refresh results land in allAlertsCallback and are told apart only by
     * isRefreshing.
     */
    private static String ON_REFRESH = FIRST_LOAD;
    /**
     * Page size sent as a string with every list request.
     */
    private static String pageLimit = "20";

    /** * Constructor : This class constructor
     *
     */
    public ReadAlertsFragment() {
    }

    /** * newInstance : To get instance of this class
     *
     * @return ReadAlertsFragment
     */
    public static ReadAlertsFragment newInstance() {
        ReadAlertsFragment fragment = new ReadAlertsFragment();
        // No arguments are stored; the Bundle is empty.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete asks for confirmation with the server labels, while mark-as-read is sent at once.
        // Both do nothing when no row is selected but still report the item as handled. Other
        // items go to the base class.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_delete:
                if (mAlertListAdapter != null && !mAlertListAdapter.getSelectionList().isEmpty())
                    DialogUtil.showConfirmationDialog(getActivity(), "", mLabels.sureMsg, mLabels.yes, mLabels.no,
                            new DialogUtil.OnConfirmationYesClick() {
                                @Override
                                public void onConfirmYesClicked(String msg) {
                                    deleteAlerts(mAlertListAdapter.getSelectionList());
                                }
                            });
                break;

            case R.id.action_read:
                if (mAlertListAdapter != null && !mAlertListAdapter.getSelectionList().isEmpty())
                    readAlerts(mAlertListAdapter.getSelectionList());
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * onCreate : To execute code at the time of Fragment Creation
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so the service exists before onViewCreated starts the first fetch.
        mAlertService = new AlertService(getActivity());
    }

    /**
     * onCreateView : To create view
     *
     * @param inflater layout inflater
     * @param container Parent view
     * @param savedInstanceState Object Bundle
     *
     * @return View
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_alerts, container, false);
    }

    /**
     * onViewCreated : To assign values to different UI component and to specify their properties
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAQuery is bound to this fragment's view, so the id lookups below resolve inside it.
        mAQuery = new AQuery(getActivity(), view);
        // initView must run before getReadAlerts, which reads searchEdt for the keyword.
        initView();
        getReadAlerts("0", FIRST_LOAD, true);
    }

    private void initView() {
        alertListView = (ListView) mAQuery.id(R.id.allAlertLv).getView();
        mRefreshLayout = (RefreshLayout) mAQuery.id(R.id.refreshLayout).getView();

        // The footer is added once, with no parent, and stays hidden until a load-more request is
        // running.
        mListFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null, false);
        alertListView.addFooterView(mListFooterView);
        mListFooterView.setVisibility(View.GONE);

        mRefreshLayout.setChildView(alertListView);

        alertListView.setOnScrollListener(listScrollListener);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        mRefreshLayout.setOnLoadListener(mLoadMoreListener);

        searchEdt = mAQuery.id(R.id.searchEdt).getEditText();
        searchBtn = mAQuery.id(R.id.searchBtn).getButton();
        searchBtn.setOnClickListener(this);

        // The dashboard flag also decides the tracker id in getReadAlerts. When the flag is set,
        // the search box is shown and "NULL" is sent. Otherwise the box is hidden, the keyword
        // stays empty, and the current tracker id is sent.
        if(AlthurayaTrackingApplication.mPref.getAlertFromDashboard()){
            mAQuery.id(R.id.llSearchBox).visible();
        }else {
            mAQuery.id(R.id.llSearchBox).gone();
        }

        mAQuery.id(R.id.btnDelete).clicked(this);
        // Only the delete button is offered in the bottom bar; marking as read is reached through
        // the options menu.
        mAQuery.id(R.id.btnRead).gone();
    }

    ///////////////////SERVER CALL//////////////////////////////////////////////////

    /**
     * getReadAlerts : To get read alerts detail
     *
     * @param startRecord
     * @param callbackMethod
     * @param progress
     */
    public void getReadAlerts(String startRecord, String callbackMethod, boolean progress){
        // The literal string "NULL" is sent unless the flag is false, in which case the stored
        // tracker id replaces it.
        String trackerid = "NULL";
        if(!AlthurayaTrackingApplication.mPref.getAlertFromDashboard())
            trackerid = AppDataUtil.getInstance().getTrackerId() ;

        // READ_ALERTS is passed for every request from this fragment, alongside the keyword,
        // offset and page size of 20.
        mAlertService.getAlerts(getSearchKeyWord(), AlertService.READ_ALERTS, startRecord, pageLimit,
                trackerid, ReadAlertsModel.getInstance(), new CallBack(this, callbackMethod), progress);
    }

    private String getSearchKeyWord() {
        // A blank box yields "0", so the server always receives a keyword value. For example, ""
        // becomes "0" and "abc" stays "abc".
        String keyword = "" + searchEdt.getText().toString();
        if (keyword.isEmpty()) keyword = "0";
        return keyword;
    }

    /**
     * allAlertsCallback : call back method of getReadAlerts api call
     *
     * @param callFrom Calling from Activity name as object
     * @param result Model
     */
    public void allAlertsCallback(Object callFrom, Object result){
        // Code 2 is the only value handled as success here. Only then is the response copied into
        // the shared singleton, which the adapter reads for its count, rows and selection flags;
        // any other code shows the server message and leaves the current adapter and its rows.
        if(("" + ((ReadAlertsModel) result).response.code).equalsIgnoreCase("2")) {
            ReadAlertsModel.getInstance().setModel((ReadAlertsModel) result);
            setAlertListAdapter();
        }
        else
            showToast(((ReadAlertsModel) result).response.message);

        // After a refresh only the spinner is stopped. For a first load or a search, the labels
        // are read from the response even when its code was not 2.
        if (isRefreshing) {
            isRefreshing = false;
            mRefreshLayout.setRefreshing(false);
        }else{
            mLabels = ((ReadAlertsModel) result).response.labels;
            searchBtn.setText(mLabels.search);
            mAQuery.id(R.id.btnDelete).text(mLabels.Delete);
        }
    }

    /**
     * Appends the next page to the shared list and redraws the existing adapter. Whatever the
     * result code, it clears isLoadingMore, stops the loading state and hides the footer, so a
     * later load-more can start.
     */
    public void loadMoreAlertCallback(Object caller, Object result){

        if(("" + ((ReadAlertsModel) result).response.code).equalsIgnoreCase("2")) {
            ReadAlertsModel.getInstance().appendList( (ReadAlertsModel) result);
            // An adapter already exists here, because load-more starts from a list set up by an
            // earlier successful first load.
            notifyListAdapter();
        }
        else
            showToast(((ReadAlertsModel) result).response.message);

        isLoadingMore = false;
        mRefreshLayout.setLoading(false);
        mListFooterView.setVisibility(View.GONE);

    }

    private void setAlertListAdapter() {
        // A new adapter is made on every successful full load. Its isCheckedEnable starts false,
        // so any open selection mode ends, and the click listeners are attached again.
        mAlertListAdapter = null;
        mAlertListAdapter = new AlertListAdapter();
        alertListView.setAdapter(mAlertListAdapter);
        alertListView.setOnItemLongClickListener(alertListItemLongClickListener);
        alertListView.setOnItemClickListener(alertListItemClickListener);
    }

    private void notifyListAdapter() {
        mAlertListAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {

        // Search restarts from offset "0" with a progress indicator. Delete follows the same
        // confirmation path as the menu action.
        switch (v.getId()){

            case R.id.searchBtn:
                getReadAlerts("0", FIRST_LOAD, true);
                break;

            case R.id.btnDelete:
                if (mAlertListAdapter != null && !mAlertListAdapter.getSelectionList().isEmpty())
                    DialogUtil.showConfirmationDialog(getActivity(), "", mLabels.sureMsg, mLabels.yes, mLabels.no,
                            new DialogUtil.OnConfirmationYesClick() {
                                @Override
                                public void onConfirmYesClicked(String msg) {
                                    deleteAlerts(mAlertListAdapter.getSelectionList());
                                }
                            });
                break;
        }
    }

    //Read Alert
    private void readAlerts(ArrayList<ReadAlertsModel.Alert> datalist) {
        // When no ids are produced, no request is sent. The read request shows no progress
        // indicator, unlike delete.
        String readAlertIds = getCommaSepIds(datalist);

        if (!readAlertIds.isEmpty())
            mAlertService.readAlerts(readAlertIds, new CallBack(this, "readAlertsCallback"), false);
    }

    /**
     * Joins the alert ids with commas and trims the trailing comma. For example, ids 5, 9 and 12
     * give "5,9,12," and then "5,9,12"; an empty list gives "".
     */
    private String getCommaSepIds(ArrayList<ReadAlertsModel.Alert> datalist){
        String ids = "";

        if (!datalist.isEmpty() && datalist.size() > 0) {
            for (ReadAlertsModel.Alert alert : datalist)
                ids = ids + alert.alertID + ",";
        }
        if (!ids.isEmpty())
            ids = ids.substring(0, ids.length() - 1);

        return ids;
    }

    public void readAlertsCallback(Object caller, Object result){
        // The result is kept in the GeneralModel singleton. On code 2 the list is requested again
        // from offset "0" and selection mode is turned off, which clears every isSelected flag. On
        // any other code nothing is shown and the selection stays.
        GeneralModel.getInstance().setModel((GeneralModel) result);
        if (("" + GeneralModel.getInstance().response.code).equalsIgnoreCase("2")) {
            getReadAlerts ("0", FIRST_LOAD, true);
            setListSelection(false);
        }
    }

    //Delete Alert
    private void deleteAlerts(ArrayList<ReadAlertsModel.Alert> datalist) {
        String deleteAlertIds = getCommaSepIds(datalist);

        if (!deleteAlertIds.isEmpty())
            mAlertService.deleteAlerts(deleteAlertIds, new CallBack(this, "deleteAlertsCallback"), true);
    }

    public void deleteAlertsCallback(Object caller, Object result)
    {
        GeneralModel.getInstance().setModel((GeneralModel) result);
        // Same handling as readAlertsCallback: success reloads from the start and leaves selection
        // mode; failure leaves the list and selection as they are.
        if (("" + GeneralModel.getInstance().response.code).equalsIgnoreCase("2"))
        {
            getReadAlerts("0", FIRST_LOAD, true);
            setListSelection(false);
        }
    }

    @Override
    public void onCustomBackPress() {
        // Back first leaves selection mode; only when it is off does the base handling run.
        if(mAlertListAdapter != null && mAlertListAdapter.getCheckEnable())
            setListSelection(false);
        else
            super.onCustomBackPress();
    }

    /**
     * Assumes an adapter exists. Its callers are the long click on a row, back in selection mode,
     * and the success callbacks, all of which need a loaded list.
     */
    private void setListSelection(boolean enable){
        mAlertListAdapter.setCheckedEnable(enable);

        if(enable) {
            mAQuery.id(R.id.llBottomBtn).visible();
            mAQuery.id(R.id.btnDelete).visible();
        }else
            mAQuery.id(R.id.llBottomBtn).gone();
    }

    public void setBackListener() {
        // Registers this fragment with the activity so that onCustomBackPress receives back
        // presses.
        AppBaseActivity.setOnCustomBackPressListener(this);
    }

    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The swipe-to-refresh gesture is enabled only when the first row is the first visible
            // one and its top is at or below zero offset, i.e. the list is scrolled to the very top.
            int top = (alertListView != null && alertListView.getChildCount() != 0) ? alertListView
                    .getChildAt(0).getTop() : 0;
            mRefreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // In selection mode a refresh is refused and its spinner stopped at once. Otherwise
            // the list is fetched from offset "0" without a progress dialog, and isRefreshing
            // marks the result for allAlertsCallback.
            if (mAlertListAdapter != null && mAlertListAdapter.getCheckEnable())
                mRefreshLayout.setRefreshing(false);
            else {
                mRefreshLayout.setRefreshing(true);
                isRefreshing = true;
                getReadAlerts("0", ON_REFRESH, false);
            }

        }
    };

    private RefreshLayout.OnLoadListener mLoadMoreListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // In selection mode load-more does nothing. While a request is pending, a repeat
            // trigger only resets the loading state and sends no new request.
            if (mAlertListAdapter != null && mAlertListAdapter.getCheckEnable()) {

            } else if (isLoadingMore)
                mRefreshLayout.setLoading(false);

            else {
                isLoadingMore = true;
                mRefreshLayout.setLoading(true);
                mListFooterView.setVisibility(View.VISIBLE);
                // The offset is the current row count minus one. For example, with 20 rows loaded,
                // "19" is sent.
                String startRecord = String.valueOf( ReadAlertsModel.getInstance().response.alertList.size() - 1 );
                getReadAlerts(startRecord, ON_LOAD_MORE, false);
            }
        }
    };

    private AdapterView.OnItemClickListener alertListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps change nothing outside selection mode; inside it they toggle the tapped row.
            if (mAlertListAdapter != null && mAlertListAdapter.getCheckEnable())
                mAlertListAdapter.setSelection(position);
        }
    };

    private AdapterView.OnItemLongClickListener alertListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press on any row enters selection mode. Returning true consumes the event, so
            // the tap handler does not also fire.
            setListSelection(true);
            return true;
        }
    };


    /**
     * Holds no rows of its own: count, items and selection all come from the ReadAlertsModel
     * singleton's alertList. Only whether checkboxes are shown is kept here.
     */
    private class AlertListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private boolean isCheckedEnable;

        public AlertListAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return ReadAlertsModel.getInstance().response.alertList.size();
        }

        @Override
        public ReadAlertsModel.Alert getItem(int position) {
            return ReadAlertsModel.getInstance().response.alertList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;

            // Views are inflated only for new rows. Recycled rows reuse the holder stored in their
            // tag.
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = mInflater.inflate(R.layout.alerts_list_item, null, false);

                holder.alertTitleTv = (TextView) convertView.findViewById(R.id.alertTitleTv);
                holder.alertTextTv = (TextView) convertView.findViewById(R.id.alertDescriptionTv);
                holder.alertDateTv = (TextView) convertView.findViewById(R.id.alertDateTv);
                holder.alertChkBox = (CheckBox) convertView.findViewById(R.id.alertChkBox);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            ReadAlertsModel.Alert data = getItem(position);
            holder.alertTitleTv.setText( data.alarmName);
            holder.alertTextTv.setText(data.text);
            holder.alertDateTv.setText(data.TrackerTime);
            // Every bound field is set on each call, because a recycled row still shows its
            // previous alert.
            holder.alertChkBox.setChecked(data.isSelected);

            holder.alertChkBox.setVisibility(isCheckedEnable ? View.VISIBLE : View.GONE);

            // A new listener is attached on each bind so the checkbox toggles the alert now at
            // this position, not the one the row first showed.
            holder.alertChkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(position);

                }
            });
            return convertView;
        }

        /**
         * Turning selection off clears all flags, so a later delete or read cannot send alerts
         * chosen earlier.
         */
        public void setCheckedEnable(boolean isEnable) {
            this.isCheckedEnable = isEnable;
            if (!isEnable)
                clearSelection();
            notifyDataSetChanged();
        }

        public boolean getCheckEnable() {
            return isCheckedEnable;
        }

        public void setSelection(int pos) {
            // Flips the flag on the shared alert. For example, tapping a selected row twice leaves
            // it selected.
            ReadAlertsModel.getInstance().response.alertList.get(pos).isSelected
                    = !ReadAlertsModel.getInstance().response.alertList.get(pos).isSelected;
            notifyDataSetChanged();
        }

        public ArrayList<ReadAlertsModel.Alert> getSelectionList() {
            // A new list is built on every call, in the shared list's order, and is empty when
            // nothing is selected.
            ArrayList<ReadAlertsModel.Alert> tempList = new ArrayList<ReadAlertsModel.Alert>();

            for(ReadAlertsModel.Alert alert : ReadAlertsModel.getInstance().response.alertList)
            {
                if(alert.isSelected)
                    tempList.add(alert);
            }
            return tempList;
        }

        public void clearSelection() {
            // Walks the whole shared list, including rows appended by load-more.
            int size = ReadAlertsModel.getInstance().response.alertList.size();

            for (int i = 0; i < size; i++)
                ReadAlertsModel.getInstance().response.alertList.get(i).isSelected = false;

        }
    }

    /**
     * Caches the row's views so getView avoids repeated findViewById calls.
     */
    private class ListViewHolder {
        TextView alertTitleTv, alertTextTv, alertDateTv;
        CheckBox alertChkBox;
    }

}
