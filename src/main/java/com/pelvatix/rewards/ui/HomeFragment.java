/*
 * Drives the rewards home screen, showing current points, cart state, campaign and referral
 * images, and rows that open the other rewards screens. Each view creation starts the rewards
 * summary task, whose listener is registered on attach. On success while attached, loader 1000
 * reads the summary rows. A registered member sees the available points and the images, fetched
 * through a BitmapManager that flips the matching ViewFlipper when a bitmap arrives. Anyone else
 * is sent to enrollment and the host activity finishes.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.jibe.RewardsSummaryUnit;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.BitmapManager;

public class HomeFragment extends MyRewardsBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    // UI Widgets
    private TextView myPoints;
    private TextView shoppingCart;
    private TextView referAFriendDetails;
    private ImageView imgEarnPoints;
    private ImageView imgReferAFriend;
    private ViewFlipper vfEarnPoints;
    private ViewFlipper vfReferAFriend;

    private BitmapManager bm7day;

    private static final int loaderId = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myrewards_home_fragment, null);
        imgEarnPoints = (ImageView) view.findViewById(R.id.image_earn_points);
        imgReferAFriend = (ImageView) view
                .findViewById(R.id.image_refer_a_friend);
        referAFriendDetails = (TextView) view
                .findViewById(R.id.refer_a_friend_details);

        vfEarnPoints = (ViewFlipper) view.findViewById(R.id.vf_earn_points);
        vfReferAFriend = (ViewFlipper) view
                .findViewById(R.id.vf_refer_a_friend);
        try {
            // Stops the manager left from a previous view before replacing it; any exception from
            // the shutdown is ignored.
            if(bm7day!=null) bm7day.shutdownNow();
        } catch (Exception e) {
        }
        // images are cached for 30 days
        bm7day = new BitmapManager(getActivity(), 1, 2592000000L) {
            @Override
            public void onSetImageBitmap(ImageView imv, Bitmap bm) {
                // Identity checks pick the flipper for the image being set and switch it to its
                // second child before the bitmap is applied. Any other ImageView leaves both
                // flippers alone.
                if (imv == imgEarnPoints)
                    vfEarnPoints.setDisplayedChild(1);
                else if (imv == imgReferAFriend)
                    vfReferAFriend.setDisplayedChild(1);
                super.onSetImageBitmap(imv, bm);
            }
        };
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        myPoints = (TextView) view.findViewById(R.id.total_points_for_event_info);
        shoppingCart = (TextView) view.findViewById(R.id.shopping_cart);
        RelativeLayout layoutPoints = (RelativeLayout) view
                .findViewById(R.id.current_points_layout);
        layoutPoints.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchPointsSummary();
            }
        });
        
        RelativeLayout layoutEarnPoints = (RelativeLayout) view
                .findViewById(R.id.earn_points_layout);
        layoutEarnPoints.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchEarnPoints();
            }
        });

        RelativeLayout layoutRedeemPoints = (RelativeLayout) view
                .findViewById(R.id.option_redeem_points);
        layoutRedeemPoints.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchRedeemPoints();
            }
        });

        RelativeLayout layoutReferAFriend = (RelativeLayout) view
                .findViewById(R.id.option_refer_a_friend);
        layoutReferAFriend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchReferAFriend();
            }
        });
        
        RelativeLayout layoutShoppingCart = (RelativeLayout) view
                .findViewById(R.id.option_shopping_cart);
        layoutShoppingCart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchShoppingCart();
            }
        });
        
        RelativeLayout layoutHelp = (RelativeLayout) view
                .findViewById(R.id.option_help);
        layoutHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchHelp();
            }
        });


        // Started on every view creation, so the summary is requested again each time the view is
        // rebuilt.
        Tasker.execute(getActivity(), RewardsSummaryUnit.class);
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered before onViewCreated starts the task, so the result reaches this fragment.
        Tasker.registerListener(RewardsSummaryUnit.class, taskListener);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Tasker.unregisterListener(taskListener);
        try {
            // Releases the image manager when the fragment leaves its activity; exceptions are
            // ignored as in onCreateView.
            if(bm7day!=null) bm7day.shutdownNow();
        } catch (Exception e) {
        }
        super.onDetach();
    }

    /**
     * The cart label is re-read on every resume, so coming back from another screen shows whether
     * the cart now holds items.
     */
    @Override
    public void onResume() {
        super.onResume();
        // check if cart is empty
        if (Cart.isCartEmpty())
            shoppingCart.setText(getString(R.string.shopping_cart));
        else
            shoppingCart.setText(getString(R.string.shopping_cart_full));
    }

    TaskStatusListener taskListener = new TaskStatusListener() {
        public void onSuccess(android.os.Bundle data) {
            // The task completes asynchronously; if the fragment has detached, no loader is
            // started. initLoader reuses an existing loader 1000, so later successes do not start
            // another one.
            if (isAttached()) {
                getLoaderManager().initLoader(loaderId, null, HomeFragment.this);
            }
        };

        public void onError(android.os.Bundle data, Exception ex) {
            // Failures are only reported to analytics; the widgets keep what they showed.
            Track.error("Error refreshing home fragment", ex);
            if (!isAttached()) {
            }
        };
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        // Only this id gets a loader. The null projection, selection and sort order return every
        // column of every summary row.
        if (id == loaderId) {
            Uri uri = ContentProvider.createUri(RewardsSummary.Summary.class);
            loader = new CursorLoader(getActivity().getApplicationContext(),
                    uri, null, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor dc) {
        // Only the first row is read; with zero rows nothing on screen changes.
        dc.moveToFirst();
        if (dc.getCount() != 0) {
            RewardsSummary.Summary summaryItem = new RewardsSummary.Summary();
            summaryItem.loadFromCursor(dc, false);

            if (summaryItem.isRegistered()) {
                // The numeric available balance is turned into a string so the base class
                // formatter can render it.
                myPoints.setText(formatPointsString(summaryItem.available +""));
                loadImages();
            } else {
                // goto Enroll Page
                Intent intent = new Intent(getActivity(),EnrollActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        }
    }

    private void loadImages() {
        // Each query yields one stored row, or null when there is none.
        RewardsSummary.Campaign campaignItem = new Select().from(
                RewardsSummary.Campaign.class).executeSingle();
        RewardsSummary.Referral referralItem = new Select().from(
                RewardsSummary.Referral.class).executeSingle();
        // Without a campaign row no image is requested, so its flipper keeps its current child.
        if (campaignItem != null) {
            bm7day.setBitmap(imgEarnPoints, AppUtil.BITMAP_LOADER,
                    campaignItem.img);
        }
        if (referralItem != null) {
            referAFriendDetails.setText(referralItem.message);
            bm7day.setBitmap(imgReferAFriend, AppUtil.BITMAP_LOADER,
                    referralItem.img);
        }
    }

    /**
     * Nothing to release: onLoadFinished copies its values into widgets and keeps no reference to
     * the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

}
