/*
 * Reuses CardsAdapter with its last flag false, caps the reported item count at itemCount and
 * returns its own item layout from getLayoutResourceId.
 */
package com.pelvatix.fios.lifeonfios.ui;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.pelvatix.fios.lifeonfios.model.Card;
import com.pelvatix.oxygen.R;

import java.util.List;

public class CardsSummaryAdapter extends CardsAdapter {
    private int MAX_LIST_ITEM_COUNT;

    public CardsSummaryAdapter(Context context, Fragment fragment, String imageBaseUri, List<Card> cards, int itemCount) {
        super(context, fragment, imageBaseUri, cards, false);

        MAX_LIST_ITEM_COUNT = itemCount;
    }

    @Override
    public int getItemCount() {
        // Example: with 10 cards and an itemCount of 3 it reports 3; with 2 cards it reports 2.
        return super.getItemCount() < MAX_LIST_ITEM_COUNT ? super.getItemCount() : MAX_LIST_ITEM_COUNT;
    }


    protected int getLayoutResourceId() {
        return R.layout.socialtv_trending_listitem;
    }
}
