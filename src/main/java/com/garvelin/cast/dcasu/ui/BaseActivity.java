package com.garvelin.cast.dcasu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.garvelin.ads.consent.ConsentCallback;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.gdrive.GoogleDriveProtocolManager;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.PlaybackUtils;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Subclasses must call super in the annotated lifecycle methods, since this class sets up the
 * layout, toolbar and ads there.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Created on first use by getConnectHelper(). Subclass fields that call getConnectHelper()
	 * get this same instance.
	 */
	private CastSessionManager connectHelper;
	private boolean paused = false;

	public boolean isPaused() {
		return paused;
	}

	protected abstract void refreshContent();
	private Toolbar toolbar;

	protected CastSessionManager getConnectHelper() {
		if (connectHelper == null) {
			connectHelper = CastSessionManager.getInstance((CastPlayerListener) getApplication());
		}
		return connectHelper;
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onResume() {
		super.onResume();
		paused = false;
		PlaybackUtils.showDozeWarning(this);
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	private GoogleAccountCredential accountCredential;

	protected abstract int getToolbarId();
	protected abstract int getLayoutId();
	/**
	 * The message is three resource strings separated by blank lines. The middle one is formatted
	 * with getIapErrorMessage().
	 */
	public void showWhatIsPremiumDialog(final String source) {
		DCastApplication application = getDCastApplication();
		application.trackEvent("what_is_premium_dialog", source, null);
		String mess = getString(R.string.what_is_premium_dialog_message_start);
		mess =  mess + "\n\n" + getString(R.string.what_is_premium_dialog_message_cost,
				application.getIapErrorMessage());
		mess = mess + "\n\n"+ getString(R.string.what_is_premium_dialog_message_end);
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
		builder.setTitle(getString(R.string.what_is_premium_dialog_title));
		builder.autoDismiss(true);
		builder.setMessage(mess);
		builder.setPositiveButton(getString(R.string.buy_premium_dialog_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The source gets a prefix to tell this path apart; for example, "menu" becomes
				// "what_is_dlg_menu".
				showConsentDialog("what_is_dlg_" + source);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_dialog_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@OverridingMethodsMustInvokeSuper
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Drive handler is consulted only after useAccount() has stored a credential.
		if (accountCredential != null) {
			GoogleDriveProtocolManager.handleActivityResult(
					this, accountCredential, requestCode, resultCode,
					data);
		}
		if (getDCastApplication().onActivityResult(requestCode, resultCode, data)) return;
	}

	public GoogleAccountCredential useAccount(String accountName) {
		accountCredential = GoogleDriveProtocolManager.createCredential(this, accountName);
		return accountCredential;
	}

	public void showConsentDialog(final String source) {
		getDCastApplication().showDialog(this, source, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup. The layout must contain
		// getToolbarId(), or setTitle throws on null.
		setContentView(getLayoutId());
		toolbar = (Toolbar) findViewById(getToolbarId());
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		// refreshContent() can be called from these callbacks once consent resolves or changes, so
		// subclasses must handle it right after creation.
		getDCastApplication().initAds(this, new ConsentCallback() {
			@Override
			public void onConsentResolved() {
				refreshContent();
			}

			@Override
			public void saveConsent(Context ctx,
							   boolean allowErrorReporting, boolean allowDomainReporting,
							   boolean allowPersonalizedAds) {
				AppSettings.savePrivacyConsent(
						ctx, allowErrorReporting,
						allowDomainReporting, allowPersonalizedAds);
			}

			@Override
			public void onConsentUpdated() {
				refreshContent();
			}

			@Override
			public void initializeAnalyticsAndAds(Context ctx, String userId, String trackingID,
							   ConsentCallback listener, Boolean usePersonalizedAds) {
				getDCastApplication().initAdsSdk(ctx, trackingID, listener, usePersonalizedAds);
			}

			@Override
			public String getPrivacyPolicyUrl() {
				return "http://app.example/privacypolicy";
			}
		});
	}

	protected void startActivityOf(final Class<? extends Activity> activity) {
		Intent i = new Intent(this, activity);
		startActivity(i);
	}

	public void connectToDevice(
			final CastSessionManager.PlaybackPayload devicePickerOnConnectPayload
	) {
		getConnectHelper().showDevicePicker(this, true, devicePickerOnConnectPayload);
	}

	public final DCastApplication getDCastApplication() {
		return (DCastApplication) getApplication();
	}

	public boolean isPremiumUser() {
		return getDCastApplication().isServerCastEnabledNow();
	}
}
