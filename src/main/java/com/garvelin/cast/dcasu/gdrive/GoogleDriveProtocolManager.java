/*
 * Connects the app to signed-in Drive accounts and keeps one GoogleDriveServer per stored account.
 * createCredential either reuses a stored account name or launches the account picker. The picker
 * and consent screens report back through handleActivityResult, and the token fetch runs on a
 * background executor. Once a token arrives, the account name is written to AppDatabase and the
 * registry is asked to refresh this manager. refresh then reconciles the servers map with the
 * stored accounts under a lock that getServers also takes.
 */
package com.garvelin.cast.dcasu.gdrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveProtocolManager extends ProtocolManagerBase {
    private static final String TAG = GoogleDriveProtocolManager.class.getSimpleName();
    /**
     * Request codes for the picker and consent activities; handleActivityResult matches the same
     * values as literals 1000 and 1001.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;


    /**
     * Keyed by account name; every read and write synchronizes on this map.
     */
    private Map<String,Server2> servers = new HashMap<>();


    public GoogleDriveProtocolManager(Context context) {
        super(context);
    }

    /**
     * Returns the credential at once, before any token is fetched, because fetchToken and the
     * picker both complete asynchronously.
     */
    public static GoogleAccountCredential createCredential(Activity context, final String accountName) {
        // Initialize credentials.
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(DriveScopes.DRIVE_READONLY))
                .setBackOff(new ExponentialBackOff());

        // A non-empty stored name skips the picker; an empty or null name always opens it.
        if (!TextUtils.isEmpty(accountName)) {
            //It has a stored account
            mCredential.setSelectedAccountName(accountName);
            fetchToken(context, mCredential, accountName);

        } else {
           chooseAccount(context, mCredential);
        }
        return mCredential;
    }

    private static void chooseAccount(Activity context, GoogleAccountCredential mCredential) {
        context.startActivityForResult(
                mCredential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    public static void handleActivityResult(Activity context, GoogleAccountCredential mCredential, int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Account picker result: only an OK result with extras proceeds, a cancel shows an
            // error dialog, and any other result code does nothing.
            case 1000:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    handleAccountData(context, mCredential, data);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w(TAG, "Error " + resultCode);
                    if (!context.isFinishing()) {
                        DialogUtils.showErrorDialogRes(context,
                                R.string.generic_error_dialog_title,
                                R.string
                                        .account_not_specific_error_dialog_message);
                    }
                }
                break;
            // Consent result: on OK the account is saved directly, because fetchToken set the
            // selected name before consent was needed; any other result reopens the account
            // picker.
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    if (!saveSelectedAccount(mCredential)) {
                        DialogUtils.showErrorDialogRes(context,
                                R.string.generic_error_dialog_title,
                                R.string
                                        .account_not_specific_error_dialog_message);
                    }
                } else {
                    chooseAccount(context, mCredential);
                }
                break;
        }
    }

    /**
     * Returns false only when the credential has no selected name. Otherwise it stores the account
     * and refreshes the manager so that a server for that account gets created.
     */
    private static boolean saveSelectedAccount(GoogleAccountCredential mCredential) {
        boolean ret = false;
        //Save the account name
        String accountName = mCredential.getSelectedAccountName();
        if (!TextUtils.isEmpty(accountName)) {
            AppDatabase.addGDriveAccount(accountName);
            ServerRegistry.getInstance().refreshManager(
                    GoogleDriveProtocolManager.class);
            ret = true;
        }
        return ret;
    }

    private static void handleAccountData(Activity context, GoogleAccountCredential mCredential, Intent data) {
        // The picker returns the chosen account name under the AccountManager key.
        String selectedAccountName = data.getStringExtra(
                AccountManager.KEY_ACCOUNT_NAME);
        fetchToken(context, mCredential, selectedAccountName);
    }

    private static void fetchToken(final Activity context, final GoogleAccountCredential mCredential, final String selectedAccountName) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // A null name from the picker leaves the thread with nothing to do.
                    if (selectedAccountName != null) {
                        mCredential.setSelectedAccountName(
                                selectedAccountName);
                        // getToken is a blocking network call, which is why this code runs off the
                        // calling thread.
                        String token = mCredential.getToken();
                        // The account is saved only once a non-empty token proves that access
                        // works.
                        if (!TextUtils.isEmpty(token)) {
                            if (!saveSelectedAccount(mCredential)) {
                                DialogUtils.showErrorDialogRes(context,
                                        R.string.generic_error_dialog_title,
                                        R.string
                                                .account_not_specific_error_dialog_message);
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Error getting token", e);

                    AppLogger.reportException(e);

                    // Dialogs are skipped once the activity is finishing, to avoid showing one on
                    // a closing screen.
                    if (!context.isFinishing()) {
                        DialogUtils
                                .showErrorDialog(context, context
                                                .getString(
                                                        R.string.generic_error_dialog_title),
                                        e.getMessage());
                    }
                } catch (UserRecoverableAuthException recoverableException) {
                    // Ask the user to grant access; the result comes back in handleActivityResult.
                    context.startActivityForResult(
                            recoverableException.getIntent(),
                            REQUEST_AUTHORIZATION);
                } catch (IOException | GoogleAuthException e) {
                    Log.w(TAG, "Error getting token", e);

                    AppLogger.reportException(e);
                    if (!context.isFinishing()) {
                        DialogUtils
                                .showErrorDialog(context, context
                                                .getString(
                                                        R.string.generic_error_dialog_title),
                                        e.getMessage());
                    }
                }
                super.run();
            }
        };
        t.setDaemon(true);
        DCastApplication.getExecutor2().execute(t);
    }


    @Override
    public List<Server2> getServers() {
        // Copies the values under the lock, so callers iterate a snapshot that a concurrent
        // refresh cannot change.
        synchronized (servers) {
            return Collections.unmodifiableList(new ArrayList<>(servers.values()));
        }
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.gdrive_protocol_name);
    }

    @Override
    public String getScheme() {
        // The scheme string the server framework uses to identify this protocol.
        return "gdrive";
    }

    @Override
    public void refresh() {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Locking keeps overlapping refreshes from creating two servers for one account.
                // Existing servers are kept; accounts gone from the database are dropped.
                synchronized (servers) {
                    List<String> accounts = AppDatabase.getGDriveAccounts();
                    servers.keySet().retainAll(accounts);
                    // Example: with stored accounts a and b and a map holding b and c, c is
                    // removed, b is kept as is, and a new server is created for a.
                    for (String account : accounts) {
                        if (!servers.containsKey(account)) {
                            servers.put(account, new GoogleDriveServer(
                                    getContext(),
                                    GoogleDriveProtocolManager.this, account,
                                    new UserServer(account)));
                        }
                    }
                }
                // register runs after the lock is released, so code it triggers that calls
                // getServers does not wait on this refresh.
                register();
            }

        };
        t.setDaemon(true);
        DCastApplication.getExecutor2().execute(t);
    }
}
