/*
 * Shows tax entries as a list grouped by date. items is the list on screen, and the filter keeps a
 * snapshot, originalItems, holding the full set to search. ArrayAdapter's own list is never
 * filled, so counting, lookup and row building all read items. addItem, removeAt, clearItems and
 * replaceById also update the snapshot, so a later filter still sees the change. Each row decides
 * whether to show a date header and its detail block by comparing its date group with those of its
 * neighbours.
 */
package app.tax.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class DocumentListAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The list on screen. After an empty filter query it is the same list object as originalItems,
     * which is why updates test identity before touching the snapshot.
     */
    private ArrayList<TaxEntry> items = new ArrayList<>();
    /**
     * Null until the first filtering. From then on it holds the full set, so each query searches
     * every entry rather than the last filtered result.
     */
    private List<TaxEntry> originalItems;
    /**
     * Passed to TaxEntry.formatDate to build the date group label of each row.
     */
    private final int taxYear;

    /**
     * Caches the views of a row in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView category;
        TextView date;
        LinearLayout detailLayout;
        TextView header;
        TextView subject;
        TextView value;

        ViewHolder() {
        }

        void setDetailVisible(boolean visible) {
            if (visible) {
                this.detailLayout.setVisibility(View.VISIBLE);
            } else {
                this.detailLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Text is set only when the header is shown; a hidden header keeps whatever text it last
         * had.
         */
        void setHeader(boolean visible, String text) {
            if (visible) {
                this.header.setVisibility(View.VISIBLE);
                this.header.setText(text);
                return;
            }
            this.header.setVisibility(View.GONE);
        }
    }

    public DocumentListAdapter(Context context, int textViewResourceId, int taxYear) {
        // No objects are passed, so ArrayAdapter's internal list stays empty and the overrides
        // below read items instead.
        super(context, textViewResourceId);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.taxYear = taxYear;
    }

    public void addItem(TaxEntry item) {
        this.items.add(item);
        // Skipped when no snapshot exists yet, or when items is the snapshot itself, since the
        // entry would then be added twice.
        if (this.originalItems != null && this.originalItems != this.items) this.originalItems.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List<TaxEntry> list) {
        this.items.addAll(list);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Removing the list from itself leaves it empty. The cleared entries leave the snapshot too.
        if (this.originalItems != null && this.originalItems != this.items) this.originalItems.removeAll(this.items);
        this.items.removeAll(getItems());
        notifyDataSetChanged();
    }

    @Override // android.widget.ArrayAdapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.ArrayAdapter, android.widget.Filterable
    public Filter getFilter() {
        return new Filter() {
            @Override // android.widget.Filter
            protected Filter.FilterResults performFiltering(CharSequence query) {
                Filter.FilterResults results = new Filter.FilterResults();
                List arrayList = new ArrayList();
                if (DocumentListAdapter.this.originalItems == null) {
                    // Later additions and removals are applied to this snapshot too.
                    DocumentListAdapter.this.originalItems = new ArrayList(DocumentListAdapter.this.items);
                }
                if (query == null || query.length() == 0) {
                    results.count = DocumentListAdapter.this.originalItems.size();
                    // Returns the snapshot itself, so after publishing, items and originalItems
                    // are one list.
                    results.values = DocumentListAdapter.this.originalItems;
                } else {
                    Locale locale = Locale.getDefault();
                    // Query and titles are lower-cased with the same default locale, so the query
                    // "arzt" matches the title "Arztkosten".
                    String lowerQuery = query.toString().toLowerCase(locale);
                    for (int i = 0; i < DocumentListAdapter.this.originalItems.size(); i++) {
                        TaxEntry item = DocumentListAdapter.this.originalItems.get(i);
                        String title = item.getCapitalizedTitle().toLowerCase(locale);
                        if (title.contains(lowerQuery)) {
                            arrayList.add(item);
                        }
                    }
                    results.count = arrayList.size();
                    results.values = arrayList;
                }
                return results;
            }

            @Override // android.widget.Filter
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Runs on the UI thread and swaps in the result list. The cast holds because both
                // the snapshot and the filtered list are ArrayLists.
                DocumentListAdapter.this.items = (ArrayList) results.values;
                DocumentListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    public ArrayList<TaxEntry> getItems() {
        return this.items;
    }

    @Override // android.widget.ArrayAdapter
    public TaxEntry getItem(int position) {
        return this.items.get(position);
    }

    @Override // android.widget.ArrayAdapter
    public long getItemId(int position) {
        // Ids follow position, so they change whenever the list is sorted or filtered.
        return position;
    }

    @Override // android.widget.ArrayAdapter
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean showHeader;
        boolean showContent;
        View view;
        ViewHolder holder;
        TaxEntry item = this.items.get(position);
        // A new row inflates the layout and stores a fresh holder in its tag; a recycled row
        // reuses the holder it already has.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_beleg, parent, false);
            holder.subject = view.findViewById(R.id.subject);
            holder.header = view.findViewById(R.id.header_item);
            holder.value = view.findViewById(R.id.value);
            holder.detailLayout = view.findViewById(R.id.dRL1);
            holder.category = view.findViewById(R.id.category);
            holder.date = view.findViewById(R.id.date);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        // A header is shown where the date group differs from the previous item
        String formatedDate;
        // Row 0 always shows both header and detail. Other rows show the detail only when the next
        // item is in the same group, and the last row never does. For groups A, A, B: row 0 shows
        // both; row 1 hides the header and, with B next, hides the detail; row 2 shows the B
        // header and, being last, hides the detail.
        if (position > 0 && position < getCount()) {
            TaxEntry previousItem = getItem(position - 1);
            formatedDate = item.formatDate(this.context, this.taxYear);
            String previousDate = previousItem != null ? previousItem.formatDate(this.context, this.taxYear) : null;
            // A null neighbour gives a null date, which equalsIgnoreCase treats as different, so
            // the header is shown.
            showHeader = !formatedDate.equalsIgnoreCase(previousDate);
            if (position + 1 < getCount()) {
                TaxEntry nextItem = getItem(position + 1);
                String nextDate = nextItem != null ? nextItem.formatDate(this.context, this.taxYear) : null;
                showContent = formatedDate.equalsIgnoreCase(nextDate);
            } else {
                showContent = false;
            }
        } else {
            formatedDate = item.formatDate(this.context, this.taxYear);
            showHeader = true;
            showContent = true;
        }
        holder.setHeader(showHeader, formatedDate);
        holder.setDetailVisible(showContent);
        holder.date.setText(item.getStartDate());
        holder.category.setText(item.getShortCategory());
        holder.subject.setText(item.getCapitalizedTitle());
        // The amount always gets exactly two fraction digits with default-locale grouping, so
        // 1234.5 shows as 1,234.50 in an English locale.
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        holder.value.setText(String.format("%s %s", this.context.getString(R.string.currency), nf.format(item.getTotalAmount())));
        // Rows whose category path contains this text get the resource colour. All other rows copy
        // the subject's colours back, because a recycled row would otherwise keep the colour of
        // the entry it last showed.
        if (item.getCategoryPath().contains("Einnahm")) {
            holder.value.setTextColor(this.context.getResources().getColor(R.color.fertigTXT));
        } else {
            holder.value.setTextColor(holder.subject.getTextColors());
        }
        return view;
    }

    public void removeAt(int position) {
        // The position refers to the current list, which may be filtered; the snapshot loses it too.
        TaxEntry removed = this.items.remove(position);
        // remove(Object) drops the first equal entry from the snapshot. The identity check stops a
        // second removal from the same list, which would take out a duplicate entry.
        if (this.originalItems != null && this.originalItems != this.items) this.originalItems.remove(removed);
        notifyDataSetChanged();
    }

    public void replaceById(int id, TaxEntry newEntry) {
        // Every entry with a matching id is replaced, not just the first. When the snapshot is the
        // same list, the second loop only sets the same slots again.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).getId() == id) {
                this.items.set(i, newEntry);
            }
        }
        if (this.originalItems != null) {
            for (int j = 0; j < this.originalItems.size(); j++) {
                if (this.originalItems.get(j).getId() == id) {
                    this.originalItems.set(j, newEntry);
                }
            }
        }
        notifyDataSetChanged();
    }

    @SuppressLint({"SimpleDateFormat"})
    public void sortByDate() {
        // Newest first; falls back to comparing the raw strings if a date cannot be parsed
        Collections.sort(this.items, (lhs, rhs) -> {
            // Start dates are parsed with the pattern from the string resource, then both are
            // reformatted as yyyyMMdd. These fixed-width strings sort in the same order as the
            // dates, and the minus sign turns ascending order into newest first.
            SimpleDateFormat init = new SimpleDateFormat(context.getString(R.string.pdf_date));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date dr1, dr2;
            try {
                dr1 = init.parse(lhs.getStartDate());
                dr2 = init.parse(rhs.getStartDate());
            } catch (ParseException pe) {
                // If either date fails to parse, the two raw strings are compared instead, also in
                // descending order.
                return -lhs.getStartDate().compareTo(rhs.getStartDate());
            }
            return -sdf.format(Objects.requireNonNull(dr1)).compareTo(sdf.format(Objects.requireNonNull(dr2)));
        });
        // Only items is reordered; the snapshot changes with it only when it is the same list,
        // after an empty query.
        notifyDataSetChanged();
    }

    public void sortByName() {
        // Titles are upper-cased with the default locale before comparing, so the order runs A to
        // Z regardless of case.
        Collections.sort(this.items, (lhs, rhs) -> lhs.getCapitalizedTitle().toUpperCase().compareTo(rhs.getCapitalizedTitle().toUpperCase()));
        notifyDataSetChanged();
    }
}
