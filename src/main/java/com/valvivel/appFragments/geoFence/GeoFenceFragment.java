/*
 * Shows a searchable, paged list of geo-fence descriptions with pull-to-refresh and load-more.
 * Every request goes through getGeoFenceData, which sends the service a start record, a page size
 * of 20 and a keyword. Each reply comes back to one of two handler methods named by string. The
 * first-load handler replaces the shared GeoFenceModel singleton, and the load-more handler
 * appends to it. After either one, a fresh adapter is built over the singleton's list. The flags
 * isRefreshing and isLoadingMore carry state from the listeners into those handlers, and the
 * keyword saved by getSearchKeyWord is the one that load-more pages on.
 */
package com.valvivel.appFragments.geoFence;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.demievil.library.RefreshLayout;
import com.valvivel.R;
import com.valvivel.appDataModels.GeoFenceModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.GeoFenceService;

import java.util.ArrayList;

public class GeoFenceFragment extends AppBaseFragment implements View.OnClickListener {
    /**
     * Page size sent with every request. It is kept as a string because the service takes its
     * paging arguments as strings.
     */
    private static final String RECORD_PER_PAGE = "20";

    /**
     * Each of these strings matches the name of a public handler method below. The refresh name is
     * the first-load name, so a refresh reply also goes through geoFenceDataCallback, and only
     * isRefreshing tells the two cases apart there.
     */
    private static String FIRST_LOAD_CALLBACK = "geoFenceDataCallback";
    private static String LOAD_MORE_CALLBACK = "geoFenceDataLoadMoreCallBack";
    private static String REFRESH_CALLBACK = FIRST_LOAD_CALLBACK;

    private GeoFenceService mGeoFenceService;
    private EditText searchEdt;
    private Button searchBtn;
    private ListView geoFenceListView;
    private RefreshLayout mRefreshLayout;
    private View mListFooterView;
    private GeoFenceListAdapter mGeoFenceListAdapter;
    private GeoFenceModel.Labels mLabels;

    /**
     * isRefreshing is set by the refresh listener and cleared by the first-load handler.
     * isLoadingMore is set by the load listener and cleared by the load-more handler, which keeps
     * a second load-more from being sent while one is pending.
     */
    private boolean isRefreshing, isLoadingMore;
    // The keyword of the list shown, which load-more pages on.
    private String mSearchKeyWord;

    public GeoFenceFragment() {
        // Required empty public constructor
    }

    public static GeoFenceFragment newInstance() {
        GeoFenceFragment fragment = new GeoFenceFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGeoFenceService = new GeoFenceService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_geo_fence, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        initViews();

        // The first load starts at record 0 and shows the parent progress dialog. Refresh and
        // load-more pass false because they show their own indicators.
        getGeoFenceData("0", getSearchKeyWord(), FIRST_LOAD_CALLBACK, true);
    }


    private void initViews() {
        searchEdt = mAQuery.id(R.id.searchEdt).getEditText();
        searchBtn = mAQuery.id(R.id.searchBtn).getButton();
        searchBtn.setOnClickListener(this);

        geoFenceListView = mAQuery.id(R.id.geoFenceLv).getListView();
        // The footer is inflated without a parent and added before any adapter is set. It is made
        // visible only while a load-more request is pending.
        mListFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null, false);
        geoFenceListView.addFooterView(mListFooterView);

