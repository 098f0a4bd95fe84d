/*
 * Backs a list or autocomplete view with BaseModel rows, each shown as one padded line of text
 * built in code. Filtering takes the query, lowercased and trimmed, and keeps the items in
 * backupItems whose lowercased title contains it. The matches are copied into items, which
 * getCount, getItem and getView read. Wherever a title is read, the item is cast to ItemModel.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.BaseModel;
import app.model.ItemModel;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps its own lists instead of ArrayAdapter's: items is what is shown, possibly filtered, and
 * backupItems is what filtering searches. addAll copies items into backupItems; add and clear
 * apply to both, so a filtered view does not replace the full list. Every mutation notifies.
 */
public class ItemListAdapter extends ArrayAdapter<BaseModel> {
  private final List<BaseModel> items = new ArrayList<>();
  private final ArrayList<BaseModel> backupItems = new ArrayList<>();

  public ItemListAdapter(@NonNull Context context) {
    super(context, 0);
  }

  @Override
  public void addAll(@NonNull Collection<? extends BaseModel> collection) {
    items.clear();
    items.addAll(collection);
    // syncBackup runs after items is refilled so the new contents become the filter's source; run
    // before, it would copy the old list.
    syncBackup();
    notifyDataSetChanged();
  }

  @Override
  public void add(@Nullable BaseModel object) {
    items.add(object);
    backupItems.add(object);
    notifyDataSetChanged();
  }

  @Override
  public void clear() {
    items.clear();
    backupItems.clear();
    notifyDataSetChanged();
  }

  public void addItem(ItemModel item) {
    add(item);
  }

  /**
   * Builds an ItemModel with only title and id set, and adds it to both lists through add.
   */
  public void addTitledItem(String title, int ID) {
    ItemModel item = new ItemModel();
    item.setTitle(title);
    item.setId(ID);
    add(item);
  }

  @Override
  public BaseModel getItem(int position) {
    return items.get(position);
  }

  /**
   * Returns the shown list itself, so changes made through it skip notifyDataSetChanged and the
   * backup list; getItemsList returns the same object.
   */
  public List<BaseModel> getItemsView() {
    return items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @NonNull
  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      public CharSequence convertResultToString(Object resultValue) {
        // Autocomplete puts this title into the text field when a result is chosen, so the result
        // must be an ItemModel.
        return ((ItemModel) resultValue).getTitle();
      }

      @Override
      public FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        ArrayList<BaseModel> tempList = new ArrayList<>();
        // A null or empty query restores every backup item.
        if (constraint == null || constraint.length() == 0) {
          tempList.addAll(backupItems);
        } else {
          // Example: the query " Tea " becomes "tea" and matches a title "Green Tea".
          String filterPattern = constraint.toString().toLowerCase().trim();
          for (int i = 0; i < backupItems.size(); i++) {
            // Every backup item must be an ItemModel, or this cast throws ClassCastException.
            ItemModel item = (ItemModel) backupItems.get(i);
            if (item.getTitle().toLowerCase().contains(filterPattern)) {
              tempList.add(item);
            }
          }
        }
        filterResults.values = tempList;
        filterResults.count = tempList.size();
        return filterResults;
      }

      @Override
      public void publishResults(CharSequence constraint, FilterResults results) {
        // With zero matches the shown list is left unchanged, so the previous results stay
        // visible.
        if (results.count > 0) {
          items.clear();
          // This unchecked cast matches the ArrayList built in performFiltering.
          items.addAll((List<BaseModel>) results.values);
          notifyDataSetChanged();
        }
      }
    };
  }

  @Override
  public long getItemId(int position) {
    // Ids are the item's hashCode; the super call covers a null item.
    if (getItem(position) != null) {
      return getItem(position).hashCode();
    }
    return super.getItemId(position);
  }

  @Override
  public int getItemViewType(int position) {
    return getItem(position).getViewType();
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
    // Rows are built in code only when no recycled view is passed; a recycled row already holds
    // the TextView looked up below.
    if (convertView == null) {
      LinearLayout linearLayout = new LinearLayout(parent.getContext());
      convertView = linearLayout;
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      linearLayout.setGravity(Gravity.CENTER);
      linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      TextView tview = new TextView(parent.getContext());
      // This id is how the TextView is found again when the row is recycled.
      tview.setId(App.spareViewId);
      tview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
      tview.setTextColor(parent.getResources().getColor(R.color.black));
      tview.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
      tview.setPadding(
          App.dpToPx(10),
          App.dpToPx(10),
          App.dpToPx(10),
          App.dpToPx(10));
      // Меняем параметры для созданного текствью
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      tview.setLayoutParams(layoutParams);

      linearLayout.addView(tview);
    }

    int rowType = getItemViewType(position);
    ItemModel item = (ItemModel) getItem(position);

    // Получаем наш TextView
    TextView tview = convertView.findViewById(App.spareViewId);
    // Only the title is bound, and every row gets the same layout whatever its view type.
    tview.setText(item.getTitle());

    return convertView;
  }

    /**
     * Like getItem, but cast to ItemModel and read from the shown, possibly filtered, list.
     */
    public ItemModel getItemAt(int position) {
        return (ItemModel) items.get(position);
    }

    public List<BaseModel> getItemsList() {
    return items;
  }

  /**
   * Replaces the filter source with the shown list; if a filter is active, later searches only see
   * the filtered items.
   */
  public void syncBackup() {
    backupItems.clear();
    backupItems.addAll(items);
  }
}
