/*
 * Shows one product's detail screen using only the database rows that MyServicesUnit stored. The
 * product name arrives as the PRODUCT_NAME argument. loadData reads the stored MyServices row for
 * imageBaseUri, finds the product by name and fills the header views. It then gathers the
 * sub-actions of all the product's actions, ordered by groupName. When the product has more than
 * one action, processSubActions inserts synthetic header rows so that SubActionAdapter draws each
 * group under a heading; with a single action the sub-actions are listed flat.
 */
package com.pelvatix.myservices.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.myservices.MyServicesConstants;
import com.pelvatix.myservices.model.MyServices;
import com.pelvatix.myservices.model.Product;
import com.pelvatix.myservices.model.ProductAction;
import com.pelvatix.myservices.model.SubAction;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.unity.Repeater;
import com.pelvatix.util.BitmapManager;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailFragment extends SherlockFragment {
    private TextView pNameView;
    private ImageView pIcon;
    private TextView pFeatureView;
    private TextView pDescView;
    private Repeater pActionRepeater;
    private String productName;
    /**
     * Set in loadData before loadImage runs, because loadImage prefixes it to the image name.
     */
    private String imageBaseUri;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.myservices_product_detail_layout, container, false);

        pNameView = (TextView) mView.findViewById(R.id.product_name);
        pIcon = (ImageView) mView.findViewById(R.id.product_icon);
        pFeatureView = (TextView) mView.findViewById(R.id.product_feature);
        pDescView = (TextView) mView.findViewById(R.id.product_desc);

        pActionRepeater = ((Repeater) mView.findViewById(R.id.product_actions_repeater));
        pActionRepeater.setDividerResource(R.layout.divider_layout);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The caller must put PRODUCT_NAME in the arguments bundle; Fragment.getArguments returns
        // null when no arguments were set.
        productName = getArguments().getString(MyServicesConstants.PRODUCT_NAME);
        loadData();
    }

    private void loadData() {
        // Only imageBaseUri is used from the root row; MyServicesUnit.save keeps just one such row
        // by truncating before each save.
        MyServices mySvcs = new Select().from(MyServices.class).executeSingle();
        imageBaseUri = mySvcs.imageBaseUri;

        // The name is the only key this screen receives, so executeSingle returns one product
        // whose name matches.
        Product product = new Select().from(Product.class).where("name=?", productName).executeSingle();

        pNameView.setText(product.name);
        pFeatureView.setText(product.ServiceFeature);
        // Html.fromHtml renders any markup in shortDescription instead of showing the tags as
        // text.
        pDescView.setText(Html.fromHtml(product.shortDescription));
        loadImage(pIcon, product.imageName);

        // Product actions belong to the product through the _pid column, which holds the product's
        // id.
        List<ProductAction> pActions = new Select().from(ProductAction.class).where("_pid=?", product.getId()).execute();
        List<SubAction> sActions = getAllSubActions(pActions);

        // With more than one product action, sub actions are shown under group headers
        if (pActions.size() > 1) {
            pActionRepeater.setAdapter(new SubActionAdapter(getActivity().getApplicationContext(), R.layout.myservices_action_layout, processSubActions(sActions)));
        } else {
            // With one action its sub-actions are listed without headers; with no actions the list
            // is empty.
            pActionRepeater.setAdapter(new SubActionAdapter(getActivity().getApplicationContext(), R.layout.myservices_action_layout, sActions));
        }
    }

    private List<ProductAction> removeProductActionsWithSubItems(List<ProductAction> pActions) {
        ArrayList<ProductAction> paList = new ArrayList<ProductAction>();
        for (ProductAction pAction : pActions) {
            int count = new Select().from(SubAction.class).where("_pid=?", pAction.getId()).execute(false).size();
            if (count <= 0) {
                paList.add(pAction);
            }
        }
        return paList;
    }

    /**
     * Each product action's sub-actions are sorted by groupName separately and then appended in
     * product-action order, so one action giving A, B and a second giving A produce A, B, A, and
     * processSubActions then emits a header for each run.
     */
    private List<SubAction> getAllSubActions(List<ProductAction> pActions) {
        ArrayList<SubAction> sActions = new ArrayList<SubAction>();
        for (ProductAction pAction : pActions) {
            List<SubAction> saList = new Select().from(SubAction.class).where("_pid=?", pAction.getId()).orderBy("groupName").execute();
            sActions.addAll(saList);
        }

        return sActions;
    }

    /**
     * Walks the list once and inserts a header wherever groupName differs from the previous row's,
     * so groups A, A, B give header A, a1, a2, header B, b1; the headers are new unsaved objects
     * with only groupName and groupType set.
     */
    private List<SubAction> processSubActions(List<SubAction> sActions) {
        String groupName = null;
        List<SubAction> aList = new ArrayList<SubAction>();
        for (SubAction sAction : sActions) {
            // A null-named group also resets the tracked name to null, so the row after it always
            // starts a new header, and consecutive null groupNames each get their own header.
            if (groupName == null || !groupName.equals(sAction.groupName)) {
                SubAction groupSubAction = new SubAction();
                groupSubAction.groupName = sAction.groupName;
                groupSubAction.groupType = true;
                aList.add(groupSubAction);
                groupName = sAction.groupName;
            }
            aList.add(sAction);
        }
        return aList;
    }

    private List<ProductAction> processProductActions(List<ProductAction> pActions) {
        String category = null;
        List<ProductAction> aList = new ArrayList<ProductAction>();
        for (ProductAction pAction : pActions) {
            if (category == null || !category.equals(pAction.category)) {
                ProductAction groupProductAction = new ProductAction();
                groupProductAction.category = pAction.category;
                groupProductAction.categoryType = true;
                aList.add(groupProductAction);
                category = pAction.category;
            }
            aList.add(pAction);
        }
        return aList;
    }

    /**
     * Header rows, those with groupType true, use the header layout and show groupName; other rows
     * show name and launch the action with its type, url and clickStream.
     */
    private class SubActionAdapter extends ArrayAdapter<SubAction> {
        public SubActionAdapter(Context context, int resourceId, List<SubAction> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SubAction action = getItem(position);
            View mView;

            if (action.groupType) {
                mView = LayoutInflater.from(getActivity()).inflate(R.layout.myservices_subaction_header_layout, null);
            }
            else {
                mView = LayoutInflater.from(getActivity()).inflate(R.layout.myservices_action_layout, null);
            }

            TextView tView = (TextView) mView.findViewById(android.R.id.text1);
            if (action.groupType) {
                tView.setText(action.groupName);
            }
            else {
                tView.setText(action.name);
            }

            // Header rows get no click listener, so tapping them does nothing.
            if (!action.groupType) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtil.launchAction(getActivity(), action.type, action.name, action.url, action.clickStream);
                    }
                });
            }
            return mView;
        }
    }

    private class ProductActionAdapter extends ArrayAdapter<ProductAction> {
        private String pName;

        public ProductActionAdapter(Context context, int resourceId, String productName, List<ProductAction> objects) {
            super(context, resourceId, objects);
            this.pName = productName;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ProductAction action = getItem(position);
            View mView;
            if (action.categoryType) {
                mView = LayoutInflater.from(getActivity()).inflate(R.layout.myservices_subaction_header_layout, null);
            }
            else {
                mView = LayoutInflater.from(getActivity()).inflate(R.layout.myservices_action_layout, null);
            }

            TextView actionText = (TextView) mView.findViewById(android.R.id.text1);
            if (action.categoryType) {
                actionText.setText(action.category);
            }
            else {
                actionText.setText(action.name);
            }

            if (!action.categoryType) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int count = new Select().from(SubAction.class).where("_pid=?", action.getId()).execute(false).size();
                        if (count > 0) {
                            UIUtil.launchSubAction(getActivity(), action.name, pName, action.category);
                        }
                        else {
                            UIUtil.launchAction(getActivity(), action.type, action.name, action.url, action.clickStream);
                        }
                    }
                });
            }
            return mView;
        }
    }

    /**
     * Joins imageBaseUri, read from the stored root row in loadData, with the image name and no
     * separator before the bitmap load.
     */
    private void loadImage(ImageView iView, String imageName) {
        BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
        bitmapManager.setBitmap(iView, AppUtil.BITMAP_LOADER, imageBaseUri+ imageName);
    }
}
