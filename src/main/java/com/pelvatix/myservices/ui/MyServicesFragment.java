/*
 * Shows the stored services data as two lists, account actions and products, and drives refreshes
 * through the task manager. loadData asks for the task to run, optionally resetting the unit's
 * recorded last-run time first, and then shows progress. The listener is registered in onAttach.
 * On success it reads the single stored MyServices row and binds both repeaters, on failure it
 * shows the error message, and when the run is finished it clears progress. refreshStatus keeps
 * the action-bar spinner in step when the menu is built after a refresh has started, and
 * dataAvailable decides whether the full-screen progress bar appears.
 */
package com.pelvatix.myservices.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.myservices.jibe.MyServicesUnit;
import com.pelvatix.myservices.model.AccountAction;
import com.pelvatix.myservices.model.Action;
import com.pelvatix.myservices.model.MyServices;
import com.pelvatix.myservices.model.Product;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.unity.Repeater;
import com.pelvatix.util.BitmapManager;

import java.util.List;

public class MyServicesFragment extends SherlockFragment {

    private LinearLayout myservicesView;
    private TextView statusMsg;
    private ProgressBar progressView;
    private String imageBaseUri;
    private Repeater acctActionList;
    private Repeater productList;
    /**
     * True from onRefresh until completeRefresh; setRefreshItem reads it because the options menu
     * may be created after loading has begun.
     */
    private boolean refreshStatus = false;
    /**
     * Set by onSuccess once a stored row is found; while it is false, a refresh also shows the
     * full-screen progress bar.
     */
    private boolean dataAvailable = false;

    /**
     * Null until onCreateOptionsMenu runs, so onRefresh and completeRefresh check it before use.
     */
    protected MenuItem refreshItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is never called and the refresh item is never
        // added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mView = inflater.inflate(R.layout.myservices_layout, container, false);
        progressView = (ProgressBar) mView.findViewById(R.id.progressBar1);
        myservicesView = (LinearLayout) mView.findViewById(R.id.myservices_view);
        statusMsg = (TextView) mView.findViewById(R.id.statusMsg);
        acctActionList = ((Repeater) mView.findViewById(R.id.account_actions_repeater));
        acctActionList.setDividerResource(R.layout.divider_layout);

        productList = ((Repeater) mView.findViewById(R.id.products_repeater));
        productList.setDividerResource(R.layout.divider_layout);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so progressView already exists when onRefresh touches it; false
        // keeps the recorded last-run time.
        loadData(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach, so the listener, which touches this fragment's
        // views and activity, does not stay registered after detach.
        TaskManager.registerListener(AppTaskContract.TASK_MYSERVICES_URI, taskMyServicesListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(taskMyServicesListener);
    }

    private void loadData(boolean forceRefresh) {
        if (forceRefresh) {
            // Only a manual refresh does this: it clears the last-run time recorded for
            // MyServicesUnit, whose shouldDoWork compares the time since the last run with the
            // one-day interval.
            TaskManager.resetLastRunTime(getActivity(), MyServicesUnit.class, null);
        }

        TaskManager.requestTaskExecution(getActivity(), AppTaskContract.TASK_MYSERVICES_URI);
        // Progress is shown right after the request and stays until onFinished calls
        // completeRefresh.
        onRefresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.refresh_menu, menu);
        // setRefreshItem applies the current refreshStatus, so a load started in onActivityCreated
        // before the menu existed still shows its spinner.
        setRefreshItem(menu.findItem(R.id.menuRefresh));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menuRefresh) {
            loadData(true);
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }

