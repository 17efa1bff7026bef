/*
 * Shows a country picker list from three parallel arrays (names, ISO-style codes, dialling codes)
 * that share one index per country, and supports fast-scroll by first letter. The constructor
 * walks the names once and records a section letter, plus the position where it starts, each time
 * the first letter changes. getView renders each row as the name and the dialling code prefixed
 * with "+", and reuses row views through a tag-held ViewHolder.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valdedex.pingme.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectCountryAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Section letters in the order they first appear, so a section's index in this array is the
     * index passed to getPositionForSection.
     */
    private String[] sections;

    /**
     * Maps each section letter to the position of the first name counted under that section.
     */
    private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

    private Context context;
    /**
     * All three arrays are read with the same position, so they must be equal in length and
     * aligned.
     */
    private String[] countryNames, countryCodes, callCodes;

    public SelectCountryAdapter(Context context, String[] countryNames,
                                String[] countryCodes, String[] callCodes) {
        this.countryNames = countryNames;
        this.countryCodes = countryCodes;
        this.callCodes = callCodes;
        this.context = context;

        String lastItem = null;
        ArrayList<String> sectionList = new ArrayList<String>();
        for (int i = 0; i < countryNames.length; i++) {
            String currentItem = countryNames[i];
            // A new section starts whenever a name doesn't begin with the current section letter.
            // For example, "Albania", "Algeria", "Bahamas" give sections A and B, with A at 0 and
            // B at 2. Names must be non-empty, since substring(0, 1) throws on an empty string.
            if (lastItem == null || !currentItem.startsWith(lastItem)) {
                lastItem = currentItem.substring(0, 1);
                sectionList.add(lastItem);
                alphaIndexer.put(lastItem, i);
            }
        }
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public int getCount() {
        return countryNames.length;
    }

    @Override
    public Object getItem(int pos) {
        return countryNames[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // Inflation happens only when there is no recycled view; the holder is stored as the
            // tag so recycled rows skip the findViewById lookups.
            convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.country_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.country);
            holder.numberView = (TextView) convertView.findViewById(R.id.country_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String name = countryNames[position];
        String number = callCodes[position];

        if (holder != null) {
            holder.nameView.setText(name);
            // Call codes are stored without a plus sign, so "44" is shown as "+44".
            holder.numberView.setText("+" + number);
        }

        return convertView;
    }

    public String getCountryNameAtPosition(int pos) {
        return countryNames[pos];
    }

    public String getCountryCodeAtPosition(int pos) {
        return countryCodes[pos];
    }

    public String getCallCodeAtPosition(int pos) {
        return callCodes[pos];
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Every entry in sections was put into alphaIndexer when it was added, so the lookup is
        // never null for a valid index.
        String letter = sections[sectionIndex];

        return alphaIndexer.get(letter);
    }

    @Override
    public int getSectionForPosition(int pos) {
        return 0;
    }

    private class ViewHolder {
        TextView nameView;
        TextView numberView;
    }
}
