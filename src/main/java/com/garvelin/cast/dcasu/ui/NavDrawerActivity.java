/*
 * Base for screens that have a left navigation drawer. Subclasses supply the drawer, menu and
 * toolbar ids plus the nav item to check, and must call super in the lifecycle methods annotated
 * for it. onCreate wires an ActionBarDrawerToggle and the version label, and opens the drawer once
 * on first launch. onResume checks the current screen's item, registers for completion callbacks
 * and refreshes the premium and rate-us items; onPause unregisters. Two preference flags,
 * app.rateus.used and app.autorate.shown, decide whether the rate-us item and the automatic rating
 * prompt appear.
 */
package com.garvelin.cast.dcasu.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.ChangeLogDialog;
import com.garvelin.android.utils.Feedback;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.dcasu.playback.AppSettings2;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public abstract class NavDrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, CastPlayerListener.OnCompleteListener {
	private static final String LOG_TAG = NavDrawerActivity.class.getSimpleName();

	private NavigationView navigationView;

	private DrawerLayout drawerLayout;

	private ActionBarDrawerToggle drawerToggle;
	
	private View headerMainLayout;

	public NavDrawerActivity() {
		super();
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		navigationView = (NavigationView)findViewById(getNavItemsContainerId());
		
		drawerLayout = (DrawerLayout)findViewById(getDrawerLayoutId());
		
		// Opening and closing both clear the title and call invalidateOptionsMenu, so the options
		// menu is rebuilt for the new drawer state.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_closed) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle("");
				invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// bringToFront moves the drawer to the end of the layout's child order, so it
				// draws above the content.
				drawerView.bringToFront();
				getSupportActionBar().setTitle("");
				invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
				// The hook is chosen when the drawer starts settling toward rest. isDrawerOpen is
				// read at that moment, before super updates the toggle.
				if(newState ==   DrawerLayout.STATE_SETTLING) {
					if(isDrawerOpen()) {
						onDrawerDraggedOpen();
					} else {
						onDrawerDraggedClosed();
					}
					
				}
				super.onDrawerStateChanged(newState);
			}
			
			
		};
		drawerLayout.addDrawerListener(drawerToggle);
		navigationView.setNavigationItemSelectedListener(this);

		// Reads from header view 0 only. A long press on the version label sends a feedback email,
		// and AppSettings.isCaptureLogs() is passed along with it.
		final TextView versionLabel = (TextView) navigationView.getHeaderView(0).findViewById(R.id.version_label);
		
		versionLabel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Feedback.sendEmail(NavDrawerActivity.this, "feedback@support.example", AppSettings.isCaptureLogs());
				return true;
			}
		});
		
		versionLabel.setText(AppConfig.getVersionName((Context) this));
		
		headerMainLayout = (View) navigationView.getHeaderView(0).findViewById(R.id.nav_drawer_header_main_layout);

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setHomeButtonEnabled(true);

		// Called after the action bar's home button is enabled, so the indicator matches the
		// drawer's current open state.
		drawerToggle.syncState();

		// Open the drawer once on first launch so the user sees it.
		if (!AppSettings2.getPrefs(this).getBoolean("pref.drawer.shown", false)) {
			drawerLayout.openDrawer(Gravity.LEFT);
			AppSettings2.putBoolean(this, "pref.drawer.shown", true);
		}
		
		if (navigationView == null) {
		}
	}

	/**
	 * An id that is not in the menu is ignored, so nothing gets checked.
	 */
	public void setCheckedItem(int itemID) {
		MenuItem item = navigationView.getMenu().findItem(itemID);
		if (item != null) {
			item.setChecked(true);
		}
	}

	public boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	@OverridingMethodsMustInvokeSuper
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected abstract int getDrawerLayoutId();

	protected abstract int getNavItemsContainerId();

	protected abstract int getNavMenuItemId();
	
	private void onDrawerDraggedClosed() {
	}

	protected void onDrawerDraggedOpen() {
	}
	
	/**
	 * Returns true only when the drawer was open and a close was requested, letting callers tell
	 * whether anything was closed.
	 */
	protected boolean closeDrawerIfOpen() {
		boolean closed = false;
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			closeDrawer();
			closed = true;
		}
		return closed;
	}
	
	/**
	 * DrawerLayout.closeDrawer throws IllegalArgumentException when it has no drawer with that
	 * gravity. Here the exception is reported and logged instead of propagating.
	 */
	private void closeDrawer() {
		try {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} catch (IllegalArgumentException ex) {
			AppLogger.reportException(ex);
			Log.w(LOG_TAG, ex);
		}
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so that when the user comes back from another screen, this
		// screen's own item is checked again.
		setCheckedItem(getNavMenuItemId());
		
		// Paired with the removal in onPause. While registered, onCompleted refreshes the premium
		// item.
		getDCastApplication().addListener((CastPlayerListener.OnCompleteListener) this);
		
		updatePremiumItem();
		checkAutoRate();
		updateRateUsItem();
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onPause() {
		super.onPause();
		// onResume registers again and refreshes the premium item.
		getDCastApplication().removeListener((CastPlayerListener.OnCompleteListener) this);
	}
	
	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button first, opening or closing the drawer; any item it
		// does not consume falls through to super.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// ret becomes false only for unknown ids, which are reported as exceptions. The drawer is
		// closed after every selection.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.nav_faq:
			startActivityOf(FAQActivity.class);
			break;
		case R.id.nav_servers:
			startActivityOf(ServerListActivity.class);
			break;
		case R.id.nav_settings:
			startActivityOf(SettingsActivity.class);
			break;
		case R.id.nav_beta:
			final String betaURL = "https://play.google.com/apps/testing/com.garvelin.cast.dcasu";
			AppConfig.openUrl(this, betaURL);
			break;
		case R.id.nav_other_app:
			Feedback.openDeveloperApps(this);
			break;
		case R.id.nav_premium:
			showWhatIsPremiumDialog("menu");
			break;
		case R.id.nav_rate_us:
			showRateUsDialog();
			break;
		case R.id.nav_whats_new:
			ChangeLogDialog.forceShow(this);
			break;
		default:
			ret = false;
			
			AppLogger.reportException(new Exception("Unknown menu item " + item.getTitle()));
			break;
		}
		closeDrawer();
		return ret;
	}
	
	/**
	 * Needs nav_rate_us to be in the drawer menu, because findMenuItem returns null otherwise. The
	 * item is hidden once app.rateus.used is true.
	 */
	public void updateRateUsItem() {
		MenuItem rateUsItem = findMenuItem(R.id.nav_rate_us);
		if(AppSettings2.getPrefs(this).getBoolean("app.rateus.used", false)) {
			rateUsItem.setVisible(false);
		} else {
			rateUsItem.setVisible(true);
		}
	}
	
	/**
	 * Both action buttons mark rate-us as used before acting, which hides the menu item
	 * afterwards. The close listener does nothing.
	 */
	private void showRateUsDialog() {
		View.OnClickListener seeAbout = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				markRateUsUsed();
				Feedback.sendEmail((Context) NavDrawerActivity.this, "feedback@support.example", false);
			}
		};
		View.OnClickListener rateItNow = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				markRateUsUsed();
				Feedback.sendLogs(NavDrawerActivity.this);
			}
		};
		
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		Feedback.showRateUsDialog(this, close, rateItNow, seeAbout);
	}

	private void markRateUsUsed() {
		SharedPreferences.Editor appSettingsEditor = AppSettings2.getEditor(this);
		appSettingsEditor.putBoolean("app.rateus.used", true);
		// apply updates the in-memory preferences at once and writes to disk later, so
		// updateRateUsItem already reads the new value.
		appSettingsEditor.apply();
		updateRateUsItem();
	}
	
	/**
	 * Shows the automatic prompt at most once, and only when the activity is alive, neither flag
	 * is set, and more than two stale played media exist (three or more). Any Throwable, database
	 * errors included, is logged and swallowed so onResume continues.
	 */
	private void checkAutoRate() {
		try {
			if(UiUtils.isActivityAlive(this)) {
				SharedPreferences appSettings = AppSettings2.getPrefs(this);
				if(!appSettings.getBoolean("app.autorate.shown", false) &&
						!appSettings.getBoolean("app.rateus.used", false)) {
					if(AppDatabase.countStalePlayedMedia() > 2) {
						showAutoRateDialog();
						// Marked right after showing, so a later resume does not prompt again.
						markAutoRateShown();
					}
				}
			}
		} catch (Throwable ex) {
			Log.w(LOG_TAG, "error checking auto rate.", ex);
		}
	}
	/**
	 * Unlike the menu's dialog, the email option here does not mark rate-us as used, so the menu
	 * item stays visible after it. The close button dismisses the dialog itself.
	 */
	private void showAutoRateDialog() {
		try {
			View.OnClickListener seeAbout = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Feedback.sendEmail((Context) NavDrawerActivity.this, "feedback@support.example", false);
				}
			};
			View.OnClickListener rateItNow = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					markRateUsUsed();
					Feedback.sendLogs(NavDrawerActivity.this);
				}
			};
			
			DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			Feedback.showAutoRateDialog(this, seeAbout, rateItNow, close);
		} catch (Throwable ex) {
			Log.w(LOG_TAG, "Error showing auto rate dialog.", ex);
		}
	}

	/**
	 * Hidden for premium users. onCompleted calls this again whenever the application reports
	 * completion.
	 */
	private void updatePremiumItem() {
		MenuItem buyPremiumMenuItem = findMenuItem(R.id.nav_premium);
		if(getDCastApplication().isPremium()) {
			buyPremiumMenuItem.setVisible(false);
		} else {
			buyPremiumMenuItem.setVisible(true);
		}
	}
	/**
	 * Returns null when the navigation view or its menu is null, or when the id is not in the
	 * menu.
	 */
	private MenuItem findMenuItem(int menuItemID) {
		MenuItem buyPremiumMenuItem = null;
		if(navigationView !=  null) {
		Menu menu = navigationView.getMenu();
		if(menu != null) {
			buyPremiumMenuItem = menu.findItem(menuItemID);
		}
		}
		return buyPremiumMenuItem;
	}
	
	@Override
	public void onCompleted() {
		updatePremiumItem();
	}
	
	private void markAutoRateShown() {
		SharedPreferences.Editor appSettingsEditor = AppSettings2.getEditor(this);
		appSettingsEditor.putBoolean("app.autorate.shown", true);
		// commit writes synchronously, unlike apply in markRateUsUsed, so the flag is stored
		// before this returns.
		appSettingsEditor.commit();
	}

	public abstract void setFloatingClickListener(final View.OnClickListener listener);
	public abstract void onAdsLoaded();

	public abstract void onPremiumChecked();
}
