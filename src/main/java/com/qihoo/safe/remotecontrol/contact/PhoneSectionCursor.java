/*
 * Wraps a contacts cursor so that a list can show alphabetical section headers as extra rows
 * between contacts, and exposes those sections through SectionIndexer for fast scrolling. Section
 * titles and per-section counts come from the address book index extras of the wrapped cursor.
 * From them a position map is built with one entry per header or contact row, and every move and
 * getter goes through that map. The map is rebuilt whenever the wrapped cursor reports a content
 * or data set change. When the extras are absent the map is null, and counts and moves pass
 * straight to the wrapped cursor.
 */
package com.qihoo.safe.remotecontrol.contact;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.SectionIndexer;

import com.qihoo.safe.remotecontrol.util.LogUtil;

class PhoneSectionCursor extends CursorWrapper implements SectionIndexer {
    private String[] sectionTitles = null;
    private int[] sectionCounts = null;
    /**
     * One entry per visible row: a value of zero or more is a row of the wrapped cursor, and a
     * negative value is a section header encoded by toSectionMarker. Null when the cursor carries
     * no index extras.
     */
    private int[] positionMap;
    /**
     * Position in the header-inclusive space, kept here because the wrapped cursor does not move
     * on header rows; -1 before the first row and getCount() after the last.
     */
    private int currentPosition = -1;

    public PhoneSectionCursor(final Cursor cursor) {
        super(cursor);

        loadSections(cursor);

        // Callbacks are posted on the main looper, so the rebuild triggered by a content change
        // runs on the main thread.
        cursor.registerContentObserver(new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                LogUtil.logDebug("PhoneSectionCursor", "ContentObserver.onChange");
                loadSections(cursor);
            }
        });

        cursor.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                LogUtil.logDebug("PhoneSectionCursor", "DataSetObserver.onChange");
                loadSections(cursor);
            }
        });
    }

    private void loadSections(Cursor cursor) {
        if (cursor != null) {
            Bundle extras = cursor.getExtras();
            if (extras != null &&
                    extras.containsKey(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES) &&
                    extras.containsKey(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS)) {
                sectionTitles = extras.getStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES);
                sectionCounts = extras.getIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS);
                // Room for one header per title plus one entry per contact: titles {A, B} with
                // counts {2, 1} and three contacts give a map of length 5, filled below as [-1, 0,
                // 1, -2, 2].
                positionMap = new int[sectionTitles.length + cursor.getCount()];
                LogUtil.logDebugf("PhoneSectionCursor", "count: %d", cursor.getCount());
                int index = 0;
                int row = 0;
                for (int i = 0; i < sectionCounts.length; ++i) {
                    LogUtil.logDebugf("PhoneSectionCursor", "position: %d => section (%d)",
                            index, i);
                    // Each header goes in before its rows, and wrapped rows are numbered in
                    // sequence, so the wrapped cursor must already be ordered section by section.
                    positionMap[index++] = toSectionMarker(i);
                    for (int j = 0; j < sectionCounts[i]; ++j) {
                        LogUtil.logDebugf("PhoneSectionCursor", "position: %d => %d",
                                index, row);
                        positionMap[index++] = row++;
                    }
                }
            } else {
                LogUtil.logWarning("PhoneSectionCursor", "sections not found");
                sectionTitles = null;
                sectionCounts = null;
                positionMap = null;
            }
        }
        LogUtil.logDebugf("PhoneSectionCursor", "sections: %s, %s", sectionTitles, sectionCounts);
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan for the header entry of the section; with the map [-1, 0, 1, -2, 2], section
        // 1 gives 3. Returns 0 when there is no map or the section is not found.
        int position = 0;
        if (positionMap != null) {
            for (int i = 0; i < positionMap.length; ++i) {
                int value = positionMap[i];
                if (value < 0 && sectionIndex == fromSectionMarker(value)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        if (positionMap != null) {
            // Walks back from the position to the nearest header; in the same map, position 4
            // reaches -2 at index 3 and gives section 1.
            for (int i = position; i >= 0; --i) {
                int value = positionMap[i];
                if (value < 0) {
                    section = fromSectionMarker(value);
                    break;
                }
            }
        }
        return section;
    }

    // Section headers are stored in the position map as negative values.
    private int toSectionMarker(int sectionIndex) {
        // Offset by one so that section 0 becomes -1 rather than 0, which would clash with wrapped
        // row 0.
        return -(sectionIndex + 1);
    }

    private int fromSectionMarker(int value) {
        return (-value) - 1;
    }

    @Override
    public boolean moveToFirst() {
        // All relative and absolute moves route through moveToPosition, so they work in the
        // header-inclusive space.
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean moved = false;
        // The range check uses the header-inclusive count, not the wrapped cursor's count.
        if (0 <= position && position <= getCount() - 1) {
            currentPosition = position;
            if (positionMap == null) {
                moved = super.moveToPosition(position);
            } else if (!isSectionHeader(position)) {
                moved = super.moveToPosition(getMappedPosition(position));
            } else {
                // A header has no backing row, so the wrapped cursor stays where it was and the
                // move still reports success.
                moved = true;
            }
        } else {
            // Out-of-range moves clamp to -1 or getCount() and report failure.
            currentPosition = position < 0 ? -1 : getCount();
        }
        return moved;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor counts as both before first and after last.
        return getCount() == 0 || currentPosition < 0;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || currentPosition >= getCount();
    }

    public boolean isSectionHeader(int position) {
        return (positionMap != null && positionMap[position] < 0);
    }

    public boolean isAtSectionHeader() {
        return isSectionHeader(getPosition());
    }

    private int getMappedPosition(int position) {
        return positionMap != null ? positionMap[position] : 0;
    }

    public String getSectionTitle(int position) {
        String sectionTitle = "";
        if (isSectionHeader(position)) {
            int i = fromSectionMarker(positionMap[position]);
            sectionTitle = sectionTitles[i];
        }
        return sectionTitle;
    }

    @Override
    public int getCount() {
        // With a map, the count includes header rows: three contacts in two sections give 5.
        return positionMap != null ? positionMap.length : super.getCount();
    }

    @Override
    public long getLong(int columnIndex) {
        // On a header row every long column reads 0 and every string column returns the section
        // title, since no wrapped row is current.
        return isAtSectionHeader() ? 0 : super.getLong(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return isAtSectionHeader() ? getSectionTitle(getPosition()) : super.getString(columnIndex);
    }
}
