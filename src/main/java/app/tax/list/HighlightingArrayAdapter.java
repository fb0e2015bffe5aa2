package app.tax.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import model.Suggestion;

import at.app.aas.taxAtHome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HighlightingArrayAdapter extends ArrayAdapter<Suggestion> {
    private final Context context;
    private String currentQuery = "";
    private final Filter filter = new Filter() {
        @Override // android.widget.Filter
        protected Filter.FilterResults performFiltering(CharSequence query) {
            // A null query yields empty results, which publishResults ignores.
            if (query != null) {
                // A new list on every pass, so the list handed out as the result values is never
                // refilled while the UI thread copies it.
                HighlightingArrayAdapter.this.filteredItems = new ArrayList<>();
                HighlightingArrayAdapter.this.currentQuery = query.toString().toLowerCase();
                for (Suggestion item : HighlightingArrayAdapter.this.allItems) {
                    // An empty query matches every title and so restores the full list.
                    if (item.getTitle().toLowerCase().contains(query.toString().toLowerCase())) {
                        HighlightingArrayAdapter.this.filteredItems.add(item);
                    }
                }
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = HighlightingArrayAdapter.this.filteredItems;
                filterResults.count = HighlightingArrayAdapter.this.filteredItems.size();
                return filterResults;
            }
            return new Filter.FilterResults();
        }

        @Override // android.widget.Filter
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            // Only a non-empty result replaces what the adapter shows.
            ArrayList<Suggestion> filtered = (ArrayList) filterResults.values;
            if (filterResults.count > 0) {
                HighlightingArrayAdapter.this.clear();
                HighlightingArrayAdapter.this.addAll(filtered);
                HighlightingArrayAdapter.this.notifyDataSetChanged();
            }
        }

        @Override // android.widget.Filter
        public CharSequence convertResultToString(Object resultValue) {
            // Converts a chosen result to its title.
            return ((Suggestion) resultValue).getTitle();
        }
    };
    private List<Suggestion> filteredItems;
    private final int layoutResource;
    private final List<Suggestion> allItems;

    public HighlightingArrayAdapter(Context context, int resource, int textViewResourceId, List<Suggestion> objects) {
        super(context, resource, textViewResourceId, new ArrayList<>(objects));
        this.context = context;
        this.layoutResource = resource;
        // ArrayAdapter gets its own copy, so clear() and addAll() leave the caller's list whole.
        // A copy taken once, so filtering always searches the full starting set.
        this.allItems = new ArrayList(objects);
        this.filteredItems = new ArrayList();
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no view to reuse. A layout whose root is not a TextView is
        // returned without text.
        if (convertView == null) {
            convertView = ((LayoutInflater) Objects.requireNonNull(this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(this.layoutResource, parent, false);
        }
        String currentText = getItem(position).getTitle();
        if (currentText != null && (convertView instanceof TextView)) {
            try {
                // Highlights the first match of the current query
                if (this.currentQuery != null && !this.currentQuery.isEmpty()) {
                    // Both sides are lower-cased, so the match ignores case. For the title
                    // "Steuer" and query "teu", start is 1 and end is 4.
                    int start = currentText.toLowerCase().indexOf(this.currentQuery.toLowerCase());
                    int end = start + this.currentQuery.length();
                    if (start > -1) {
                        Spannable str = new SpannableString(currentText);
                        ColorStateList highlightColor = ColorStateList.valueOf(this.context.getResources().getColor(R.color.colorPrimary));
                        // Size -1 keeps the text size. The exclusive flags keep the span
                        // from spreading to text typed at its edges.
                        str.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, highlightColor, null), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView) convertView).setText(str);
                    } else {
                        ((TextView) convertView).setText(currentText);
                    }
                } else {
                    ((TextView) convertView).setText(currentText);
                }
            } catch (IndexOutOfBoundsException e) {
                ((TextView) convertView).setText(currentText);
            }
        }
        return convertView;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Filterable
    public Filter getFilter() {
        return this.filter;
    }
}
