/*
 * Shows the alerts held in the shared AllAlertsModel singleton in a list, with pull-to-refresh,
 * load-more on scroll, keyword search and multi-select delete. The first load, a refresh and a
 * search all ask for records from offset 0, and allAlertsCallback replaces the model with the
 * answer. Load-more asks from an offset taken from the current list, and loadMoreAlertCallback
 * appends the answer to it. The adapter reads rows and selection flags straight from the
 * singleton, so replacing or appending to the model changes what it shows. A long press turns on
 * selection mode, which blocks refresh and load-more, shows checkboxes and the delete bar, and
 * makes Back leave that mode before anything else.
 */
package com.valvivel.appFragments.coreTracking.alerts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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
import com.valvivel.appDataModels.AllAlertsModel;
import com.valvivel.appDataModels.AppUiDataModels.UiAlertsLabelModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.AlertService;
import com.valvivel.appServices.CallBack;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.DialogUtil;

import java.util.ArrayList;

/**
 * Lists all alerts with refresh, load more, search and multi-select delete.
 */

public class AllAlertsFragment extends AppBaseFragment implements View.OnClickListener {

    /**
     * The first two strings are method names given to CallBack. ON_REFRESH is the same string as
     * FIRST_LOAD, so refresh answers also go through allAlertsCallback. pageLimit is the page size
     * sent with every request.
     */
    private static String FIRST_LOAD = "allAlertsCallback", ON_LOAD_MORE = "loadMoreAlertCallback", ON_REFRESH = FIRST_LOAD, pageLimit = "20";
    private AlertService mAlertService;
    private ListView alertListView;
    private AlertListAdapter mAlertListAdapter;
    private RefreshLayout mRefreshLayout;
    private EditText searchEdt;
    private Button searchBtn;
    private View mListFooterView;
    /**
     * isRefreshing tells allAlertsCallback whether to stop the spinner or to update the labels.
     * isLoadingMore stops a second load-more request from starting while one is still pending.
     */
    private boolean isRefreshing, isLoadingMore;
    /**
     * Labels from the last answer that was not a refresh; the delete confirmation dialog takes its
     * texts from here.
     */
    private UiAlertsLabelModel mLabels;

