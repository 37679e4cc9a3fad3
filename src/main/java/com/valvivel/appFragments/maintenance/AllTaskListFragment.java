/*
 * Lists maintenance tasks, lets the user add, edit or delete one, and applies server-supplied
 * labels to the title, the menu and the rows. One request fills the shared AllTasksModel
 * singleton. Its handler builds an adapter over the singleton's task list and stores the labels
 * that each row's text reads. A delete goes to the service with a CallBack subclass that records
 * the task id on the adapter before passing the reply on. deleteTaskCallback then removes that id
 * from the singleton and rebuilds the adapter. Adding and editing both open EditTaskFragment, with
 * empty ids for a new task.
 */
package com.valvivel.appFragments.maintenance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appActivities.AppBaseActivity;
import com.valvivel.appDataModels.AllTasksModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.MaintenanceService;

import java.util.ArrayList;

public class AllTaskListFragment extends AppBaseFragment {
    private ListView allTaskLv;
    private AllTaskListAdapter mAllTaskListAdapter;
    private AllTasksModel.Labels mLabels;
    private MenuItem menuAddBtn;
    private MaintenanceService mMaintenanceService;

    public AllTaskListFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for this fragment.
     *
     * @return A new instance of fragment AllTaskListFragment.
     */
    public static AllTaskListFragment newInstance() {
        AllTaskListFragment fragment = new AllTaskListFragment();
        return fragment;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only the items from this fragment's task menu are
        // shown.
        menu.clear();
        inflater.inflate(R.menu.task_list_menu, menu);
        // This item is kept so its title can be set once the labels arrive. It may still be null
        // if the callback runs before the menu is created, so labels already here are applied now.
        menuAddBtn = menu.findItem(R.id.action_add);
        if (mLabels != null) {
            menuAddBtn.setTitle(mLabels.add);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens an editor with empty ids. Any other item is passed to the base class,
        // and its answer is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_add:
                AppBaseActivity.replaceFragmentByTag(getActivity(),
                        EditTaskFragment.newInstance("", ""), true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is created in onCreate, so it exists before onViewCreated sends the first
        // request and before any row's delete button can use it.
        mMaintenanceService = new MaintenanceService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_task_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        allTaskLv = mAQuery.id(R.id.allTaskLv).getListView();

        // The task list is requested every time the view is created, right after the list view is
        // looked up.
        getAllTaskList();
    }



    @Override
    public void onResume() {
        super.onResume();
        // The title padding is set here and reset to zero in onPause, so it applies only while
        // this fragment is resumed.
        setActionBarTitlePadding(100, 0, 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        setActionBarTitlePadding(0, 0, 0, 0);
    }


    private void getAllTaskList() {
        // The string names the public handler allTaskCallback below, which receives the reply.
        mMaintenanceService.getAllTasksList(new CallBack(this, "allTaskCallback"), true);
    }

    public void allTaskCallback(Object caller, Object model) {
        AllTasksModel.getInstance().setModel((AllTasksModel) model);
        // The code is turned into a string so the comparisons below work the same whether the
        // model holds it as a number or as text. A null code becomes "null" and matches neither
        // case.
        String code = "" + AllTasksModel.getInstance().response.code;
        // Only code 2 rebuilds the list. Any other code shows the server's message instead and
        // leaves the current adapter in place.
        if (code.equalsIgnoreCase("2")) {
            setTaskListAdapter();
        } else {
            showToast(AllTasksModel.getInstance().response.message);
        }

        // Labels are applied on code 2 or 3. On code 2 they are stored just after the adapter is
        // set, and the rows read mLabels when they are bound.
        if (code.equalsIgnoreCase("2") ||
                code.equalsIgnoreCase("3")) {
            mLabels = AllTasksModel.getInstance().response.labels;
            // The menu item may not exist yet. In that case onCreateOptionsMenu applies the stored
            // labels once it runs.
            if (menuAddBtn != null) {
                menuAddBtn.setTitle(mLabels.add);
            }
            setActionBarTitle(mLabels.pageTitle);
        }

    }


    private void setTaskListAdapter() {
        ArrayList<AllTasksModel.MaintenanceTask> dataList = AllTasksModel.getInstance().response.taskList;
        // An empty list gets its adapter too, so when the last task is deleted its row goes.
        if (dataList != null) {
            mAllTaskListAdapter = new AllTaskListAdapter(dataList);
            allTaskLv.setAdapter(mAllTaskListAdapter);
        }
    }


    /**
     * The deleted id is read back from the adapter, where the delete's own callback put it just
     * before this runs, so two pending deletes each remove their own task.
     */
    public void deleteTaskCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        if (("" + GeneralModel.getInstance().response.code).equalsIgnoreCase("2")) {
            String taskId = mAllTaskListAdapter.getDeletedTaskId();
            // The task is removed from the shared model and a new adapter is built over its list.
            // The new adapter starts with an empty deleted id.
            AllTasksModel.getInstance().deleteTask(taskId);
            setTaskListAdapter();
        }
    }


    private class AllTaskListAdapter extends BaseAdapter {
        /**
         * This id is written by the delete CallBack and read by deleteTaskCallback. It starts
         * empty in each new adapter.
         */
        private String deletedTaskId = "";
        private LayoutInflater mInflater;
        private ArrayList<AllTasksModel.MaintenanceTask> dataList;


        public AllTaskListAdapter(ArrayList<AllTasksModel.MaintenanceTask> dataList) {
            this.dataList = dataList;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public AllTasksModel.MaintenanceTask getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskRowViewHolder holder = null;
            if (convertView == null) {
                holder = new TaskRowViewHolder();
                convertView = mInflater.inflate(R.layout.all_task_list_item, null, false);
                holder.typeTv = (TextView) convertView.findViewById(R.id.typeTv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
                holder.descriptionTv = (TextView) convertView.findViewById(R.id.descriptionTv);
                holder.natureTv = (TextView) convertView.findViewById(R.id.natureTv);
                holder.kmTv = (TextView) convertView.findViewById(R.id.kmTv);
                holder.dateTv = (TextView) convertView.findViewById(R.id.dateTv);
                holder.alertByTv = (TextView) convertView.findViewById(R.id.alertByTv);
                holder.statusTv = (TextView) convertView.findViewById(R.id.statusTv);
                holder.editBtn = (Button) convertView.findViewById(R.id.editBtn);
                holder.deleteBtn = (Button) convertView.findViewById(R.id.deleteBtn);

                convertView.setTag(holder);
            } else {
                holder = (TaskRowViewHolder) convertView.getTag();
            }

            final AllTasksModel.MaintenanceTask task = getItem(position);

            // Each field is shown as a bold label followed by the task value, built as HTML and
            // rendered through Html.fromHtml. Because the labels come from mLabels, mLabels must
            // be set by the time any row is bound.
            holder.typeTv.setText(Html.fromHtml("<b>" + mLabels.type + ":</b> " + task.taskTypeName));
            holder.nameTv.setText(Html.fromHtml("<b>" + mLabels.name + ":</b> " + task.taskName));
            holder.descriptionTv.setText(Html.fromHtml("<b>" + mLabels.description + ":</b> " + task.taskDescription));
            holder.natureTv.setText(Html.fromHtml("<b>" + mLabels.taskNature + ":</b> " + task.taskNature));
            holder.kmTv.setText(Html.fromHtml("<b>" + mLabels.km + ":</b> " + task.km));
            holder.dateTv.setText(Html.fromHtml("<b>" + mLabels.date + ":</b> " + task.date));
            holder.alertByTv.setText(Html.fromHtml("<b>" + mLabels.alertType + ":</b> " + task.alertBy));

            // Only a status code of 1 shows the edit button and white status text. Every other
            // code hides the edit button and shows the status in red. Both branches set visibility
            // because a recycled row keeps whatever visibility it had before.
            if (task.taskStatusCode.equalsIgnoreCase("1")) {
                holder.editBtn.setVisibility(View.VISIBLE);
                holder.statusTv.setText(Html.fromHtml("<b>" + mLabels.status + ":</b>" + " <font color = '"
                        + "#FFFFFF" + "'>" + task.taskStatus + "</font>"));
            } else {
                holder.editBtn.setVisibility(View.GONE);
                holder.statusTv.setText(Html.fromHtml("<b>" + mLabels.status + ":</b>" + " <font color = '"
                        + "#FF0000" + "'>" + task.taskStatus + "</font>"));
            }

            // Listeners are set on every bind, not only at inflation, because a recycled row must
            // act on the task now in its position. The final task captured here is that current
            // task.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String taskId = task.tableID;
                    mMaintenanceService.deleteTask(taskId, new CallBack(AllTaskListFragment.this, "deleteTaskCallback") {
                        @Override
                        public void invoke(Object model) {
                            // The id is stored as this request's reply arrives, so
                            // deleteTaskCallback removes this task even if another delete was
                            // tapped meanwhile.
                            mAllTaskListAdapter.deletedTaskId = taskId;
                            super.invoke(model);
                        }
                    }, true);
                }
            });

            // Editing passes the task's vehicle and table ids, where adding passes two empty
            // strings.
            holder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppBaseActivity.replaceFragmentByTag(getActivity(),
                            EditTaskFragment.newInstance(task.vehicleID, task.tableID), true);
                }
            });


            return convertView;
        }


        /**
         * deleteTaskCallback reads this after the delete reply has stored its id.
         */
        public String getDeletedTaskId() {
            return deletedTaskId;
        }
    }


    private class TaskRowViewHolder {
        TextView typeTv,
                nameTv,
                descriptionTv,
                natureTv,
                kmTv,
                dateTv,
                alertByTv,
                statusTv;

        Button editBtn, deleteBtn;

    }
}