        mRefreshLayout = (RefreshLayout) mAQuery.id(R.id.refreshLayout).getView();
        mRefreshLayout.setChildView(geoFenceListView);
        geoFenceListView.setOnScrollListener(listScrollListener);

        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        mRefreshLayout.setOnLoadListener(mLoadMoreListener);
    }

    private void setLabels() {
        if (mLabels != null) {
            setActionBarTitle(mLabels.pageTitle);

            searchEdt.setHint(mLabels.search);
            searchBtn.setText(mLabels.search);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBtn:
                getGeoFenceData("0", getSearchKeyWord(), FIRST_LOAD_CALLBACK, true);
                break;
        }
    }


    private void getGeoFenceData(String startRecord, String searchKeyWord, String callback, boolean isWithParentProgressDialog) {
        // All three paths meet here. A new CallBack is made for each request, and it carries the
        // handler name that decides which method gets the reply.
        mGeoFenceService.getGeoFenceList(startRecord, RECORD_PER_PAGE, searchKeyWord, new CallBack(this, callback), isWithParentProgressDialog);
    }


    public void geoFenceDataCallback(Object caller, Object model) {
        // The reply replaces the shared model whatever its code, but the list is rebuilt only when
        // the code reads 2.
        GeoFenceModel.getInstance().setModel((GeoFenceModel) model);
        if (("" + GeoFenceModel.getInstance().response.code).equalsIgnoreCase("2")) {
            setGeoFenceListAdapter();
        }

        // Labels are read only on a first load or a search, not on a refresh. A refresh keeps the
        // labels already shown and just stops the spinner.
        if (isRefreshing) {
            isRefreshing = false;
            mRefreshLayout.setRefreshing(false);
        } else {
            mLabels = GeoFenceModel.getInstance().response.labels;
            setLabels();
        }
    }

    public void geoFenceDataLoadMoreCallBack(Object caller, Object model) {
        // Unlike the first-load handler, this one leaves the shared model untouched unless the
        // code reads 2, and then appends the new page to it. The loading state and the footer are
        // cleared in every case, so a failed page does not block later loads.
        if (("" + ((GeoFenceModel) model).response.code).equalsIgnoreCase("2")) {
            GeoFenceModel.getInstance().appendList((GeoFenceModel) model);
            setGeoFenceListAdapter();
        }

        isLoadingMore = false;
        mRefreshLayout.setLoading(false);
        mListFooterView.setVisibility(View.GONE);
    }


    private String getSearchKeyWord() {
        // When the field is empty the keyword "0" is sent, so the request always carries a
        // keyword. It is kept for load-more, which pages on the list this request starts.
        String keyword = "" + searchEdt.getText().toString();
        if (keyword.isEmpty())
            keyword = "0";
        mSearchKeyWord = keyword;
        return keyword;
    }


    /**
     * The adapter takes its list from the singleton when it is constructed, so building a new one
     * makes the view follow whatever list the model holds after a replace or an append.
     */
    private void setGeoFenceListAdapter() {
        mGeoFenceListAdapter = null;
        mGeoFenceListAdapter = new GeoFenceListAdapter();
        geoFenceListView.setAdapter(mGeoFenceListAdapter);
    }


    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The refresh gesture is enabled only when the list has no children or the top of its
            // first visible row is at or below the list's top edge. For example, a row scrolled up
            // by 30 pixels has a top of -30, which disables the gesture, so a downward swipe
            // scrolls the list instead of refreshing it.
            int topRowVerticalPosition = (geoFenceListView == null || geoFenceListView.getChildCount() == 0) ? 0 : geoFenceListView.getChildAt(0).getTop();
            mRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh restarts from record 0 and re-reads the search field, so it also resets
            // the keyword that later load-more requests use.
            mRefreshLayout.setRefreshing(true);
            isRefreshing = true;
            String startRecord = "0";
            getGeoFenceData(startRecord, getSearchKeyWord(), REFRESH_CALLBACK, false);
        }
    };


    private RefreshLayout.OnLoadListener mLoadMoreListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // A load event that arrives while a page is still pending only clears the layout's
            // loading state and sends nothing.
            if (isLoadingMore) {
                mRefreshLayout.setLoading(false);
            } else {
                isLoadingMore = true;
                mRefreshLayout.setLoading(true);
                mListFooterView.setVisibility(View.VISIBLE);

                // The next start record is derived from the size of the shared list. The saved
                // keyword is used rather than the field's current text, so an edit that was typed
                // but not searched does not change the paging.
                String startRecord = String.valueOf(GeoFenceModel.getInstance().response.geoFenceList.size() - 1);
                getGeoFenceData(startRecord, mSearchKeyWord, LOAD_MORE_CALLBACK, false);
            }
        }
    };


    private class GeoFenceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(getActivity());
        /**
         * This list is read once, at construction, so the adapter shows the list the singleton
         * held when it was built.
         */
        private ArrayList<GeoFenceModel.Data> dataList = GeoFenceModel.getInstance().response.geoFenceList;

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public GeoFenceModel.Data getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated only when no old view is given, and its
            // text view is kept in the tag so later binds skip findViewById.
            RowViewHolder holder = null;
            if (convertView == null) {
                holder = new RowViewHolder();
                convertView = mInflater.inflate(R.layout.geo_fence_list_item, null, false);
                holder.gfDescriptionTv = (TextView) convertView.findViewById(R.id.gfDescriptionTv);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            GeoFenceModel.Data data = getItem(position);
            holder.gfDescriptionTv.setText(data.gfDescription);
            return convertView;
        }
    }


    private class RowViewHolder {
        TextView gfDescriptionTv;
    }
}