    public static AllAlertsFragment newInstance() {
        AllAlertsFragment instance = new AllAlertsFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlertService = new AlertService(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_alerts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAQuery = new AQuery(getActivity(), view);

        initView();

        // The first load starts at offset 0 and shows the progress indicator; the list stays empty
        // until its answer succeeds.
        getAllAlerts("0", FIRST_LOAD, true);
    }

    private void initView() {
        alertListView = (ListView) mAQuery.id(R.id.allAlertLv).getView();
        mRefreshLayout = (RefreshLayout) mAQuery.id(R.id.refreshLayout).getView();

        // The footer is added once and kept hidden; the load-more listener shows it, and
        // loadMoreAlertCallback hides it again.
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

        // The pager writes this preference before the tabs are built, so the search box only
        // appears when the screen was opened from the dashboard.
        if (AlthurayaTrackingApplication.mPref.getAlertFromDashboard()) {
            mAQuery.id(R.id.llSearchBox).visible();
        } else {
            mAQuery.id(R.id.llSearchBox).gone();
        }

        mAQuery.id(R.id.btnDelete).clicked(this);
        // Only delete is offered in the bottom bar; the read button stays hidden.
        mAQuery.id(R.id.btnRead).gone();
    }


    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh is enabled only while the first row is shown and its top is at or
            // below the list top, so scrolling up inside the list does not start a refresh. An
            // empty list counts as being at the top.
            int topRowVerticalPosition = (alertListView == null || alertListView.getChildCount() == 0) ? 0 : alertListView.getChildAt(0).getTop();
            mRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // In selection mode a pull is undone at once, so the rows and their checked flags are
            // not replaced under the user. Otherwise the list reloads from offset 0 without the
            // progress dialog.
            if (mAlertListAdapter != null && mAlertListAdapter.getCheckEnable()) {
                mRefreshLayout.setRefreshing(false);
            } else {
                mRefreshLayout.setRefreshing(true);
                isRefreshing = true;
                getAllAlerts("0", ON_REFRESH, false);
            }
        }
    };

    private RefreshLayout.OnLoadListener mLoadMoreListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // No page is fetched in selection mode, which keeps the selected rows in a list that
            // does not change.
            if (mAlertListAdapter != null && mAlertListAdapter.getCheckEnable()) {
                // Don't need load more data.
            } else {
                // A repeated trigger while a page is pending only resets the loader view and sends
                // nothing.
                if (isLoadingMore) {
                    mRefreshLayout.setLoading(false);
                } else {
                    isLoadingMore = true;
                    mRefreshLayout.setLoading(true);
                    mListFooterView.setVisibility(View.VISIBLE);
                    // The offset is the current row count minus one; with 20 rows loaded it sends
                    // "19". This assumes the first load has already filled the model.
                    String startRecord = String.valueOf(AllAlertsModel.getInstance().response.alertList.size() - 1);
                    getAllAlerts(startRecord, ON_LOAD_MORE, false);
                }
            }
        }
    };

    /**
     * The same dashboard rule as the pager decides the tracker id, and the current search text
     * goes with every page. A load-more request therefore stays inside the same search.
     */
    public void getAllAlerts(String startRecord, String callbackMethod, boolean progress) {
        String trackerId = "NULL";
        if (!AlthurayaTrackingApplication.mPref.getAlertFromDashboard()) {
            trackerId = AppDataUtil.getInstance().getTrackerId();
        }
        mAlertService.getAlerts(getSearchKeyWord(), AlertService.ALL_ALERTS, startRecord, pageLimit, trackerId, AllAlertsModel.getInstance(), new CallBack(this, callbackMethod), progress);
    }

    /**
     * The + "" does nothing to the text; an empty box becomes "0" (so "" sends "0" and "gps" sends
     * "gps").
     */
    private String getSearchKeyWord() {
        String keyword = searchEdt.getText().toString() + "";
        if (keyword.isEmpty()) {
            keyword = "0";
        }
        return keyword;
    }

    public void allAlertsCallback(Object caller, Object model) {
        // The first load, a refresh and a search all replace the shared model and rebuild the
        // adapter when they succeed; a failed answer leaves the rows shown as they are.
        if ((((AllAlertsModel) model).response.code + "").equalsIgnoreCase("2")) {
            AllAlertsModel.getInstance().setModel((AllAlertsModel) model);
            setAlertListAdapter();
        } else {
            showToast(((AllAlertsModel) model).response.message);
        }
        // After a refresh only the spinner is stopped. For every other answer, failed ones too,
        // the labels are read from that answer and put on the search and delete buttons.
        if (isRefreshing) {
            isRefreshing = false;
            mRefreshLayout.setRefreshing(false);
        } else {
            mLabels = ((AllAlertsModel) model).response.labels;
            searchBtn.setText(mLabels.search);
            mAQuery.id(R.id.btnDelete).text(mLabels.Delete);
        }
    }

    /**
     * On success the new page is appended to the singleton and the adapter redraws. Either way the
     * loading flag, the loader view and the footer are reset, so a later scroll can ask again.
     */
    public void loadMoreAlertCallback(Object caller, Object model) {
        if ((((AllAlertsModel) model).response.code + "").equalsIgnoreCase("2")) {
            AllAlertsModel.getInstance().appendList((AllAlertsModel) model);
            notifyListAdapter();
        } else {
            showToast(((AllAlertsModel) model).response.message);
        }
        isLoadingMore = false;
        mRefreshLayout.setLoading(false);
        mListFooterView.setVisibility(View.GONE);
    }

    private void setAlertListAdapter() {
        // A new adapter starts with selection mode off. The click listeners are attached only
        // here, so rows ignore taps until the first successful load.
        mAlertListAdapter = null;
        mAlertListAdapter = new AlertListAdapter();
        alertListView.setAdapter(mAlertListAdapter);

        alertListView.setOnItemLongClickListener(alertListItemLongClickListener);
        alertListView.setOnItemClickListener(alertListItemClickListener);
    }

    private AdapterView.OnItemClickListener alertListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap only toggles a row's checkbox while selection mode is on; outside it, a tap
            // does nothing.
            if (mAlertListAdapter != null && mAlertListAdapter.getCheckEnable()) {
                mAlertListAdapter.setSelection(position);
            }
        }
    };

    private AdapterView.OnItemLongClickListener alertListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Any long-pressed row turns on selection mode without checking that row. Returning
            // true consumes the event, so no click follows it.
            setListSelection(true);
            return true;
        }
    };

    private void notifyListAdapter() {
        mAlertListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBtn:
                // A search reloads from offset 0 through the same callback as the first load, so
                // the matching results replace the list.
                getAllAlerts("0", FIRST_LOAD, true);
                break;
            case R.id.btnDelete:
                // Nothing happens unless at least one row is checked. When Yes is tapped, the
                // selection is read again at that moment.
                if (mAlertListAdapter != null && !mAlertListAdapter.getSelectionList().isEmpty()) {
                    DialogUtil.showConfirmationDialog(getActivity(), "", mLabels.sureMsg, mLabels.yes, mLabels.no, new DialogUtil.OnConfirmationYesClick() {
                        @Override
                        public void onConfirmYesClicked(String data) {
                            deleteAlerts(mAlertListAdapter.getSelectionList());
                        }
                    });
                }
                break;
            default:
                break;
        }
    }


    private void readAlerts(ArrayList<AllAlertsModel.Alert> dataList) {
        String readAlertsIds = getCommaSepIds(dataList);
        if (!readAlertsIds.isEmpty()) {
            mAlertService.readAlerts(readAlertsIds, new CallBack(this, "readAlertsCallback"), false);
        }
    }

    public void readAlertsCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        if ((GeneralModel.getInstance().response.code + "").equalsIgnoreCase("2")) {
            getAllAlerts("0", FIRST_LOAD, true);
            setListSelection(false);
        }
    }

    private void deleteAlerts(ArrayList<AllAlertsModel.Alert> dataList) {
        String deleteAlertIds = getCommaSepIds(dataList);
        // An empty id string means nothing was selected, so no request is sent.
        if (!deleteAlertIds.isEmpty()) {
            mAlertService.deleteAlerts(deleteAlertIds, new CallBack(this, "deleteAlertsCallback"), true);
        }
    }

    /**
     * On success the list is reloaded from 0 and selection mode ends. On failure the checked rows
     * stay, so the user can try again.
     */
    public void deleteAlertsCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        if ((GeneralModel.getInstance().response.code + "").equalsIgnoreCase("2")) {
            getAllAlerts("0", FIRST_LOAD, true);
            setListSelection(false);
        }
    }


    /**
     * Joins the alert ids with commas and cuts the trailing one: ids 5 and 9 give "5,9,", then
     * "5,9". An empty list gives "".
     */
    private String getCommaSepIds(ArrayList<AllAlertsModel.Alert> datalist) {
        String ids = "";
        if (!datalist.isEmpty() && datalist.size() > 0) {
            for (AllAlertsModel.Alert alert : datalist) {
                ids += alert.alertID + ",";
            }
        }

        if (!ids.isEmpty()) {
            ids = ids.substring(0, ids.length() - 1);
        }
        return ids;
    }


    @Override
    public void onCustomBackPress() {
        if (mAlertListAdapter != null && mAlertListAdapter.getCheckEnable()) {
            setListSelection(false);
        } else {
            super.onCustomBackPress();
        }
    }

    /**
     * Needs an adapter, which exists only after a successful load. Turning the mode off hides the
     * whole bottom bar, so the delete button's own visibility is left as it is.
     */
    private void setListSelection(boolean enable) {
        mAlertListAdapter.setCheckedEnable(enable);
        if (enable) {
            mAQuery.id(R.id.llBottomBtn).visible();
            mAQuery.id(R.id.btnDelete).visible();
        } else {
            mAQuery.id(R.id.llBottomBtn).gone();
        }
    }

    /**
     * The pager calls this when this tab is shown, so that Back reaches onCustomBackPress above.
     */
    public void setBackListener() {
        AppBaseActivity.setOnCustomBackPressListener(this);
    }


    /**
     * Holds no copy of the rows: count, items and checked flags are all read from the singleton
     * each time, so the adapter must be notified after the model changes.
     */
    private class AlertListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private boolean isCheckedEnable;

        public AlertListAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return AllAlertsModel.getInstance().response.alertList.size();
        }

        @Override
        public AllAlertsModel.Alert getItem(int position) {
            return AllAlertsModel.getInstance().response.alertList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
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

            AllAlertsModel.Alert alert = getItem(position);
            holder.alertTitleTv.setText(alert.alarmName);
            holder.alertTextTv.setText(alert.text);
            holder.alertDateTv.setText(alert.TrackerTime);

            int checkBoxVisibility = View.VISIBLE;
            if (!isCheckedEnable) {
                checkBoxVisibility = View.GONE;
            }
            holder.alertChkBox.setChecked(alert.isSelected == true);
            holder.alertChkBox.setVisibility(checkBoxVisibility);

            // A new listener is set on each bind so that a reused row toggles the alert at its
            // current position, not the one it showed before.
            holder.alertChkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(position);
                }
            });

            return convertView;
        }

        public void setCheckedEnable(boolean isEnable) {
            // Leaving selection mode clears every flag in the model and redraws, which hides the
            // checkboxes and unticks the rows.
            this.isCheckedEnable = isEnable;
            if (!isCheckedEnable) {
                clearSelection();
            }
            notifyDataSetChanged();
        }

        public boolean getCheckEnable() {
            return isCheckedEnable;
        }

        public void setSelection(int position) {
            // Flips the alert's flag: an unchecked row becomes checked, and a checked one
            // unchecked.
            AllAlertsModel.getInstance().response.alertList.get(position).isSelected = !AllAlertsModel.getInstance().response.alertList.get(position).isSelected;
            notifyDataSetChanged();
        }

        /**
         * Returns a new list of the checked alerts, in list order; it is empty when none are
         * checked.
         */
        public ArrayList<AllAlertsModel.Alert> getSelectionList() {
            ArrayList<AllAlertsModel.Alert> tempList = new ArrayList<>();
            for (AllAlertsModel.Alert alert : AllAlertsModel.getInstance().response.alertList) {
                if (alert.isSelected == true) {
                    tempList.add(alert);
                }
            }
            return tempList;
        }

        /**
         * Only resets the flags and does not redraw; setCheckedEnable redraws after calling it.
         */
        public void clearSelection() {
            int size = AllAlertsModel.getInstance().response.alertList.size();
            for (int i = 0; i < size; i++) {
                AllAlertsModel.getInstance().response.alertList.get(i).isSelected = false;
            }
        }
    }

    /**
     * Keeps the row's child views so a reused row is bound again without looking up its views a
     * second time.
     */
    private class ListViewHolder {
        TextView alertTitleTv;
        TextView alertTextTv;
        TextView alertDateTv;
        CheckBox alertChkBox;
    }

}
