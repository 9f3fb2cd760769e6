/*
 * Lets the user pick a country from a searchable list and returns it to the caller. onCreate binds
 * views, sets up the toolbar with an up arrow and attaches a CountryCodeAdapter. Typing in the
 * search box filters the adapter; tapping a row sets RESULT_OK with the country Locale and its
 * phone code, then finishes. The up arrow finishes without setting a result.
 */
package com.qihoo.safe.common.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnItemClick;
import butterknife.OnTextChanged;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.util.Locale;

public class CountryCodeSelectActivity extends AppCompatActivity {
  private CountryCodeAdapter adapter;

  @Bind(R.id.searchBox)
  EditText mSearchBox;
  @Bind(R.id.list)
  ListView mList;
  @Bind(R.id.actionbar)
  Toolbar mToolbar;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.qihoo_account_activity_pick_country_code);
    ButterKnife.bind(this);
    // Draws the search icon font glyph into the search box, tinted with the primary text color.
    IconFontUtil.setIconDrawable(mSearchBox, R.string.ic_search, getResources().getColor(R.color.colorTextPrimary));
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.qihoo_account_title_choose_country_code);
    // The adapter is created after binding, and onSelectCountry and onSearch depend on it being
    // set.
    adapter = new CountryCodeAdapter(this);
    mList.setAdapter(adapter);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        // No result is set here, so the caller receives the activity default, RESULT_CANCELED.
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @OnItemClick(R.id.list)
  protected void onSelectCountry(int position) {
    Locale item = adapter.getLocaleAt(position);
    // A null locale at the tapped position is ignored and the activity stays open.
    if (item != null) {
      int countryCode = CountryCodeAdapter.getPhoneCode(item);
      LogUtil.logDebugf("PickCountryCodeActivity", "country: %s", item);
      Intent extra = new Intent();
      // The caller reads "country" as the Locale and "country_code" as the int phone code.
      extra.putExtra("country", item);
      extra.putExtra("country_code", countryCode);
      setResult(RESULT_OK, extra);
      finish();
    }
  }

  @OnTextChanged(R.id.searchBox)
  protected void onSearch(CharSequence text) {
    // The query is trimmed and lowercased with the default locale before filtering, so " Chi "
    // becomes "chi".
    adapter.getFilter().filter(text.toString().trim().toLowerCase());
  }
}