    public void setRefreshItem(MenuItem item) {
        refreshItem = item;
        if (refreshStatus) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshItem.setActionView(null);
        }
    }

    private void onRefresh(){
        refreshStatus = true;
        // The full-screen bar appears only while no stored data has been shown; after that the
        // action-bar spinner alone marks the refresh.
        if (!dataAvailable) {
            progressView.setVisibility(View.VISIBLE);
        }
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

     private void completeRefresh(){
        refreshStatus = false;
        if (refreshItem != null && refreshItem.getActionView() != null) {
            refreshItem.setActionView(null);
        }
        // The progress bar is hidden whether or not data was found.
        progressView.setVisibility(View.GONE);
    }

     protected TaskStatusListener taskMyServicesListener = new TaskStatusListener() {

        @Override
        public void onSuccess(Bundle data) {
            // Clears any message left by an earlier onError.
            statusMsg.setVisibility(View.GONE);
            
            // MyServicesUnit.save clears the table before each save, so the single row found here
            // is the latest stored response.
            MyServices mySvcs = new Select().from(MyServices.class).executeSingle();
            if (mySvcs != null) {
                dataAvailable = true;
                imageBaseUri = mySvcs.imageBaseUri;
                //Fill Account Actions List
                List<Action> aActions = new Select().from(AccountAction.class).where("_pid=?", mySvcs.getId()).execute();
                // Children are linked to their parent through the _pid column holding its id, so
                // only this response's account actions and products are bound.
                acctActionList.setAdapter(new ActionAdapter(getActivity().getApplicationContext(), R.layout.myservices_action_layout, aActions));

                //Fill Products List
                List<Product> products = new Select().from(Product.class).where("_pid=?", mySvcs.getId()).execute();
                productList.setAdapter(new ProductAdapter(getActivity().getApplicationContext(), R.layout.myservices_product_layout, products));
                
            } else {
                // The adapters already set stay in place, but the next refresh shows the
                // full-screen bar again.
                dataAvailable = false;
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            // Lists that are already bound are left unchanged; only the message view changes.
            statusMsg.setText(ex.getMessage());
            statusMsg.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinished(Bundle data) {
            completeRefresh();
            // myservicesView is made visible only here, once a run has ended, whether it succeeded
            // or failed.
            myservicesView.setVisibility(View.VISIBLE);
        }
    };
    
    /**
     * Builds one product row per item, inflating a fresh view each time, and opens the product's
     * detail when the row is tapped.
     */
    private class ProductAdapter extends ArrayAdapter<Product> {
        public ProductAdapter(Context context, int resourceId, List<Product> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Product product = getItem(position);
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.myservices_product_layout, null);

            TextView pNameView = (TextView) mView.findViewById(R.id.product_name);
            ImageView pIcon = (ImageView) mView.findViewById(R.id.product_icon);
            TextView pFeatureView = (TextView) mView.findViewById(R.id.product_feature);

            pNameView.setText(product.name);
            pFeatureView.setText(product.ServiceFeature);
            // imageBaseUri is set in onSuccess before this adapter is attached, so the prefix is
            // ready when the rows are drawn.
            loadImage(pIcon, product.imageName);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // product.name is passed for both of the launch arguments.
                    UIUtil.launchProductDetail(getActivity(), product.name, product.name);
                }
            });
            return mView;
        }
    }

    /**
     * Builds one row per account action showing its name; a tap hands type, name, url and
     * clickStream to UIUtil.launchAction.
     */
    private class ActionAdapter extends ArrayAdapter<Action> {
        public ActionAdapter(Context context, int resourceId, List<Action> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Action action = getItem(position);
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.myservices_action_layout, null);

            TextView actionText = (TextView) mView.findViewById(android.R.id.text1);
            actionText.setText(action.name);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtil.launchAction(getActivity(), action.type, action.name, action.url, action.clickStream);                            }
            });
            return mView;
        }
    }

    /**
     * The base and the name are joined with no separator, so a base of "img/" and a name of
     * "tv.png" give "img/tv.png".
     */
    private void loadImage(ImageView iView, String imageName) {
        BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
        bitmapManager.setBitmap(iView, AppUtil.BITMAP_LOADER, imageBaseUri + imageName);
        }
}
