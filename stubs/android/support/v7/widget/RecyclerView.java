/*
 * Emulates RecyclerView with a ScrollView over a vertical LinearLayout, creating and binding a row
 * for every adapter position instead of recycling only the visible ones.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's android.support.v7.widget.RecyclerView with its Adapter,
 * ViewHolder and LayoutManager: a framework ScrollView holding a vertical LinearLayout with one
 * row per adapter position. Setting the adapter or notifyDataSetChanged binds every row
 * (onCreateViewHolder for new rows or a changed view type, then onBindViewHolder).
 */
public class RecyclerView extends ScrollView {
  public static final int NO_POSITION = -1;

  final LinearLayout rows;
  final List<ViewHolder> holders = new ArrayList<>();
  int pendingScrollPosition = NO_POSITION;
  private Adapter adapter;

  public RecyclerView(Context context) {
    super(context);
    rows = addRows(context);
  }

  public RecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    rows = addRows(context);
  }

  public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    rows = addRows(context);
  }

  private LinearLayout addRows(Context context) {
    LinearLayout rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return rows;
  }

  /** Every row is laid out anyway: nothing to do. */
  public void setHasFixedSize(boolean hasFixedSize) {
  }

  public void setLayoutManager(LayoutManager layoutManager) {
    layoutManager.recyclerView = this;
  }

  public void setAdapter(Adapter adapter) {
    if (this.adapter != null) {
      this.adapter.recyclerView = null;
    }
    this.adapter = adapter;
    rows.removeAllViews();
    for (ViewHolder holder : holders) {
      holder.position = NO_POSITION;
    }
    holders.clear();
    if (adapter != null) {
      adapter.recyclerView = this;
      bindRows();
    }
  }

  /**
   * The removeAndRecycleExistingViews flag is ignored, so every row is dropped and rebuilt, unlike
   * the library, which keeps the old holders for reuse when the flag is false.
   */
  public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
    setAdapter(adapter);
  }

  public Adapter getAdapter() {
    return adapter;
  }

  @SuppressWarnings("unchecked")
  void bindRows() {
    // Every position is bound at once here, whereas the library's notifyDataSetChanged only
    // requests a layout that later binds the visible items.
    int count = adapter.getItemCount();
    while (holders.size() > count) {
      ViewHolder removed = holders.remove(holders.size() - 1);
      removed.position = NO_POSITION;
      rows.removeView(removed.itemView);
    }
    for (int position = 0; position < count; position++) {
      int viewType = adapter.getItemViewType(position);
      ViewHolder holder = position < holders.size() ? holders.get(position) : null;
      if (holder == null || holder.viewType != viewType) {
        ViewHolder created = adapter.onCreateViewHolder(this, viewType);
        created.viewType = viewType;
        if (holder != null) {
          holder.position = NO_POSITION;
          rows.removeViewAt(position);
          holders.set(position, created);
        } else {
          holders.add(created);
        }
        rows.addView(created.itemView, position);
        holder = created;
      }
      holder.position = position;
      adapter.onBindViewHolder(holder, position);
    }
  }

  void scrollToRow(int position) {
    if (position >= 0 && position < rows.getChildCount()) {
      scrollTo(0, rows.getChildAt(position).getTop());
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (pendingScrollPosition != NO_POSITION) {
      scrollToRow(pendingScrollPosition);
      pendingScrollPosition = NO_POSITION;
    }
  }

  public abstract static class Adapter<VH extends ViewHolder> {
    RecyclerView recyclerView;

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    public int getItemViewType(int position) {
      return 0;
    }

    public final void notifyDataSetChanged() {
      if (recyclerView != null) {
        recyclerView.bindRows();
      }
    }
  }

  public abstract static class ViewHolder {
    public final View itemView;
    int position = NO_POSITION;
    int viewType;

    public ViewHolder(View itemView) {
      this.itemView = itemView;
    }

    /** NO_POSITION once the row is no longer shown. */
    public final int getAdapterPosition() {
      return position;
    }
  }

  public abstract static class LayoutManager {
    RecyclerView recyclerView;
  }
}
