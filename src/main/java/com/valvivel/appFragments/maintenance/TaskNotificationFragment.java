/*
 * Shows a list of task notification strings fetched through MaintenanceService. Once the view
 * exists, onViewCreated binds the ListView and starts the request, and the service replies through
 * taskNotificationCallback, which stores the reply in the shared TasksNotificationsModel
 * singleton. The list adapter then reads its rows straight from that singleton, so the model must
 * be set before the adapter is built.
 */
package com.valvivel.appFragments.maintenance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.TasksNotificationsModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.MaintenanceService;

import java.util.ArrayList;

public class TaskNotificationFragment extends AppBaseFragment {
    /**
     * Bound in onViewCreated; the callback sets its adapter, so the request must not start before
     * this binding.
     */
    private ListView taskNotificationLv;
    private MaintenanceService mMaintenanceService;

    public static TaskNotificationFragment newInstance() {
        return new TaskNotificationFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onViewCreated, so the service exists when the
        // request is sent.
        mMaintenanceService = new MaintenanceService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        // The ListView is bound before the request starts because the callback needs it to attach
        // the adapter.
        taskNotificationLv = mAQuery.id(R.id.taskNotificationLv).getListView();
        getTaskNotifications();
    }

    //************************************TASK NOTIFICATION*********************************************
    private void getTaskNotifications() {
        // The string matches the name of the public callback method below.
        mMaintenanceService.getTaskNotifications(new CallBack(this, "taskNotificationCallback"), true);
    }

    public void taskNotificationCallback(Object caller, Object model) {
        TasksNotificationsModel.getInstance().setModel((TasksNotificationsModel) model);
        // Appending an empty string turns the code into text, so a code of 2 becomes "2" and a
        // null code becomes "null".
        String code = TasksNotificationsModel.getInstance().response.code + "";
        // Code "2" fills the list; any other code shows the reply's message as a toast instead.
        if (code.equalsIgnoreCase("2")) {
            setTaskNotificationListAdapter();
        } else {
            showToast(TasksNotificationsModel.getInstance().response.message);
        }
        // The title is set for code "3" as well as "2", so a "3" reply both shows its message and
        // updates the title.
        if (code.equalsIgnoreCase("2") || code.equalsIgnoreCase("3")) {
            setActionBarTitle(TasksNotificationsModel.getInstance().response.labels.pageTitle);
        }
    }

    private void setTaskNotificationListAdapter() {
        // A new adapter is built on each successful reply, so it takes the latest notification
        // list from the singleton.
        taskNotificationLv.setAdapter(new TaskNotificationAdapter());
    }

    private class TaskNotificationAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<String> dataList;

        public TaskNotificationAdapter() {
            mInflater = LayoutInflater.from(getActivity());
            // Rows come from the notification list held by the singleton when this adapter is
            // created.
            dataList = TasksNotificationsModel.getInstance().response.notificationList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public String getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListRowViewHolder holder;
            // Rows are inflated only when the ListView has none to reuse; the holder stored in the
            // tag spares the findViewById lookup on recycled rows.
            if (convertView == null) {
                holder = new ListRowViewHolder();
                convertView = mInflater.inflate(R.layout.task_notification_list_item, null, false);
                holder.itemText = (TextView) convertView.findViewById(R.id.taskNotificationTv);
                convertView.setTag(holder);
            } else {
                holder = (ListRowViewHolder) convertView.getTag();
            }
            holder.itemText.setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Caches the text view of one notification row.
     */
    private class ListRowViewHolder {
        TextView itemText;
    }
}
