/*
 * Settings screen inside the nav-drawer shell. It adds a SettingsFragment to the container on
 * first creation and passes phone-state permission grants on to it. refreshContent and the
 * callbacks for ads, the premium check and the floating button are empty here.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.cast.dcasu.R;

public class SettingsActivity extends NavDrawerActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();


    @Override
    protected void refreshContent() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment is reused on recreation, so one is added only on first creation.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction frags = getFragmentManager().beginTransaction().add(R.
                    id.container, fragment);
            frags.commit();
        }
    }

    /**
     * The pause-on-call boxes ask for the phone state here; a grant ticks the boxes left pending.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the phone-state branch is overridden. The result casts the container fragment to
        // SettingsFragment, which holds while the fragment added in onCreate is the one in the
        // container.
        AppConfig.handlePermissionResult(this, new AppConfig.PermissionCallback() {
            @Override
            protected void onPhoneStateGranted(boolean granted) {
                ((SettingsFragment) getFragmentManager().findFragmentById(R.id.container)).restoreCallPreferences(granted);
            }
        }, requestCode, permissions, grantResults);
    }

    @Override
    protected int getDrawerLayoutId() {
        return R.id.drawer_layout;
    }

    @Override
    protected int getNavItemsContainerId() {
        return R.id.nav_drawer_items;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_activity;
    }

    @Override
    protected int getNavMenuItemId() {
        return R.id.nav_settings;
    }

    @Override
    public void onAdsLoaded() {

    }

    @Override
    public void onPremiumChecked() {

    }

    @Override
    public void setFloatingClickListener(View.OnClickListener clickListener) {

    }

}
