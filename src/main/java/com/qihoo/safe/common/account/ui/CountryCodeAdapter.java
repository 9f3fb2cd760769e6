/*
 * Builds a sectioned, filterable list of the phone-number regions libphonenumber supports, each
 * row showing a localized country name and its calling code. On construction the regions become
 * Country records, which are sorted by a section letter and flattened into header and country
 * rows. The letter is the pinyin initial under a Chinese locale and the name's first letter
 * otherwise. items keeps that full list, while the adapter's own contents change as the filter
 * publishes matches. The SectionIndexer methods map between sections and the rows currently shown,
 * and getLocaleAt returns the locale of a picked row.
 */
package com.qihoo.safe.common.account.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class CountryCodeAdapter extends ArrayAdapter implements SectionIndexer {
    private Filter filter;
    private String[] sections;
    /**
     * Maps each section letter to its header's position in the unfiltered list; insertion order is
     * the section order.
     */
    private LinkedHashMap<String, Integer> positionMap = new LinkedHashMap<String, Integer>();
    /**
     * Read by getSectionLetter, so it must be set before populateItems runs in the constructor.
     */
    private boolean pinyinSupported;
    private List<ListItem> items = Lists.newArrayList();
    /**
     * Cache filled on the first getCountries call.
     */
    private List<Country> countries = null;

    public CountryCodeAdapter(Context context) {
        super(context, 0);

        Locale locale = getContext().getResources().getConfiguration().locale;
        // Compares only the language, so any Chinese locale enables pinyin whatever its region.
        if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
            pinyinSupported = true;
        }

        LogUtil.logDebugf("CountryCodeAdapter", "mPinyinSupported? %b", pinyinSupported);

        populateItems();
    }

    private CountryCodeAdapter.ListItem createItem(int type, String text, Country country, int sectionIndex) {
        CountryCodeAdapter.ListItem item = new CountryCodeAdapter.ListItem();
        item.type = type;
        item.text = text;
        item.country = country;
        item.sectionIndex = sectionIndex;
        return item;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == CountryCodeAdapter.ListItem.TYPE_COUNTRY;
    }

    /**
     * Relies on the countries being sorted by initial, so each letter forms one contiguous run and
     * gets a single header. Example: initials A, A, B give header A at position 0 (section 0),
     * countries at 1 and 2, then header B at 3 (section 1) and its country at 4. sectionIndex is
     * positionMap.size() - 1 because the current letter is always the last key added.
     */
    private void populateItems() {
        for (Country country : getCountries()) {
            String key = String.valueOf(country.initial);
            if (!positionMap.containsKey(key)) {
                int pos = items.size();
                positionMap.put(key, pos);
                items.add(createItem(ListItem.TYPE_HEADER, key, null, positionMap.size() - 1));
            }

            items.add(createItem(ListItem.TYPE_COUNTRY, country.displayName, country, positionMap.size() - 1));
        }

        // LinkedHashMap keeps insertion order, so sections follow the header order in the list.
        sections = new String[positionMap.keySet().size()];
        positionMap.keySet().toArray(sections);
        // Fills the adapter's displayed list; items stays unfiltered so the filter can draw from
        // it.
        addAll(items);
    }

    /**
     * Expects non-empty text, since charAt(0) is read first.
     */
    private char getSectionLetter(String text) {
        char initial = text.charAt(0);

        // With pinyin support, names are grouped by the first letter of their pinyin
        if (pinyinSupported) {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(text.charAt(0));
            // When a character has several readings only the first is used, and its first letter
            // is upper-cased.
            String pinyin = pinyins != null && pinyins.length > 0 ? pinyins[0].toUpperCase() : null;
            if (pinyin != null && pinyin.length() > 0) {
                return pinyin.charAt(0);
            }
        }

        // Reached without pinyin support or when no pinyin is found for the character.
        return Character.toUpperCase(initial);
    }

    private List<Country> getCountries() {
        if (countries == null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            countries = Lists.newArrayList();
            for (String regionCode : phoneUtil.getSupportedRegions()) {
                Country country = new Country();
                country.locale = new Locale("", regionCode);
                country.displayName = country.locale.getDisplayName();
                country.initial = getSectionLetter(country.displayName);
                // The calling code as an int, for example 44, later shown as "(+44)".
                country.phoneCode = phoneUtil.getCountryCodeForRegion(regionCode);
                countries.add(country);
            }

            // The comparator looks only at initial, and Collections.sort is stable, so countries
            // sharing a letter keep the order getSupportedRegions gave them rather than being
            // sorted by name.
            Collections.sort(countries, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareCountries((Country) lhs, (Country) rhs);
                }

                public int compareCountries(Country c1, Country c2) {
                    if (c1.initial > c2.initial) {
                        return 1;
                    } else if (c1.initial < c2.initial) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return countries;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = (ListItem) getItem(position);
        return item.type;
    }

    @Override
    public int getViewTypeCount() {
        // Must be greater than the largest type value (TYPE_HEADER = 1), since the list uses the
        // type as an index into its recycled-view pools.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = null;
        switch (getItemViewType(position)) {
            case ListItem.TYPE_COUNTRY:
                view = getCountryView(position, convertView, parent);
                break;

            case ListItem.TYPE_HEADER:
                view = getHeaderView(position, convertView, parent);
        }

        return view;
    }

    /**
     * The list reuses views only within a type, so a reused view here carries the country layout
     * and its holder.
     */
    private View getCountryView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.qihoo_account_country_code_list_item, parent, false);
        }

        // The holder is built once per inflated view and cached in its tag, so findViewById runs
        // only for new views.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.countryName);
            holder.codeView = (TextView) view.findViewById(R.id.countryCode);
            view.setTag(holder);
        }

        ListItem item = (ListItem) getItem(position);
        holder.nameView.setText(item.text);
        holder.codeView.setText("(+" + item.country.phoneCode + ")");

        return view;
    }

    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.common_list_header, parent, false);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.headerName);
            view.setTag(holder);
        }

        ListItem item = (ListItem) getItem(position);
        holder.nameView.setText(item.text);

        return view;
    }

    /**
     * libphonenumber returns 0 for a region it does not know, such as an empty country.
     */
    public static int getPhoneCode(Locale locale) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        return phoneUtil.getCountryCodeForRegion(locale.getCountry());
    }

    /**
     * Null for out-of-range positions and for header rows, whose country is null.
     */
    public Locale getLocaleAt(int position) {
        if ((position < 0) || (position >= getCount()))
            return null;

        Country country = ((ListItem) getItem(position)).country;
        if (country != null) {
            return country.locale;
        }

        return null;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int i) {
        // An out-of-range section index maps to the top of the list.
        if ((i < 0) || (i >= sections.length)) {
            return 0;
        }

        // The first row of section i in the current (possibly filtered) list; a section with no
        // rows left maps to the next section that still has rows, or to the last row.
        for (int pos = 0; pos < getCount(); pos++) {
            if (((ListItem) getItem(pos)).sectionIndex >= i) {
                return pos;
            }
        }
        // The max keeps an empty list at position 0.
        return Math.max(0, getCount() - 1);
    }

    @Override
    public int getSectionForPosition(int i) {
        if ((i < 0) || (i >= getCount())) {
            return 0;
        }

        ListItem item = (ListItem) getItem(i);
        return item.sectionIndex;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later query.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence chars) {
                    FilterResults res = new FilterResults();

                    List<ListItem> list;
                    // An empty query restores every row, headers included; any other query returns
                    // only matching country rows and drops all headers.
                    if (chars.length() == 0) {
                        list = Lists.newArrayList(items);
                    } else {
                        // LITERAL makes characters like "+" or "(" match themselves instead of
                        // acting as regex syntax, and case is ignored.
                        Pattern pattern = Pattern.compile(chars.toString(),
                                Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                        list = Lists.newArrayList();
                        for (ListItem item : items) {
                            if (item.type == ListItem.TYPE_COUNTRY) {
                                if (matchesItem(pattern, item)) {
                                    list.add(item);
                                }
                            }
                        }
                    }

                    res.values = list;
                    res.count = list.size();
                    return res;
                }

                // A country matches if the query appears anywhere in its display name, its
                // calling-code digits or its region code; "4" matches calling codes 44 and 49.
                private boolean matchesItem(Pattern pattern, ListItem item) {
                    return pattern.matcher(item.text).find()
                        || pattern.matcher(String.valueOf(item.country.phoneCode)).find()
                        || pattern.matcher(String.valueOf(item.country.locale.getCountry())).find();
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Notification is off during clear so the list does not redraw empty; turning
                    // it back on first lets addAll send one change notice with the new rows.
                    setNotifyOnChange(false);
                    clear();

                    setNotifyOnChange(true);
                    List<ListItem> list = (List<ListItem>) results.values;
                    addAll(list);
                }
            };
        }

        return filter;
    }

    /**
     * codeView stays null in holders for header views.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView codeView;
    }

    private static class Country {
        Locale locale;
        String displayName;
        /**
         * The section letter from getSectionLetter, and the only sort key.
         */
        char initial;
        int phoneCode;
    }

    /**
     * Header rows have TYPE_HEADER, the letter as text and a null country; for both kinds,
     * sectionIndex indexes sections.
     */
    private static class ListItem {
        static final int TYPE_COUNTRY = 0;
        static final int TYPE_HEADER = 1;

        int type = TYPE_COUNTRY;
        String text;
        Country country;
        int sectionIndex = 0;
    }
}
