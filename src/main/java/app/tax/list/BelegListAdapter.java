/*
 * Backs a list of TaxEntry rows grouped under date headers, with check boxes, amounts and a title
 * search. The adapter keeps its own items list and answers getCount, getItem and getView from it
 * instead of ArrayAdapter's internal storage. Once the filter has run, originalItems holds the
 * unfiltered entries and items holds the published result, so add, removeAt and replaceItem write
 * to both lists when they differ. Every mutator ends with notifyDataSetChanged so the list view
 * redraws.
 */
package app.tax.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tax.TaxEntry;
import at.app.aas.taxAtHome.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class BelegListAdapter extends ArrayAdapter {

    /**
     * Rows the view shows, indexed by position; publishResults replaces the whole list.
     */
    private ArrayList<TaxEntry> items = new ArrayList<>();

    /**
     * Null until the first filter run; from then on the unfiltered source that each search reads.
     */
    private List<TaxEntry> originalItems;
    private static LayoutInflater inflater;
    private final Context context;
    /**
     * Passed to TaxEntry.formatDate, whose text forms the section headers.
     */
    private final int taxYear;

    public BelegListAdapter(Context context, int row, int taxYear) {
        super(context, row);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.taxYear = taxYear;
    }

    /**
     * Orders newest month first: both start dates are parsed with the pattern from
     * R.string.pdf_date and cut to yyyyMM, then the string comparison is negated. For example
     * 201903 against 201811 compares positive, so the negated result puts March 2019 first. Two
     * dates in the same month compare as 0, and Collections.sort, being stable, keeps their
     * current order. If either date fails to parse, the raw start-date strings are compared in
     * reverse instead.
     */
    private int compareByDate(TaxEntry item1, TaxEntry item2) {

        SimpleDateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMM");

        String res1, res2;
        Date date1, date2;
        try {

            date1 = inputFormat.parse(item1.getStartDate());
            date2 = inputFormat.parse(item2.getStartDate());

            Objects.requireNonNull(date1);
            res1 = outputFormat.format(date1);
            Objects.requireNonNull(date2);
            res2 = outputFormat.format(date2);

        } catch (ParseException e) {
            return -item1.getStartDate().compareTo(item2.getStartDate());
        }

        return -res1.compareTo(res2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RowHolder holder = null;
        TaxEntry currentItem = items.get(position);

        // A new row inflates the layout once and caches its child views in a RowHolder stored as
        // the view's tag; a recycled row reuses that holder.
        if (null == convertView) {

            holder = new RowHolder();
            convertView = inflater.inflate(R.layout.list_item_beleg_selectable, parent, false);

            holder.subjectView = convertView.findViewById(R.id.subject);
            holder.headerView = convertView.findViewById(R.id.header_item);
            holder.valueView = convertView.findViewById(R.id.value);
            holder.container = convertView.findViewById(R.id.dRL1);
            holder.checkBox = convertView.findViewById(R.id.cb);
            holder.categoryView = convertView.findViewById(R.id.category);
            holder.dateView = convertView.findViewById(R.id.date);
            convertView.setTag(holder);

        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // Position 0 always gets a header. A later row shows one only when its formatted date
        // differs, ignoring case, from the previous row's, so consecutive entries with equal dates
        // share one header.
        boolean isHeader = true;
        boolean visible = true;
        String dateStr = currentItem.formatDate(context, taxYear);

        if (position > 0 && position < getCount()) {
            TaxEntry prev = getItem(position - 1);
            isHeader = !dateStr.equalsIgnoreCase(prev != null ? prev.formatDate(context, taxYear) : null);

            int next = position + 1;

            if (next < getCount()) {
                TaxEntry nextItem = getItem(next);
                visible = dateStr.equalsIgnoreCase(nextItem != null ? nextItem.formatDate(context, taxYear) : null);
            } else {
                visible = false;
            }

        }

        holder.setHeader(isHeader, dateStr);
        holder.setContainerVisible(visible);

        // The listener is replaced before setChecked, so the state set here and later taps go to
        // this row's entry, not to the entry the recycled view showed before. If the state
        // changes, setChecked fires the new listener, which writes the same flag back through
        // setSelected.
        holder.checkBox.setOnCheckedChangeListener((cb, isChecked) -> onCheckChanged(currentItem, cb, isChecked));
        holder.checkBox.setChecked(currentItem.isFlagged());

        holder.dateView.setText(currentItem.getStartDate());
        holder.categoryView.setText(currentItem.getShortCategory());
        holder.subjectView.setText(currentItem.getCapitalizedTitle());

        // Always two decimals in the default locale: 12.5 becomes 12.50, or 12,50 in a German
        // locale, shown after the R.string.currency text.
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        double amount = currentItem.getTotalAmount();

        holder.valueView.setText(String.format("%s %s", context.getString(R.string.currency), nf.format(amount)));

        // Entries whose category path contains Einnahm get the fertigTXT colour; all others take
        // the subject's colour list, so a recycled row does not keep the highlight.
        if (currentItem.getCategoryPath().contains("Einnahm")) {
            holder.valueView.setTextColor(context.getResources().getColor(R.color.fertigTXT));
        } else {
            holder.valueView.setTextColor(holder.subjectView.getTextColors());
        }

        return convertView;
    }

    /**
     * Overloads ArrayAdapter.add. The entry also goes into the unfiltered list, but not when both
     * fields hold the same list, which would add it twice.
     */
    public void add(TaxEntry item) {
        this.items.add(item);
        if (originalItems != null && originalItems != items) originalItems.add(item);
        this.notifyDataSetChanged();
    }

    public void addItems(List<TaxEntry> list) {
        this.items.addAll(list);
        this.notifyDataSetChanged();
    }

    /**
     * Flags every entry in items whose id matches, so entries sharing an id all change together.
     */
    public void setSelected(TaxEntry item, boolean isChecked) {

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                items.get(i).setFlagged(isChecked);
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * The position indexes items, which is the filtered list once a filter has been published; the
     * unfiltered list loses the entry too.
     */
    public void removeAt(int position) {
        TaxEntry removed = this.items.remove(position);
        if (originalItems != null && originalItems != items) originalItems.remove(removed);
        this.notifyDataSetChanged();
    }

    public void selectAll(boolean isChecked) {

        for (TaxEntry item : items) {
            item.setFlagged(isChecked);
        }

        this.notifyDataSetChanged();
    }

    @SuppressLint("SimpleDateFormat")
    public void sortByDate() {
        // Sorts items in place. That is also originalItems when the last search was empty;
        // otherwise the unfiltered list keeps its order, and the next search returns entries in
        // that order.
        Collections.sort(this.items, this::compareByDate);
        this.notifyDataSetChanged();
    }

    public void sortByName() {
        Collections.sort(this.items, (obj1, obj2) -> compareByName(obj1, obj2));
        this.notifyDataSetChanged();
    }

    /**
     * replace every item with the given ID, in the shown list and in the unfiltered list
     *
     * @param id      ID of the item to replace
     * @param newItem new TaxEntry
     */

    public void replaceItem(int id, TaxEntry newItem) {

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                this.items.set(i, newItem);
            }
        }

        // originalItems stays null until the filter has run once.
        if (originalItems != null) {
            for (int i = 0; i < originalItems.size(); i++) {
                if (originalItems.get(i).getId() == id)
                    this.originalItems.set(i, newItem);
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so getView does not look them up again for recycled rows.
     */
    static class RowHolder {

        TextView dateView;
        TextView categoryView;
        TextView subjectView;
        TextView valueView;
        TextView headerView;
        LinearLayout container;
        CheckBox checkBox;

        /**
         * GONE also frees the row's space, unlike INVISIBLE.
         */
        void setContainerVisible(boolean visible) {
            if (visible) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }

        void setHeader(boolean isHeader, String headerText) {
            if (isHeader) {
                headerView.setVisibility(View.VISIBLE);
                headerView.setText(headerText);
            } else {
                headerView.setVisibility(View.GONE);
            }
        }
    }

    private void onCheckChanged(TaxEntry item, CompoundButton v, boolean isChecked) {
        setSelected(item, isChecked);
    }

    /**
     * Titles are upper-cased in the default locale first, so letter case does not affect the
     * order.
     */
    private static int compareByName(TaxEntry item1, TaxEntry item2) {

        String t1 = item1.getCapitalizedTitle().toUpperCase();
        String t2 = item2.getCapitalizedTitle().toUpperCase();

        return t1.compareTo(t2);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Filter getFilter() {
        // The first run copies items into originalItems, and that copy is the source for every
        // later search. A null or empty constraint publishes the whole copy.
        return new Filter() {
            // Runs on the Filter's worker thread. An entry matches when its title, lower-cased in
            // the default locale, contains the lower-cased constraint; for example a search for
            // ARZT finds the title Arztrechnung.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<TaxEntry> list = new ArrayList<>();

                if (originalItems == null)
                    originalItems = new ArrayList<>(items);

                if (constraint != null && constraint.length() != 0) {

                    final Locale loc = Locale.getDefault();
                    constraint = constraint.toString().toLowerCase(loc);

                    for (int i = 0; i < originalItems.size(); i++) {

                        TaxEntry item = originalItems.get(i);
                        if (item.getCapitalizedTitle().toLowerCase(loc).contains(constraint.toString())) {
                            list.add(item);
                        }
                    }
                    // Assign the data to the FilterResults
                    results.count = list.size();
                    results.values = list;
                } else {
                    results.count = originalItems.size();
                    results.values = originalItems;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // For an empty constraint this is the originalItems instance itself, so later
                // edits to items also change that source list.
                items = (ArrayList<TaxEntry>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Ids are positions, so they change whenever the list is filtered, sorted or edited.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the live list, not a copy, so edits through it are not followed by
     * notifyDataSetChanged.
     */
    public ArrayList<TaxEntry> getItems() {
        return items;
    }

    @Override
    public TaxEntry getItem(int position) {
        return items.get(position);
    }
}
