/*
 * Stand-in for recyclerview-v7's android.support.v7.widget.RecyclerView (its AARs clash with the
 * support-v4 r7 that ActionBarSherlock needs). A vertical ListView underneath: each item is the
 * adapter's ViewHolder view inside a frame whose padding carries the item decorations' offsets;
 * ListView recycles holders by view type, and notifyDataSetChanged/notifyItemInserted rebind.
 * Only the members the app calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends ListView, whereas the library's RecyclerView extends ViewGroup. ListView methods such as
 * setSelectionFromTop therefore work on it.
 */
public class RecyclerView extends ListView {

    /** ListView fixes its view type count when the adapter is set; adapter types map into these. */
    private static final int MAX_VIEW_TYPES = 32;

    private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final State state = new State();
    private Bridge bridge;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setDividerHeight(0);
        setSelector(new ColorDrawable(0));
        setItemsCanFocus(true);
    }

    /**
     * Only records this list on the manager. The manager takes no part in layout here, unlike the
     * library, where it positions every item.
     */
    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    public void addItemDecoration(ItemDecoration decor) {
        decorations.add(decor);
        if (bridge != null) bridge.notifyDataSetChanged();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (bridge != null) bridge.adapter.observer = null;
        bridge = new Bridge(adapter);
        adapter.observer = bridge;
        super.setAdapter(bridge);
    }

    /** The adapter position of the item showing {@code child} (or a view inside it), else -1. */
    public int getChildPosition(View child) {
        View v = child;
        while (v != null && !(v instanceof ItemFrame && ((ItemFrame) v).owner == this)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v == null ? -1 : ((ItemFrame) v).holder.position;
    }

    /** Holds one ViewHolder; its padding is the sum of the decorations' offsets for the item. */
    private static final class ItemFrame extends FrameLayout {
        final RecyclerView owner;
        ViewHolder holder;

        ItemFrame(RecyclerView owner) {
            super(owner.getContext());
            this.owner = owner;
        }
    }

    /** Feeds the ListView from a RecyclerView.Adapter. */
    private final class Bridge extends BaseAdapter {
        final Adapter<?> adapter;
        final Map<Integer, Integer> types = new HashMap<Integer, Integer>();

        Bridge(Adapter<?> adapter) {
            this.adapter = adapter;
        }

        @Override public int getCount() { return adapter.getItemCount(); }
        @Override public Object getItem(int position) { return null; }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return MAX_VIEW_TYPES; }

        @Override
        public int getItemViewType(int position) {
            Integer type = adapter.getItemViewType(position);
            Integer index = types.get(type);
            if (index == null) {
                // Past 32 distinct adapter view types, items are no longer recycled. The library
                // sets no such limit.
                if (types.size() == MAX_VIEW_TYPES) return IGNORE_ITEM_VIEW_TYPE;
                types.put(type, index = types.size());
            }
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = adapter.getItemViewType(position);
            ItemFrame frame = convertView instanceof ItemFrame ? (ItemFrame) convertView : null;
            if (frame == null || frame.holder.viewType != type) {
                frame = new ItemFrame(RecyclerView.this);
                ViewHolder holder = adapter.onCreateViewHolder(frame, type);
                holder.viewType = type;
                frame.holder = holder;
                frame.addView(holder.itemView);
            }
            frame.holder.position = position;
            adapter.bind(frame.holder, position);
            Rect sum = new Rect(), one = new Rect();
            for (ItemDecoration decor : decorations) {
                one.setEmpty();
                decor.getItemOffsets(one, frame.holder.itemView, RecyclerView.this, state);
                sum.left += one.left; sum.top += one.top; sum.right += one.right; sum.bottom += one.bottom;
            }
            frame.setPadding(sum.left, sum.top, sum.right, sum.bottom);
            return frame;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        private BaseAdapter observer;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (observer != null) observer.notifyDataSetChanged();
        }

        /**
         * Rebinds the whole list, where the library reports only the inserted position and
         * animates it by default.
         */
        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        @SuppressWarnings("unchecked")
        final void bind(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }
    }

    public static abstract class ViewHolder {
        /**
         * Private here, while the library's ViewHolder.itemView is a public final field.
         */
        private final View itemView;
        private int viewType;
        private int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public static abstract class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static abstract class LayoutManager {
        RecyclerView recyclerView;
    }

    public static class State {
    }
}
