/*
 * Main screen: builds one action bar tab for each entry in SCREENS and keeps one fragment per tab.
 * The selected fragment is shown and the others are hidden rather than removed, so every screen
 * keeps its state while hidden. After a restart the fragments are found again by their class-name
 * tag, and the selected tab index is saved and restored under KEY_TAB.
 */
package com.xiaomi.systemdoctor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.xiaomi.systemdoctor.util.Utils;

/**
 * Hosts the screens as action bar tabs.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {
    /**
     * Class names of the screen fragments; each one also serves as its fragment's tag in the
     * fragment manager. Index i pairs with TAB_TITLES[i], so the two arrays must keep the same
     * length and order.
     */
    private static final String[] SCREENS = {
            "com.xiaomi.systemdoctor.fragment.PowerDiagnosisFragment",
            "com.xiaomi.systemdoctor.fragment.BatteryHistorian2",
            "com.xiaomi.systemdoctor.monitor.CpuMonitorFragment",
            "com.xiaomi.systemdoctor.fragment.general.NetWorkControllerFragmentNew",
            "com.xiaomi.systemdoctor.fragment.general.SensorInfoFragment"};
    private static final int[] TAB_TITLES = {
            R.string.tab_power_diagnosis,
            R.string.tab_battery,
            R.string.tab_cpu,
            R.string.tab_network,
            R.string.tab_sensor};

    private static final String KEY_TAB = "tab";

    /**
     * Filled in onCreate with one fragment per index of SCREENS; a new fragment is added to the
     * container only the first time its tab is selected.
     */
    private final Fragment[] mFragments = new Fragment[SCREENS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < SCREENS.length; i++) {
            // After a restart the fragment manager has already restored the screen.
            mFragments[i] = getFragmentManager().findFragmentByTag(SCREENS[i]);
            if (mFragments[i] == null) {
                mFragments[i] = Fragment.instantiate(this, SCREENS[i]);
            }
            // The tag is the index into mFragments and SCREENS that the tab listener reads back,
            // and passing false stops addTab from selecting the first tab here.
            actionBar.addTab(actionBar.newTab().setText(TAB_TITLES[i]).setTag(i).setTabListener(this), false);
        }

        if (Utils.needToShowDialog(this)) {
            Utils.showSubmitDialog(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Selected once restored screens have their views; after a restart, the tab that showed.
        getActionBar().setSelectedNavigationItem(savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_TAB));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignored) {
        // The tag set in onCreate is an Integer, so this cast unboxes the index.
        int index = (Integer) tab.getTag();
        Fragment selected = mFragments[index];
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A fragment restored by the fragment manager is already added, so it is only shown;
        // adding it a second time would throw.
        if (selected.isAdded()) {
            ft.show(selected);
        } else {
            ft.add(R.id.container, selected, SCREENS[index]);
        }
        for (Fragment f : mFragments) {
            // Hides every other added fragment, including ones restored after a restart that
            // belong to other tabs.
            if (f != null && f != selected && f.isAdded()) {
                ft.hide(f);
            }
        }
        // Committed now so the screen's handlers exist before it learns it is visible.
        ft.commitNow();
        selected.setUserVisibleHint(true);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ignored) {
        // Clears the hint of the tab being left; onTabSelected then sets it for the new tab.
        mFragments[(Integer) tab.getTag()].setUserVisibleHint(false);
    }

    /**
     * Selecting the current tab again needs no change.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ignored) {
    }
}
