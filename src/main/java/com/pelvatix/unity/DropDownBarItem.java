/*
 * Provides a bar item that shows a label above a subtitle summarizing the chosen filter options.
 * Tapping it expands a vertical stack of Gallery pickers, one per option group. Each gallery
 * selection restarts a 1.5 second delay. When the delay ends, the subtitle is rebuilt and the
 * listener receives the selected indexes and strings of every group, in the order the groups were
 * added. Selected positions are written to the "dropdown" SharedPreferences file whenever
 * getSelectedIndexes runs, and the addOptionGroup overload without an index reads them back.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DropDownBarItem extends BarItem {
  public static interface OnOptionsChangedListener {
    public void optionsChanged(int[] selectedIndexes, String[] selectedOptions);
  }

  private AdapterView.OnItemSelectedListener onFilterItemSelected = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> gallery, View view, final int position, long id) {
      // Every gallery shares this listener. Removing this handler's pending what-0 messages also
      // drops an earlier postDelayed run, so a quick series of swipes yields a single update 1500
      // ms after the last one.
      handler.removeMessages(0);
      handler.postDelayed(run, CUSHION_MILLIS);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

  private Runnable run = new Runnable() {
    @Override
    public void run() {
      // setSubtitle writes to subtitle, which is only assigned in onCreate, so this update expects
      // the bar view to exist already. Calling getSelectedIndexes here also saves each group's
      // position.
      setSubtitle();
      dispatchOnOptionsChanged(getSelectedIndexes(), getSelectedOptions());
    }
  };

  private View.OnClickListener onBarItemClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Tapping an unselected item clears the other bar items, marks this one and expands its
      // action view, the gallery stack. Tapping it again only clears the selection.
      if (!v.isSelected()) {
        barview.deselectAll();
        v.setSelected(true);

        expandActionView();
      } else {
        barview.deselectAll();
      }
    }
  };

  // 40 dp == 1/4 inch at 160dpi
  private static final int DP_GUTTER_HEIGHT = 40;
  // 1 dp == 1/160 inch at 160dpi
  private static final int DP_GALLERY_ITEM_SPACING = 1;
  private static final int CUSHION_MILLIS = 1500;

  private Context context;
  private LinearLayout extendedlayout;
  private TextView title;
  private TextView subtitle;
  private ArrayList<OptionGroup> optionGroups = new ArrayList<OptionGroup>();
  /**
   * The listener is held weakly, so the caller must keep its own reference or changes stop being
   * delivered once it is collected.
   */
  private WeakReference<OnOptionsChangedListener> optionsChangedListener;
  /**
   * The Handler is bound to the thread that constructs the item, and the delayed run executes
   * there.
   */
  private Handler handler = new Handler();
  private String label;
  private DisplayMetrics metrics = new DisplayMetrics();
  private int titleBackgroundResourceId = 0;
  
  private static final String PREFS_NAME = "dropdown";

  protected DropDownBarItem(Context context, String title) {
    this.context = context;
    this.label = title;

    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Screen metrics are captured once and are later used for gallery spacing in buildGallery.
    windowManager.getDefaultDisplay().getMetrics(metrics);

    extendedlayout = new LinearLayout(context);
    extendedlayout.setOrientation(LinearLayout.VERTICAL);
  }

  public static DropDownBarItem create(Context context, String title) {
    return new DropDownBarItem(context, title);
  }

  public DropDownBarItem addOptionGroup(int id, String... options) {
    OptionGroup o = new OptionGroup(id, options);
    o.gallery = buildGallery(context, options);
    // Restores the position saved for this id, or 0 when nothing has been stored.
    o.gallery.setSelection(loadPosition(context, id, 0));
    optionGroups.add(o);
    return this;
  }

  public DropDownBarItem addOptionGroup(int id, int selectedIndex, String... options) {
    OptionGroup o = new OptionGroup(id, options);
    o.gallery = buildGallery(context, options);
    // Uses the caller's index and ignores any saved position; the value is stored only when
    // getSelectedIndexes next runs.
    o.gallery.setSelection(selectedIndex);
    optionGroups.add(o);
    return this;
  }

  protected void dispatchOnOptionsChanged(int[] selectedIndexes, String[] selectedOptions) {
    if (optionsChangedListener != null) {
      OnOptionsChangedListener listener = optionsChangedListener.get();
      if (listener != null)
        listener.optionsChanged(selectedIndexes, selectedOptions);
    }
  }

  /**
   * Reads each group's current gallery position in add order and commits it to preferences.
   * Calling this is what lets a selection survive to the next addOptionGroup(id, options).
   */
  public int[] getSelectedIndexes() {
    int[] indexes = new int[optionGroups.size()];
    for (int i = 0; i < indexes.length; i++) {
      OptionGroup g = optionGroups.get(i);
      indexes[i] = g.gallery.getSelectedItemPosition();
      savePosition(context, g.id, g.gallery.getSelectedItemPosition());
    }
    return indexes;
  }

  public String[] getSelectedOptions() {
    String[] options = new String[optionGroups.size()];
    for (int i = 0; i < options.length; i++) {
      OptionGroup g = optionGroups.get(i);
      int pos = g.gallery.getSelectedItemPosition();
      options[i] = g.options[pos];
    }
    return options;
  }

  private void setSubtitle() {
    String text = null;
    String[] selectedOptions = getSelectedOptions();
    for (int i = 0; i < selectedOptions.length; i++) {
      if ("All".equals(selectedOptions[i]))
        continue;
      // "All" entries are left out of the summary. For example, selections {"All", "Red", "Large"}
      // give "Red, Large", and when every group is on "All" or there are no groups, the text falls
      // back to "All".
      text = (text == null) ? selectedOptions[i] : text + ", " + selectedOptions[i];
    }
    text = (text == null) ? "All" : text;
    subtitle.setText(text);
  }

  public DropDownBarItem setOnOptionsChangedListener(OnOptionsChangedListener listener) {
    optionsChangedListener = new WeakReference<OnOptionsChangedListener>(listener);
    return this;
  }

  @Override
  View onCreate(Context context, DisplayMetrics metrics) {
    // Replaces the constructor's context with the one the bar passes in, which is then used for
    // preferences and for any galleries added later.
    this.context = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.filterselectable, null);
    layout.setOnClickListener(onBarItemClick);

    title = (TextView) layout.findViewById(R.id.title);
    title.setText(this.label);

    subtitle = (TextView) layout.findViewById(R.id.subtitle);
    // Long summaries are cut with an ellipsis at the end instead of wrapping.
    subtitle.setEllipsize(TextUtils.TruncateAt.END);
    setSubtitle();

    return layout;
  }

  @Override
  View getActionView(Context context, DisplayMetrics metrics) {
    // The same layout instance is returned on every call, holding the galleries already added by
    // addOptionGroup.
    return extendedlayout;
  }

  /**
   * Pairs a caller-chosen id, which names the saved preference entry, with the option strings and
   * the gallery showing them; gallery positions index directly into options.
   */
  private static class OptionGroup {
    public String[] options;
    public Gallery gallery;
    private int id;

    public OptionGroup(int id, String[] options) {
      this.options = options;
      this.id = id;
    }
  }

  private static class GalleryAdapter extends BaseAdapter {
    private String[] options;
    private LayoutInflater inflater;

    public GalleryAdapter(Context context, String[] options) {
      this.options = options;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return options.length;
    }

    @Override
    public Object getItem(int position) {
      return options[position];
    }

    @Override
    public long getItemId(int position) {
      // Every item reports id 0, so listeners have to rely on position rather than id.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView text;
      FrameLayout layout;
      // Reuses a recycled view when the gallery supplies one; either way, the text and both tags
      // are reset for this position.
      if (convertView == null) {
        layout = (FrameLayout) inflater.inflate(R.layout.filteritem, null);
        text = (TextView) layout.findViewById(R.id.text1);
      } else {
        layout = (FrameLayout) convertView;
        text = (TextView) layout.findViewById(R.id.text1);
      }
      layout.setTag(options[position]);
      text.setText(options[position]);
      text.setTag(options[position]);

      return layout;
    }
  }

  private Gallery buildGallery(Context context, String[] options) {
    LayoutInflater inflater = LayoutInflater.from(context);
    Gallery gallery = (Gallery) inflater.inflate(R.layout.filtergallery, null);

    // The spacing is 1 dp in pixels, for example 2 px at density 2.0. The int cast truncates, so
    // densities below 1 give 0.
    gallery.setSpacing((int) (1 * metrics.density));
    gallery.setOnItemSelectedListener(onFilterItemSelected);

    GalleryAdapter adapter = new GalleryAdapter(context, options);
    gallery.setAdapter(adapter);

    // Each new gallery is appended under the earlier ones, so stack order matches the order of
    // optionGroups.
    extendedlayout.addView(gallery);

    return gallery;
  }

  private void savePosition(Context context, int id, int pos) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    // The key is the context's class name plus the group id, for example "<class name>.3" for id
    // 3, so the same id used from different context classes keeps separate positions.
    String key = String.format("%s.%s", context.getClass().getName(), id);
    editor.putInt(key, pos);
    // commit writes synchronously on the calling thread, once per group every time
    // getSelectedIndexes runs.
    editor.commit();
  }

  private int loadPosition(Context context, int id, int defValue) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String key = String.format("%s.%s", context.getClass().getName(), id);
    return prefs.getInt(key, defValue);
  }
}
