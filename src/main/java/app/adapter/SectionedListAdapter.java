/*
 * Joins several ListAdapters into one flat list, where each section can have a text header row
 * placed before its items. A position is resolved by walking the sections in order, each taking
 * its item count plus one when it has a header. getSectionForPosition gives the section, and
 * getSectionItemPosition gives the index inside it, or -1 for the header row. getView, getItem,
 * isEnabled and the view-type methods all route through this pair. Sections that are
 * SectionHeaderAdapters are asked in turn about their own headers, dividers and nested section
 * numbers.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valletro.cms.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SectionedListAdapter extends BaseAdapter implements SectionHeaderAdapter<String> {

    private final String className = getClass().getCanonicalName();
    private WeakReference<Context> contextRef;
    private LayoutInflater inflater;
    private List<ListAdapter> sections;
    /**
     * The map is sorted so that headMap can count the headers before a section; its text may take
     * the form title;subtitle.
     */
    private SortedMap<Integer, String> headers;
    private int headerLayoutRes;

    public SectionedListAdapter(Context context, ListAdapter[] adapters) {
        headers = new TreeMap<Integer, String>();
        init(context, Arrays.asList(adapters), R.layout.list_item_header);
    }

    public SectionedListAdapter(Context context, ListAdapter[] adapters, int headerLayoutRes) {
        headers = new TreeMap<Integer, String>();
        init(context, Arrays.asList(adapters), headerLayoutRes);
    }

    private void init(Context context, List<ListAdapter> sections, int headerLayoutRes) {
        contextRef = new WeakReference<Context>(context);
        inflater = LayoutInflater.from(context);
        this.sections = sections;
        this.headerLayoutRes = headerLayoutRes;
    }

    @Override
    public void addHeader(int position, String header) {
        // Each header must belong to an existing section, which lets getCount add exactly one row
        // per header; calling again for the same section replaces the text.
        if (position >= sections.size()) {
            throw new IllegalArgumentException("position : " + position + " is more than total : " + sections.size());
        }
        headers.put(position, header);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are never enabled, so any header makes the answer false.
        if (!headers.isEmpty()) {
            return false;
        }
        for (ListAdapter section : sections) {
            if (!section.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isHeader(int position) {
        // Row -1 of a section is this adapter's own header; for any other row, a nested
        // SectionHeaderAdapter decides.
        if (getSectionItemPosition(position) == -1) {
            return true;
        } else {
            int sectionIndex = getSectionForPosition(position);
            if (sections.get(sectionIndex) instanceof SectionHeaderAdapter) {
                return ((SectionHeaderAdapter) sections.get(sectionIndex)).isHeader(getSectionItemPosition(position));
            }
        }
        return false;
    }

    @Override
    public int getFlatPosition(int rawParentPosition, int rawPosition) {
        // maps a position to a flattened section index, descending into nested section adapters
        int rawSection = getSectionForPosition(rawParentPosition);
        if (rawSection == rawPosition) {
            return rawSection;
        }
        int positionInAdapter = getSectionItemPosition(rawParentPosition);
        // The header row (-1) and the first item (0) map to the section itself rather than to a
        // nested one.
        if (positionInAdapter <= 0) {
            return rawSection;
        }
        // Top-level sections are numbered 0 to sections.size()-1, and nested sections follow in
        // the order of their parents, as in getSectionCount. Example: with three sections, where
        // section 0 nests two, a row inside section 1's nested sections starts at 3 + 2 = 5 and
        // then adds the nested adapter's own flat position.
        int flattenedSection = rawSection;
        if (sections.get(rawSection) instanceof SectionHeaderAdapter) {
            flattenedSection = sections.size();// start with the size of this adapter
            // then add the section counts of the nested adapters before this section
            for (int i = 0; i < rawSection; ++i) {
                if (sections.get(i) instanceof SectionHeaderAdapter) {
                    flattenedSection += ((SectionHeaderAdapter) sections.get(i)).getSectionCount();
                }
            }
            SectionHeaderAdapter sectionAdapter = (SectionHeaderAdapter) sections.get(rawSection);
            flattenedSection += sectionAdapter.getFlatPosition(positionInAdapter,
                    rawPosition - flattenedSection);
        }
        return flattenedSection;
    }

    public ListAdapter getSectionAdapter(int sectionIndex) {
        return sections.get(sectionIndex);
    }

    @Override
    public final View getSectionView(int position, View convertView, ViewGroup parent) {
        if (getSectionItemPosition(position) != -1) {
            int sectionIndex = getSectionForPosition(position);
            if (sections.get(sectionIndex) instanceof SectionHeaderAdapter
                    && ((SectionHeaderAdapter) sections.get(sectionIndex))
                    .isHeader(getSectionItemPosition(position))) {

                convertView = ((SectionHeaderAdapter) sections.get(sectionIndex))
                        .getSectionView(getSectionItemPosition(position), convertView, parent);
            }
        }

        // divider type 0 means no divider
        if (getSectionItemPosition(position) == -1 || (convertView == null && getDividerType(position) != 0)) {
            convertView = createHeaderView(position, convertView, parent);
        }

        return convertView;
    }

    @Override
    public int getSectionCount() {
        int count = sections.size();
        for (ListAdapter section : sections) {
            if (section instanceof SectionHeaderAdapter) {
                count += ((SectionHeaderAdapter) section).getSectionCount();
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        int count = 0;
        int total = sections.size();

        for (int i = 0; i < total; i++) {
            count += sections.get(i).getCount();
        }
        // Each header adds one row on top of the sections' items.
        count += headers.size();
        return count;
    }

    @Override
    public Object getItem(int position) {
        int sectionIndex = getSectionForPosition(position);
        int itemIndex = getSectionItemPosition(position);
        return getSectionItem(sectionIndex, itemIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        int subItemPosition = getSectionItemPosition(position);
        int sectionIndex = getSectionForPosition(position);

        if (subItemPosition < 0) {
            return getHeaderViewType(position);
        }
        // Header types take 0 to getHeaderViewTypeCount()-1, and each section's types are shifted
        // by the type counts of all earlier sections, so recycled views never cross sections.
        // Example: with one header type, section 0 having 2 types and section 1 having 1, section
        // 1's type 0 becomes 1 + 2 + 0 = 3, within getViewTypeCount of 4.
        int type = getHeaderViewTypeCount();

        for (int i = 0; i < sectionIndex; i++) {
            type += sections.get(i).getViewTypeCount();
        }

        type += sections.get(sectionIndex).getItemViewType(subItemPosition);
        return type;
    }

    @Override
    public int getPositionForSection(int section) {
        if (!headers.containsKey(section)) {
            return -1;
        }
        // A section without a header answers -1. Otherwise the position is the rows of earlier
        // sections plus the earlier headers: with sections of 2 and 3 items and a header only on
        // section 1, section 1 answers 2 + 0 = 2.
        int position = 0;
        for (int i = 0; i < section; i++) {
            position += sections.get(i).getCount();
        }
        return position + headers.headMap(section).size();
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sections.isEmpty()) {
            return 0;
        }
        // Each pass subtracts the previous section's length and stops once the remainder fits. In
        // the 2 and 3 example the lengths are 2 and 4, and position 4 becomes 4, then 2, so it
        // falls in section 1. The loop has no bound, so the position must be below getCount.
        int len = 0;
        for (int i = 0; ; i++) {
            position -= len;
            len = sections.get(i).getCount() + (headers.containsKey(i) ? 1 : 0);
            if (position < len) {
                return i;
            }
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int subItemPosition = getSectionItemPosition(position);

        if (subItemPosition == -1) {
            return getSectionView(position, convertView, parent);
        }
        int sectionIndex = getSectionForPosition(position);
        return sections.get(sectionIndex).getView(subItemPosition, convertView, parent);
    }

    @Override
    public final int getViewTypeCount() {
        int count = getHeaderViewTypeCount();
        for (ListAdapter section : sections) {
            count += section.getViewTypeCount();
        }
        return count;
    }

    protected View createHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(headerLayoutRes, parent, false);
        }
        // The header text is split at ';' into a title and an optional subtitle, so "Results;Q1"
        // fills both views and text without ';' fills only the title. If either id names a view
        // that is not a TextView, the cast exception is swallowed and that view keeps its text.
        String headerText = headers.get(getSectionForPosition(position));
        String[] split = headerText == null ? new String[] {""} : headerText.split(";");
        try {
            TextView textView = (TextView) convertView.findViewById(R.ViewIds.text_view_header);
            if (textView != null) {
                textView.setText(split[0]);
            }
            if (split.length > 1) {
                textView = (TextView) convertView.findViewById(R.ViewIds.text_view_sub_title);
                if (textView != null) {
                    textView.setText(split[1]);
                }
            }
        } catch (ClassCastException e) {
        }
        // The header is forced visible whatever state the reused view was in.
        convertView.setVisibility(View.VISIBLE);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getDividerType(int position) {
        int sectionIndex = getSectionForPosition(position);
        // 2 marks the last row of a section when another section follows. Inside a section, a
        // nested adapter's nonzero divider wins; otherwise the answer is 1 when the section has a
        // header and 0 when it has none. The last row of the whole list skips the first two
        // checks.
        if (position + 1 < getCount()) {
            if (sectionIndex != getSectionForPosition(position + 1)) {
                return 2;
            } else {
                if (sections.get(sectionIndex) instanceof SectionHeaderAdapter) {
                    int dividerType = ((SectionHeaderAdapter) sections.get(sectionIndex)).getDividerType(getSectionItemPosition(position));
                    if (dividerType != 0) {
                        return dividerType;
                    }
                }
            }
        }
        if (headers.containsKey(sectionIndex)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isEmpty() {
        if (sections.isEmpty()) {
            return true;
        }
        for (ListAdapter section : sections) {
            if (!section.isEmpty()) {
                return false;
            }
        }
        // Once every section is empty, the list still counts as non-empty while any header exists,
        // since header rows still show.
        return headers.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        if (isHeader(position)) {
            return false;
        }
        int sectionIndex = getSectionForPosition(position);
        int subItemPosition = getSectionItemPosition(position);

        return sections.get(sectionIndex).isEnabled(subItemPosition);
    }

    public Object getSectionItem(int sectionIndex, int itemIndex) {
        // An itemIndex of -1 returns the header text, which is null for a section without a
        // header.
        if (itemIndex == -1) {
            return headers.get(sectionIndex);
        }
        return sections.get(sectionIndex).getItem(itemIndex);
    }

    public int getHeaderViewType(int position) {
        return 0;
    }

    /**
     * Any override must keep the numbers from getHeaderViewType below this count, because item
     * types are offset by it.
     */
    public int getHeaderViewTypeCount() {
        return 1;
    }

    public int getSectionItemPosition(int position) {
        int sectionIndex = 0;
        int len = 0;
        while (true) {
            position -= len;
            len = sections.get(sectionIndex).getCount() + (headers.containsKey(sectionIndex) ? 1 : 0);
            if (position < len) {
                break;
            }
            sectionIndex++;
        }
        // This repeats the walk of getSectionForPosition; taking one off for a header turns the
        // header itself into -1. In the 2 and 3 example, position 2 gives -1 and position 4 gives
        // 1.
        return position - (headers.containsKey(sectionIndex) ? 1 : 0);
    }

    @Override
    public String[] getSections() {
        int total = sections.size();
        String[] strings = new String[total];
        for (int i = 0; i < total; i++) {
            // Entries are null for sections without a header.
            strings[i] = headers.get(i);
        }
        return strings;
    }
}
