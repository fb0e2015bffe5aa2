/*
 * Backs an expandable news list. Each group is one CategoryLabel showing its title, a rotating
 * scene image and its brief, and its single child shows the full text with links. loadNews fills
 * items from ItemRepository and appends entries built from string resources, sortItems orders them
 * by id descending, and getFilter narrows them by title. Every view method reads the current items
 * list; loadNews replaces it, sortItems reorders it and publishResults replaces it, and the last
 * two then call notifyDataSetChanged.
 */
package app.news;

import android.content.Context;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import at.app.aas.taxAtHome.R;

import app.tax.CategoryLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import report.ItemRepository;

public class NewsAdapter extends BaseExpandableListAdapter implements Filterable {
    private static LayoutInflater inflater = null;
    //provide the items to render
    private ArrayList<CategoryLabel> items = new ArrayList<>();
    /**
     * Snapshot of the full list taken the first time the filter runs and reused after that, so
     * entries added to items later are not searched by the filter.
     */
    private ArrayList<CategoryLabel> allItems;
    private final Context context;
    /**
     * Group images are picked by position modulo this list's size. For example, group 25 uses
     * index 1, which is scene_2.
     */
    List<Integer> sceneImages = Arrays.asList(
            R.drawable.scene_1, R.drawable.scene_2, R.drawable.scene_3,
            R.drawable.scene_4, R.drawable.scene_5, R.drawable.scene_6,
            R.drawable.scene_7, R.drawable.scene_8, R.drawable.scene_9,
            R.drawable.scene_10, R.drawable.scene_11, R.drawable.scene_12,
            R.drawable.scene_13, R.drawable.scene_14, R.drawable.scene_15,
            R.drawable.scene_16, R.drawable.scene_17, R.drawable.scene_18,
            R.drawable.scene_19, R.drawable.scene_20, R.drawable.scene_21,
            R.drawable.scene_22, R.drawable.scene_23, R.drawable.scene_24
    );
    public NewsAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(context);
        Log.i("CONTEXT", String.valueOf(c));
    }

    // Holder for the child view
    static class ChildViewHolder {
        TextView contentView;
    }

    // Holder for the group view
    static class GroupViewHolder {
        TextView titleView;
        TextView contentView;
        ImageView imageView;
    }

    @Override
    public CategoryLabel getChild(int groupPosition, int childPosition) {
       // Each group has exactly one child (see getChildrenCount), so the child is the group's own
       // item and childPosition is ignored.
       return items.get(groupPosition);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CategoryLabel item = items.get(groupPosition);
        ChildViewHolder holder;

        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.list_item_news, parent, false);
            holder.contentView = convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        holder.contentView.setText(item.getText());

        // Either every email address in the text becomes a link, or the literal link name becomes
        // one, and the second case applies only when the text contains the name.
        if(item.getLinkName().equals("EMAIL")) {
            Linkify.addLinks(holder.contentView, Linkify.EMAIL_ADDRESSES);
        } else if (item.getText().contains(item.getLinkName()) && !item.getLinkName().isEmpty()) {
            // Pattern.quote makes the link name match literally, even if it holds regex
            // characters.
            Pattern pattern = Pattern.compile(Pattern.quote(item.getLinkName()));
            Linkify.TransformFilter transformFilter = (match, url) -> transformLinkText(item, match, url);

            // With an empty scheme, the transform filter replaces each matched URL with the item's
            // own link, so the visible name opens getLink.
            Linkify.addLinks(holder.contentView, pattern, "", null, transformFilter);
        }


        return convertView;
    }

    /**
     * Ignores the match and the url and always returns the item's link as the target.
     */
    private static String transformLinkText(CategoryLabel item, Matcher match, String url) {
        return item.getLink();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }
    @Override
    public CategoryLabel getGroup(int groupPosition) {
        return items.get(groupPosition);
    }
    @Override
    public int getGroupCount() {
        return items.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
@Override
public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    CategoryLabel item = items.get(groupPosition);
    GroupViewHolder holder;
    View rowView;

    if (convertView == null) {
        holder = new GroupViewHolder();
        rowView = inflater.inflate(R.layout.list_item_news_group, parent, false);
        holder.titleView = rowView.findViewById(R.id.title_news);
        holder.contentView = rowView.findViewById(R.id.content);
        holder.imageView = rowView.findViewById(R.id.img_news);
        rowView.setTag(holder);
    } else {
        holder = (GroupViewHolder) convertView.getTag();
        rowView = convertView;
    }

    holder.titleView.setText(item.getTitle());
    holder.imageView.setImageResource(sceneImages.get(groupPosition % sceneImages.size()));
    holder.contentView.setText(item.getBrief());

    return rowView;
}

    @Override
    public boolean hasStableIds() {
        return false;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public void loadNews() {
        ItemRepository itemRepository = new ItemRepository(context);
        // Replaces the list with the repository's items; the resource entries below are appended
        // to that list.
        items = itemRepository.loadNews();
        // These are parallel arrays: index i in each array describes one entry. Every array must
        // have at least as many elements as title_news, or the loop throws
        // ArrayIndexOutOfBoundsException.
        String[] ltTitle = context.getResources().getStringArray(R.array.title_news);
        String[] ltTheme = context.getResources().getStringArray(R.array.theme_news);
        int[] ltOrder = context.getResources().getIntArray(R.array.order_news);
        String[] ltProvider = context.getResources().getStringArray(R.array.provider_news);
        String[] ltLeser = context.getResources().getStringArray(R.array.leser_news);
        String[] ltText = context.getResources().getStringArray(R.array.news);
        for (int i = 0; i < ltTitle.length; i++) {
            CategoryLabel item = new CategoryLabel(ltOrder[i], ltTitle[i], ltText[i], ltLeser[i],ltTheme[i], ltProvider[i], "XXX", "");
            items.add(item);
        }
    }

    public void sortItems() {
        Collections.sort(items, (item1, item2) -> compareByOrder(item1, item2));
        notifyDataSetChanged();
    }

    private static int compareByOrder(CategoryLabel item1, CategoryLabel item2) {
        // The arguments are swapped to sort by id descending, so ids 3 and 7 put 7 first.
        // Integer.compare avoids the overflow that subtraction could hit.
        return Integer.compare(item2.getId(), item1.getId());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<CategoryLabel> filteredList = new ArrayList<>();

                if(allItems == null) allItems = new ArrayList<>(items);
                // A null or empty constraint restores the full snapshot. items then becomes the
                // allItems object itself, so a later sortItems also reorders the snapshot.
                if (constraint == null || constraint.length() == 0) {
                    results.count = allItems.size();
                    results.values = allItems;
                } else {
                    Locale locale = Locale.getDefault();
                    String filterPattern = constraint.toString().toLowerCase(locale);

                    for (int i = 0; i < allItems.size(); i++) {
                        CategoryLabel item = allItems.get(i);
                        // Matches case-insensitively, using the default locale, and only on the
                        // title.
                        if (item.getTitle().toLowerCase(locale).contains(filterPattern)) {
                            filteredList.add(item);
                        }
                    }

                    results.count = filteredList.size();
                    results.values = filteredList;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList. Filter runs
                // performFiltering off the main thread and this method on it.
                items = (ArrayList<CategoryLabel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
