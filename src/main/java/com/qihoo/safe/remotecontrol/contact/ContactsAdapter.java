/*
 * Lists phone contacts from a system cursor, with alphabet section headers, for a contact picker.
 * Each non-null cursor handed to swapCursor is wrapped in a PhoneSectionCursor, and the other
 * methods cast getCursor() or the bound cursor back to that type to tell header rows from contact
 * rows. Header rows get a plain text layout and view type 1 and cannot be clicked. Contact rows
 * get an avatar, name and number layout and type 0. readProfile turns the row under the cursor
 * into a Profile, both for binding and for getProfile.
 */
package com.qihoo.safe.remotecontrol.contact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.ui.AccountErrors;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.ui.ViewTagCache;
import com.qihoo.safe.remotecontrol.util.LogUtil;

class ContactsAdapter extends CursorAdapter implements SectionIndexer {

    private static final String LOG_TAG = "PhoneAdapter";

    private Context activityContext;
    private AccountApi profileManager;

    public ContactsAdapter(Context context, Cursor c, boolean autoRequery, AccountApi profileMgr) {
        super(context, c, autoRequery);
        activityContext = context;
        profileManager = profileMgr;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The cast holds because swapCursor wraps every non-null cursor before CursorAdapter
        // stores it.
        final PhoneSectionCursor phoneCursor = (PhoneSectionCursor) cursor;
        if (phoneCursor.isAtSectionHeader()) {
            return LayoutInflater.from(context).inflate(R.layout.common_list_header, parent, false);
        } else {
            return LayoutInflater.from(context).inflate(R.layout.phone_contact_list_item, parent, false);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final PhoneSectionCursor sectionCursor = (PhoneSectionCursor) cursor;
        if (sectionCursor.isAtSectionHeader()) {
            ((TextView) view).setText(sectionCursor.getSectionTitle(cursor.getPosition()));
        } else {
            final Profile profile = readProfile(cursor);

            // The avatar is always the letter icon built from the nickname; no cached or
            // downloaded image is loaded for list rows.
            Drawable avatar = ContactsUtils.getAvatarDrawable(context, profile);
            ((ImageView) ViewTagCache.findCachedView(view, R.id.avatar)).setImageDrawable(avatar);

            final String displayName = profile.getDisplayName();
            // Column 3 is NUMBER and column 4 is DISPLAY_NAME_PRIMARY, following the projection
            // order of the activity that loads this cursor.
            final String number = cursor.getString(3);
            ((TextView) ViewTagCache.findCachedView(view, R.id.name)).setText(displayName);
            ((TextView) ViewTagCache.findCachedView(view, R.id.phoneNumber)).setText(number);
        }
    }

    public Profile getProfile(int position) {
        // CursorAdapter.getItem returns the adapter's cursor already moved to position, so
        // readProfile reads that row.
        return readProfile((Cursor) getItem(position));
    }

    private Profile readProfile(Cursor cursor) {
        Profile profile = new Profile();
        profile.nickname = cursor.getString(4);
        try {
            final String number = cursor.getString(3);
            // A number without an international prefix is read against the default country from
            // AccountErrors. If parsing fails, the profile keeps only its nickname, and
            // countryCode and nationalNumber are left untouched.
            final PhoneNumber result = PhoneNumberUtil.getInstance().parse(number, AccountErrors.getDefaultCountry(activityContext));
            profile.countryCode = result.getCountryCode();
            profile.nationalNumber = result.getNationalNumber();
        } catch (Exception e) {
            LogUtil.logDebugWithThrowable(LOG_TAG, "parse contact error", e);
        }
        return profile;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Null is passed on unwrapped so that clearing the adapter, as onLoaderReset does, still
        // works. The returned old cursor is the wrapper built on the previous call.
        if (cursor != null) {
            cursor = new PhoneSectionCursor(cursor);
        }
        return super.swapCursor(cursor);
    }

    @Override
    public Object[] getSections() {
        final PhoneSectionCursor cursor = (PhoneSectionCursor) getCursor();
        return cursor != null ? cursor.getSections() : null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        final PhoneSectionCursor cursor = (PhoneSectionCursor) getCursor();
        return cursor != null ? cursor.getPositionForSection(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        final PhoneSectionCursor cursor = (PhoneSectionCursor) getCursor();
        return cursor != null ? cursor.getSectionForPosition(position) : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final PhoneSectionCursor cursor = (PhoneSectionCursor) getCursor();
        return cursor != null && cursor.isSectionHeader(position) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (type 1) report disabled, so they cannot be clicked or selected.
        return getItemViewType(position) != 1;
    }
}
