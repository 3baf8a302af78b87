/*
 * Stand-in for recyclerview-v7's android.support.v7.widget.LinearLayoutManager. The RecyclerView
 * stand-in always lays its items out as a vertical list, so this only names that orientation and
 * scrolls the list it is set on. Only the members the app calls.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        if (orientation != VERTICAL) throw new IllegalArgumentException("only VERTICAL lists are laid out");
    }

    /** Puts the item at {@code position} {@code offset} pixels below the list's top (inside its padding). */
    public void scrollToPositionWithOffset(int position, int offset) {
        if (recyclerView != null) recyclerView.setSelectionFromTop(position, offset);
    }
}
