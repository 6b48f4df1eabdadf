/*
 * Builds a settings grid from items a subclass supplies and swaps in a fragment page when an item
 * is tapped. initSettingItems is called before the adapter is made, so subclasses must fill
 * settingItems there. showPage replaces the content area, pushes the change onto the back stack,
 * hides the grid and shows the item's title. onBackStackChanged brings back the grid and the
 * default title once the back stack is empty. The activity also listens to the known-networks
 * page, where a tap enables that network.
 */
package com.evrebex.liblink.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.setting.SettingItem;
import com.evrebex.liblink.ui.AboutFragment;
import com.evrebex.liblink.ui.FeedbackFragment;
import com.evrebex.liblink.ui.GeneralSettingsFragment;
import com.evrebex.liblink.ui.SettingsListFragment;
import com.evrebex.liblink.util.WifiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: a grid of {@link #settingItems} in {@link #getColumnCount()} columns. A tapped
 * item's page replaces the grid, and Back returns to the grid.
 */
public abstract class BaseSettingsActivity extends ActivityBase
        implements AdapterView.OnItemClickListener, FragmentManager.OnBackStackChangedListener, View.OnClickListener {

    /**
     * Filled by initSettingItems; the grid adapter and showPage both index it by the tapped
     * position.
     */
    protected List<SettingItem> settingItems;

    private GridView gridView;
    private TextView titleView;

    public abstract void initSettingItems();

    protected abstract void onSettingItemClick(int position);

    protected abstract int getColumnCount();

    protected abstract void startUpdateCheck();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_settings_layout);
        // Must run before the adapter is created below, since the adapter takes settingItems as it
        // is at that point.
        initSettingItems();
        titleView = (TextView) findViewById(R.id.link_settings_title);
        findViewById(R.id.link_settings_back).setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.link_settings_grid);
        gridView.setNumColumns(getColumnCount());
        gridView.setAdapter(new SettingItemAdapter(this, settingItems));
        gridView.setOnItemClickListener(this);
        // Watches the back stack so the grid can return once every page has been popped.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view with this listener; onBackPressed pops an open page, or
        // leaves the screen when no page is open.
        onBackPressed();
    }

    /** A tap on the grid opens that item; a tap on the network list joins that network. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This activity listens to both the grid and the network page; the grid is recognized by
        // identity, and any other list is treated as the network list, whose items are SSID
        // strings.
        if (parent == gridView) {
            onSettingItemClick(position);
        } else {
            WifiManager wifiManager = getWifiManager();
            // WifiUtil maps the SSID back to a configured network id, and true asks the system to
            // connect to that network.
            wifiManager.enableNetwork(WifiUtil.getNetworkId((String) parent.getItemAtPosition(position), wifiManager), true);
        }
    }

    protected void openGeneralSettings(int position) {
        showPage(new GeneralSettingsFragment(), position);
    }

    protected void openAbout(int position) {
        showPage(new AboutFragment(this), position);
    }

    protected void openFeedback(int position) {
        showPage(new FeedbackFragment(), position);
    }

    protected void onUpdateClicked() {
        startUpdateCheck();
    }

    /** Lists the Wi-Fi networks the phone knows, by SSID without quotes. */
    protected void openNetworkSettings(int position) {
        List<String> ssids = new ArrayList<>();
        // getConfiguredNetworks can return null, which leaves the list empty instead of failing.
        List<WifiConfiguration> networks = getWifiManager().getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                // Configured SSIDs are stored with surrounding quotes; for example "\"Office\""
                // becomes Office.
                ssids.add(network.SSID.replace("\"", ""));
            }
        }
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ssids));
        fragment.setItemClickListener(this);
        showPage(fragment, position);
    }

    private WifiManager getWifiManager() {
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void showPage(Fragment fragment, int position) {
        // Using replace together with addToBackStack lets Back pop the page, which brings the grid
        // back through onBackStackChanged.
        getFragmentManager().beginTransaction().replace(R.id.link_settings_content, fragment)
                .addToBackStack(null).commit();
        gridView.setVisibility(View.GONE);
        // position indexes settingItems, so callers must pass the tapped grid position.
        titleView.setText(settingItems.get(position).getTitle());
    }

    @Override
    public void onBackStackChanged() {
        // Acts only when the last page has been popped; while any page remains, the grid stays
        // hidden.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            gridView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.link_settings_title);
        }
    }

    private static class SettingItemAdapter extends ArrayAdapter<SettingItem> {
        SettingItemAdapter(Context context, List<SettingItem> items) {
            super(context, R.layout.link_setting_grid_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // Draws the item's icon above its text; 0 leaves the other three sides without a
            // drawable.
            view.setCompoundDrawablesWithIntrinsicBounds(0, getItem(position).getIconRes(), 0, 0);
            return view;
        }
    }
}
