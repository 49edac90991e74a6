/*
 * Builds and wires the dialogs that add or edit media servers: WebDAV, FTP, FTPS, SFTP, SMB and
 * M3U playlists, plus the Dropbox and Google Drive sign-in paths. The add flow inflates a chooser
 * layout, and one shared click listener closes it and branches on the id of the tapped row. The
 * edit flow branches on the runtime type of the stored entry instead. Each branch gives a
 * GenericServerDialog (or an M3uServerDialog) a callback whose flags shape the form and whose save
 * and test methods call the matching static helpers below. Each save helper deletes the old entry
 * when editing, writes the new one to AppDatabase, then asks ServerRegistry to refresh that server
 * kind's manager; each test helper reports success or the exception message through the result
 * callback.
 */
package com.garvelin.cast.dcasu.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.dropbox.core.android.Auth;
import com.google.android.libraries.cast.companionlibrary.utils.Utils;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.ApiKeys;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.server.ftp.FtpProvider;
import com.garvelin.cast.dcasu.server.ftp.FtpServer;
import com.garvelin.cast.dcasu.server.ftp.FtpServerConfig;
import com.garvelin.cast.dcasu.server.IdentifiedServerInfo;
import com.garvelin.cast.dcasu.server.CredentialedServerInfo;
import com.garvelin.cast.dcasu.m3u.M3uServer;
import com.garvelin.cast.dcasu.sftp.SftpServer;
import com.garvelin.cast.dcasu.sftp.SftpServerManager;
import com.garvelin.cast.dcasu.smb.SmbServerManager;
import com.garvelin.cast.dcasu.server.webdav.WebDavServer;
import com.garvelin.cast.dcasu.server.webdav.WebDavServerManager;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.NavDrawerActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.jackrabbit.webdav.DavException;

/**
 * Server dialogs
 */
public class ServerDialogs {

    /**
     * Log tag used by the test helpers when a connection test fails.
     */
    private static final String TAG = ServerDialogs.class.getSimpleName();
    /**
     * Static flag set to true when Google Drive is picked while the accounts permission is
     * missing; being static, it is shared by every caller for the life of the process.
     */
    private static boolean gdrivePending = false;

    /**
     * Private constructor, because the class only exposes static helpers.
     */
    private ServerDialogs() {
    }

    /**
     * Entry point for a permission result: a grant goes on to account selection through
     * useAccount(null), and a denial does nothing here.
     */
    public static void onPermissionGranted(boolean granted, BaseActivity helper) {
        if (granted) {
            helper.useAccount(null);
        }
    }

    /**
     * Shows the list of server types. Every row shares one listener that closes this chooser
     * before it starts the chosen flow, so the chooser is not left open behind the next dialog.
     */
    public static void showAddServerDialog(final NavDrawerActivity activity) {

        // Inflated with a null parent because the AlertDialog hosts the view, so no parent layout
        // params are applied to the root.
        final View layout =
                activity.getLayoutInflater().inflate(R.layout.add_server_list_item, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(layout)
                .setTitle(R.string.add_servers_dialog_title)
                .setNegativeButton(R.string.close_dialog_button, new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Built before the listeners exist so the anonymous listener can capture it as a final
        // local and dismiss it.
        final AlertDialog dialog = builder.create();

        final View sftp = layout.findViewById(R.id.add_sftp);
        View ftp = layout.findViewById(R.id.add_ftp);
        View ftps = layout.findViewById(R.id.add_ftps);

        View dropbox = layout.findViewById(R.id.add_dropbox);
        View gdrive = layout.findViewById(R.id.add_gdrive);
        View m3u = layout.findViewById(R.id.add_m3u);
        View smb = layout.findViewById(R.id.add_smb);
        View webdav = layout.findViewById(R.id.add_webdav);

        // Hides the Dropbox row when isLinked reports an existing link; GONE removes it from the
        // layout entirely rather than leaving a blank gap.
        if (com.garvelin.cast.dcasu.dropbox.DropboxServer.isLinked(activity)) {
            dropbox.setVisibility(View.GONE);
        }
        View.OnClickListener dialogClickedListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Runs for every tapped row, including ids that no case below matches.
                dialog.dismiss();
                switch (v.getId()) {
                    // WebDAV add: requiresCredentials returns false here, while the edit flow's
                    // WebDAV callback returns true. Path and port fields are used, and the single
                    // SSL checkbox label becomes the ssl flag read by isFirstChecked.
                    case R.id.add_webdav:
                        showServerDialog(activity, null, new GenericServerDialog.GenericCallback() {
                            @Override
                            public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
                                return false;
                            }

                            @Override
                            public boolean usesPath() {
                                return true;
                            }

                            @Override
                            public boolean usesPort() {
                                return true;
                            }

                            @Override
                            public String getInitialPath() {
                                return null;
                            }

                            @Override
                            public void saveServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws InvalidAlgorithmParameterException, NoSuchPaddingException, UnsupportedEncodingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidKeyException {
                                saveWebDavServer(dialog, dbEntry);
                            }

                            @Override
                            public void testServer(GenericServerDialog dialog, GenericTestCallback result) {
                                testWebDavServer(dialog, result);
                            }
                        }, getSslCheckboxLabels(activity));
                        break;
                    // Google Drive needs Play Services. With the accounts permission already held
                    // it goes straight to useAccount(null); without it this method only sets
                    // gdrivePending and makes no permission request itself.
                    case R.id.add_gdrive:
                        boolean hasPlayServices = Utils.checkGooglePlayServices(activity);
                        if (hasPlayServices) {
                            boolean hasGetAccountsPermission = AppConfig.hasGetAccountsPermission(activity);

                            if (hasGetAccountsPermission) {
                                activity.useAccount(null);
                            } else {
                                gdrivePending = true;
                            }
                        } else {
                            DialogUtils.showErrorDialogRes(activity,
                                    R.string.generic_error_dialog_title,
                                    R.string.google_play_services_required);
                        }
                        break;
                    // FTP add: credentials are required unless the first checkbox (anonymous) is
                    // ticked. For example, anonymous ticked gives isFirstChecked true, so
                    // requiresCredentials returns false.
                    case R.id.add_ftp:
                        showServerDialog(activity, null, new GenericServerDialog.GenericCallback() {
                            @Override
                            public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
                                return !addEditServerDialog.isFirstChecked();
                            }

                            @Override
                            public boolean usesPath() {
                                return false;
                            }

                            @Override
                            public boolean usesPort() {
                                return true;
                            }

                            @Override
                            public String getInitialPath() {
                                return null;
                            }

                            @Override
                            public void saveServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws UnsupportedEncodingException, GeneralSecurityException {
                                saveFtpServer(dialog, dbEntry);
                            }

                            @Override
                            public void testServer(GenericServerDialog dialog, GenericTestCallback result) {
                                testFtpServer(dialog, result);
                            }
                        }, getFtpCheckboxLabels(activity));
                        break;
                    case R.id.add_ftps:
                        // FTPS goes through createServerDialog instead of showServerDialog,
                        // because showServerDialog calls create() straight away and leaves no
                        // chance to attach the protocol dropdown. Here setDropdownArray is applied
                        // first and create() is called last.
                        createServerDialog(activity, null, new GenericServerDialog.GenericCallback() {
                            @Override
                            public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
                                return !addEditServerDialog.isFirstChecked();
                            }

                            @Override
                            public boolean usesPath() {
                                return false;
                            }

                            @Override
                            public boolean usesPort() {
                                return true;
                            }

                            @Override
                            public String getInitialPath() {
                                return null;
                            }

                            @Override
                            public void saveServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws UnsupportedEncodingException, GeneralSecurityException {
                                saveFtpsServer(dialog, dbEntry);
                            }

                            @Override
                            public void testServer(GenericServerDialog dialog, GenericTestCallback result) {
                                testFtpsServer(dialog, result);
                            }
                        }, getFtpsCheckboxLabels(activity)).setDropdownArray(R.array.ftps_protocols).create();
                        break;
                    // SFTP add: credentials are always required, and no checkbox labels are
                    // passed, so the varargs array is empty.
                    case R.id.add_sftp:
                        showServerDialog(activity, null, new GenericServerDialog.GenericCallback() {
                            @Override
                            public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
                                return true;
                            }

                            @Override
                            public boolean usesPath() {
                                return false;
                            }

                            @Override
                            public boolean usesPort() {
                                return true;
                            }

                            @Override
                            public String getInitialPath() {
                                return null;
                            }

                            @Override
                            public void saveServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws NoSuchPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidKeyException {
                                saveSftpServer(dialog, dbEntry);
                            }

                            @Override
                            public void testServer(GenericServerDialog dialog, GenericTestCallback result) {
                                testSftpServer(dialog, result);
                            }
                        });
                        break;
                    // M3U and SMB have their own entry points; null means a new entry with no
                    // existing record.
                    case R.id.add_m3u:
                        showM3uServerDialog(activity, null);
                        break;
                    case R.id.add_smb:
                        showSmbServerDialog(activity, null);
                        break;
                    case R.id.add_dropbox:
                        // The pending flag is set before the OAuth2 flow starts, and the flow uses
                        // the key from ApiKeys.
                        com.garvelin.cast.dcasu.dropbox.DropboxServer.setAuthPending(true);
                        Auth.startOAuth2Authentication(activity, ApiKeys.getApiKey());
                        break;
                }
            }
        };
        // Every row view gets the same listener; a row left out of this list would not respond to
        // taps.
        setClickListeners(dialogClickedListener, ftp, ftps, dropbox, gdrive, webdav, sftp, m3u, smb);
        dialog.show();
    }

    /**
     * SMB add and edit both go through MainAPIsGenericCallback, which keeps the entry so its path
     * can be offered as the initial path. No checkbox labels are passed.
     */
    private static void showSmbServerDialog(Activity activity, final CredentialedServerInfo s) {
        showServerDialog(activity, s, new MainAPIsGenericCallback(s));
    }

    /**
     * The order of the labels matters. Index 0 (anonymous) is read back through isFirstChecked,
     * and index 1 (passive) through isSecondChecked.
     */
    @NonNull
    private static String[] getFtpCheckboxLabels(Context activity) {
        return new String[]{
                activity.getString(R.string.anonymous_ftp_access),
                activity.getString(R.string.passive_ftp)};
    }

    /**
     * A single label, so isFirstChecked carries the SSL choice for WebDAV in both save and test.
     */
    @NonNull
    private static String[] getSslCheckboxLabels(Context activity) {
        return new String[]{activity.getString(R.string.ssl_checkbox_title)};
    }

    /**
     * Keeps the FTP labels at indexes 0 and 1 and adds implicit mode at index 2, read through
     * isThirdChecked. The shared order lets the FTP and FTPS helpers read anonymous and passive
     * the same way.
     */
    @NonNull
    private static String[] getFtpsCheckboxLabels(Context activity) {
        return new String[]{activity.getString(R.string.anonymous_ftp_access),
                activity.getString(R.string.passive_ftp),
                activity.getString(R.string.ftps_server_implicit_checkbox)};
    }

    /**
     * An edit replaces the entry by deleting the old record and then saving a new one, rather than
     * updating it in place. SMB stores address, path and credentials but no port.
     */
    private static void saveSmbServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry)
            throws UnsupportedEncodingException, GeneralSecurityException {
        if (dbEntry != null) {
            AppDatabase.removeServer(dbEntry);
        }
        AppDatabase.saveSmbServer(dialog.getAddress(),
                dialog.getPath(),
                dialog.getUsername(),
                dialog.getPassword());
        // The refresh comes after the database write, so the SMB manager is reloaded only once the
        // new row exists.
        ServerRegistry.getInstance().refreshManager(SmbServerManager.class);
    }

    /**
     * Runs the SFTP connection check synchronously on the calling thread. Success reports (true,
     * null); an IOException or ServerException reports false with its message, and any other
     * exception propagates to the caller.
     */
    private static void testSftpServer(GenericServerDialog dialog,
                                       final GenericServerDialog.GenericCallback.GenericTestCallback result) {
        try {
            SftpServer.testConnection(dialog.getAddress(), dialog.getPort(),
                    dialog.getUsername(), dialog.getPassword());
            result.onTestResult(true,null);
        } catch (IOException | ServerException e) {
            Log.w(TAG, "Error testing server ", e);
            result.onTestResult(false,e.getMessage());
        }
    }

    /**
     * Follows the same delete-then-save pattern as the other helpers, but unlike SMB it stores the
     * port from the dialog.
     */
    private static void saveSftpServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws NoSuchPaddingException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        if (dbEntry != null) {
            AppDatabase.removeServer(dbEntry);
        }
        AppDatabase.saveSshServer(dialog.getAddress(),
                dialog.getPort(),
                dialog.getUsername(),
                dialog.getPassword(),
                true);
        ServerRegistry.getInstance().refreshManager(SftpServerManager.class);
    }

    /**
     * Plain FTP save; it shares saveFtpServer and the FtpProvider refresh with FTPS, so both kinds
     * are reloaded through one provider.
     */
    private static void saveFtpServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry)
            throws UnsupportedEncodingException, GeneralSecurityException {
        if (dbEntry != null) {
            AppDatabase.removeServer(dbEntry);
        }
        // The fifth and sixth arguments are null and false here. saveFtpsServer passes
        // getSelectedOption() and true in those places. Implicit mode is always false for plain FTP.
        AppDatabase.saveFtpServer(dialog.getAddress(),
                dialog.getPort(),
                dialog.getUsername(),
                dialog.getPassword(),
                null,
                false,
                false,  //implicit
                dialog.isSecondChecked(), //isPassive
                dialog.isFirstChecked()); //isAnonymous
        ServerRegistry.getInstance().refreshManager(FtpProvider.class);
    }

    /**
     * Uses the same connection arguments as saveFtpServer but leaves out the anonymous flag. That
     * flag only changes whether the form requires credentials; the username and password fields
     * are passed as they are.
     */
    private static void testFtpServer(GenericServerDialog dialog,
                                      GenericServerDialog.GenericCallback.GenericTestCallback result) {
        try {
            FtpServer.login(dialog.getAddress(),
                    dialog.getPort(),
                    dialog.getUsername(),
                    dialog.getPassword(),
                    null,
                    false,
                    false, //implicit
                    dialog.isSecondChecked());
            // A test counts as passed when login returns without throwing; whatever login returns
            // is discarded.
            result.onTestResult(true,null);
        } catch (IOException | ServerException e) {
            Log.w(TAG, "Error testing server ", e);
            result.onTestResult(false,e.getMessage());
        }
    }

    /**
     * FTPS save: the same delete-then-save and FtpProvider refresh as plain FTP, with the
     * FTPS-only values added.
     */
    private static void saveFtpsServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws UnsupportedEncodingException, GeneralSecurityException {
        if (dbEntry != null) {
            AppDatabase.removeServer(dbEntry);
        }
        // The FTPS-specific values come from the third checkbox (implicit) and getSelectedOption().
        // Passive and anonymous come from the second and first checkboxes, the same as for FTP.
        AppDatabase.saveFtpServer(dialog.getAddress(),
                dialog.getPort(),
                dialog.getUsername(),
                dialog.getPassword(),
                dialog.getSelectedOption(),
                true,
                dialog.isThirdChecked(),  //implicit
                dialog.isSecondChecked(), //isPassive
                dialog.isFirstChecked()); //isAnonymous
        ServerRegistry.getInstance().refreshManager(FtpProvider.class);
    }

    /**
     * Passes the same protocol, implicit and passive settings that saveFtpsServer stores, so a
     * passing test was made with the settings that will be saved.
     */
    private static void testFtpsServer(GenericServerDialog dialog,
            GenericServerDialog.GenericCallback.GenericTestCallback result) {
        try {
            FtpServer.login(dialog.getAddress(),
                    dialog.getPort(),
                    dialog.getUsername(),
                    dialog.getPassword(),
                    dialog.getSelectedOption(),
                    true,
                    dialog.isThirdChecked(),  //implicit
                    dialog.isSecondChecked()); //isPassive
            result.onTestResult(true,null);
        } catch (IOException | ServerException e) {
            Log.w(TAG, "Error testing server ", e);
            result.onTestResult(false,e.getMessage());
        }
    }

    /**
     * WebDAV save: every field, including the path, is read from the dialog, and ssl comes from
     * the single checkbox.
     */
    private static void saveWebDavServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws NoSuchPaddingException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        if (dbEntry != null) {
            AppDatabase.removeServer(dbEntry);
        }
        String host = dialog.getAddress();
        int port = dialog.getPort();
        String path = dialog.getPath();
        String userName = dialog.getUsername();
        String password = dialog.getPassword();
        boolean ssl = dialog.isFirstChecked();
        AppDatabase.saveWebDavServer(host, port, path, userName, password, ssl);
        ServerRegistry.getInstance().refreshManager(WebDavServerManager.class);
    }

    /**
     * Besides IOException and DavException, an IllegalArgumentException from testConnection is
     * reported as a failed test instead of being thrown.
     */
    private static void testWebDavServer(GenericServerDialog dialog, GenericServerDialog.GenericCallback.GenericTestCallback result) {
        String host = dialog.getAddress();
        int port = dialog.getPort();
        String path = dialog.getPath();
        String userName = dialog.getUsername();
        String password = dialog.getPassword();
        boolean ssl = dialog.isFirstChecked();
        try {
            WebDavServer.testConnection(host, port, path, userName, password, ssl);
            result.onTestResult(true, null);
        } catch (IOException | DavException | IllegalArgumentException e) {
            Log.w(TAG, "Error testing server ", e);
            result.onTestResult(false,e.getMessage());
        }
    }

    /**
     * Attaches one shared listener to each of the given views; passing no views attaches nothing.
     */
    private static void setClickListeners(View.OnClickListener dialogClickedListener, View... views) {
        for (View v: views) {
            v.setOnClickListener(dialogClickedListener);
        }
    }

    /**
     * Builds the dialog and calls create() at once. Callers that must configure extra parts, such
     * as the FTPS dropdown, use createServerDialog and call create() themselves.
     */
    public static void showServerDialog(Activity activity, CredentialedServerInfo s,
                                        GenericServerDialog.GenericCallback callback, String... checkBoxes) {
        GenericServerDialog dialog = createServerDialog(activity, s, callback, checkBoxes);
        dialog.create();
    }

    /**
     * Labels are applied before the server. A null s means add mode, and setServer is skipped.
     */
    private static GenericServerDialog createServerDialog(Activity activity, CredentialedServerInfo s,
                                                          GenericServerDialog.GenericCallback callback,
                                                          String... checkBoxes) {
        GenericServerDialog dialog = new GenericServerDialog(activity, callback)
                .setCheckboxes(checkBoxes);
        if (s != null) {
            dialog.setServer(s);
        }
        return dialog;
    }

    /**
     * Picks the edit dialog from the runtime type of the stored entry, checked in order: FTP/FTPS,
     * SFTP, WebDAV, M3U, SMB. An entry that matches none of these types shows nothing. FTP and
     * FTPS share FtpServerConfig, and isFtps decides the labels, the dropdown and which save and
     * test helpers run.
     */
    public static void showEditServerDialog(final Activity activity,
                                            IdentifiedServerInfo s) {
        final GenericServerDialog d;

        if (s instanceof FtpServerConfig) {
            final FtpServerConfig ftp = (FtpServerConfig) s;
            // Captured as final so the callbacks below branch on the stored mode of this entry.
            final boolean ftps = ftp.isFtps();
            String[] labels;
            if (ftps) {
                labels = getFtpsCheckboxLabels(activity);
            } else {
                labels = getFtpCheckboxLabels(activity);
            }
            // Sized to the label count. For plain FTP the length is 2 (anonymous at 0, passive at
            // 1); for FTPS it is 3, with implicit at 2. Index 2 is written only for FTPS, since
            // the FTP array has no slot 2.
            Boolean[] checkedValues = new Boolean[labels.length];
            checkedValues[0] = ftp.isAnonymous();
            checkedValues[1] = ftp.isPassive();
            if (ftps) {
                checkedValues[2] = ftp.isImplicit();
            }

            // The entry is cast to CredentialedServerInfo on the assumption that an FTP config is
            // also credentialed. No labels are passed here, so the empty set from
            // createServerDialog is replaced below.
            d = createServerDialog(activity, (CredentialedServerInfo) s, new GenericServerDialog.GenericCallback() {
                @Override
                public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
                    return !addEditServerDialog.isFirstChecked();
                }

                @Override
                public boolean usesPath() {
                    return false;
                }

                @Override
                public boolean usesPort() {
                    return true;
                }

                @Override
                public String getInitialPath() {
                    return null;
                }

                @Override
                public void saveServer(GenericServerDialog dialog, CredentialedServerInfo dbEntry) throws UnsupportedEncodingException, GeneralSecurityException {
                    if (ftps) {
                        saveFtpsServer(dialog, dbEntry);
                    } else {
                        saveFtpServer(dialog, dbEntry);
                    }
                }

                @Override
                public void testServer(GenericServerDialog dialog, GenericTestCallback result) {
                    if (ftps) {
                        testFtpsServer(dialog, result);
                    } else {
                        testFtpServer(dialog, result);
                    }
                }
            });

            // Supplies both the labels and their stored checked states, replacing the empty label
            // set given to createServerDialog.
            d.setCheckboxes(labels, checkedValues);
            if (ftps) {
                // The FTPS dropdown is preselected with the protocol stored on the entry.
                d.setDropdownArray(R.array.ftps_protocols, ftp.getProtocol());
            }
            // create() is called only after the checkboxes and the dropdown are configured.
            d.create();

        } else if (s instanceof com.garvelin.cast.dcasu.sftp.SftpServerEntry) {
            //sftp
            d = createServerDialog(activity, (CredentialedServerInfo) s, new GenericServerDialog.GenericCallback() {
                @Override
                public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
                    // SFTP edit requires credentials, the same as the add flow; it has no path and
                    // no checkboxes.
                    return true;
                }

                @Override
                public boolean usesPath() {
                    return false;
                }

                @Override
                public boolean usesPort() {
                    return true;
                }

                @Override
                public String getInitialPath() {
                    return null;
                }

                @Override
                public void saveServer(GenericServerDialog dialog,
                                       CredentialedServerInfo dbEntry) throws UnsupportedEncodingException, GeneralSecurityException {
                    saveSftpServer(dialog, dbEntry);
                }

                @Override
                public void testServer(GenericServerDialog dialog,
                                      GenericServerDialog.GenericCallback.GenericTestCallback result) {
                    testSftpServer(dialog, result);
                }
            });
            d.create();
        } else if (s instanceof com.garvelin.cast.dcasu.server.webdav.WebDavServerEntry) {

            d = createServerDialog(activity, (CredentialedServerInfo) s, new GenericServerDialog.GenericCallback() {
                @Override
                public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
                    // Unlike the WebDAV add callback, the edit callback requires credentials.
                    return true;
                }

                @Override
                public boolean usesPath() {
                    return true;
                }

                @Override
                public boolean usesPort() {
                    return true;
                }

                @Override
                public String getInitialPath() {
                    // Reads the saved path from the entry captured from the enclosing method, so
                    // the dialog can start from the stored value.
                    return ((com.garvelin.cast.dcasu.server.webdav.WebDavServerEntry) s).getPath();
                }


                @Override
                public void saveServer(GenericServerDialog dialog,
                                       CredentialedServerInfo dbEntry) throws UnsupportedEncodingException, GeneralSecurityException {
                    saveWebDavServer(dialog, dbEntry);
                }

                @Override
                public void testServer(GenericServerDialog dialog,
                                      GenericServerDialog.GenericCallback.GenericTestCallback result) {
                    testWebDavServer(dialog, result);
                }
            });
            // The SSL checkbox is pre-checked from the stored entry's isSsl value.
            com.garvelin.cast.dcasu.server.webdav.WebDavServerEntry e = (com.garvelin.cast.dcasu.server.webdav.WebDavServerEntry) s;
            d.setCheckboxes(getSslCheckboxLabels(activity), new Boolean[]{e.isSsl()});
            d.create();
        } else if (s instanceof com.garvelin.cast.dcasu.m3u.M3uServerEntry) {
            // M3U and SMB entries go to their own show methods, which take the typed entry
            // directly.
            showM3uServerDialog(activity, ((com.garvelin.cast.dcasu.m3u.M3uServerEntry) s));
        } else if (s instanceof com.garvelin.cast.dcasu.smb.SmbServerEntry) {
            showSmbServerDialog(activity, (com.garvelin.cast.dcasu.smb.SmbServerEntry) s);
        }
    }

    /**
     * M3U uses its own dialog type and callback; only the address and the title are stored, with
     * no port or credentials.
     */
    public static void showM3uServerDialog(final Activity activity, com.garvelin.cast.dcasu.m3u.M3uServerEntry s) {
        M3uServerDialog dialog = new M3uServerDialog(activity, new M3uServerDialog.M3uCallback() {
            @Override
            public void saveServer(M3uServerDialog dialog,
                                      com.garvelin.cast.dcasu.m3u.M3uServerEntry dbEntry) throws GeneralSecurityException, UnsupportedEncodingException {
                // Editing deletes the old record before saving, and then the M3U manager is
                // refreshed, the same as for the other kinds.
                if (dbEntry != null) {
                    AppDatabase.removeServer(dbEntry);
                }
                AppDatabase.saveM3uServer(dialog.getAddress(), dialog.getTitle());
                ServerRegistry.getInstance().refreshManager(com.garvelin.cast.dcasu.m3u.M3uManager.class);
            }

            @Override
            public void testServer(M3uServerDialog dialog, M3uTestCallback result) {
                String path = dialog.getAddress();
                try {
                    // Validates the playlist through M3uServer.checkPlaylist. Unlike the other
                    // tests, any Exception is caught and reported as a failure with its message.
                    M3uServer.checkPlaylist(activity, path);
                    result.onTestResult(true, null);
                } catch (Exception e) {
                    Log.w(TAG, "Error testing server ", e);
                    result.onTestResult(false,e.getMessage());
                }
            }
        });
        // setServer is called only when editing; a null entry leaves the dialog in add mode.
        if (s != null) {
            dialog.setServer(s);
        }
        dialog.create();
    }

    /**
     * Callback used for SMB in both add and edit: the path field is shown, the port is not used,
     * and requiresCredentials returns false.
     */
    private static class MainAPIsGenericCallback implements GenericServerDialog.GenericCallback {
        /**
         * The entry being edited, or null when adding; getInitialPath reads it.
         */
        private final CredentialedServerInfo s;

        public MainAPIsGenericCallback(CredentialedServerInfo s) {
            this.s = s;
        }

        @Override
        public boolean requiresCredentials(GenericServerDialog addEditServerDialog) {
            return false;
        }

        @Override
        public boolean usesPath() {
            return true;
        }

        @Override
        public boolean usesPort() {
            return false;
        }

        @Override
        public String getInitialPath() {
            // Add mode has no stored entry, so there is no initial path.
            if (s == null) {
                return null;
            }
            // This cast holds because only showSmbServerDialog creates this callback, and it is
            // given either null (add) or an SmbServerEntry (edit).
            return ((com.garvelin.cast.dcasu.smb.SmbServerEntry) s).getPath();
        }

        @Override
        public void saveServer(GenericServerDialog dialog,
                               CredentialedServerInfo dbEntry) throws GeneralSecurityException, UnsupportedEncodingException {
            saveSmbServer(dialog, dbEntry);
        }

        /**
         * Checks the connection through SmbServerManager.checkConnection using the address, path
         * and credentials. Only IOException is caught and reported as a failure; any other
         * exception propagates.
         */
        @Override
        public void testServer(GenericServerDialog dialog,
                              GenericServerDialog.GenericCallback.GenericTestCallback result) {
            try {
                SmbServerManager.checkConnection(dialog.getAddress(),
                        dialog.getPath(),
                        dialog.getUsername(),
                        dialog.getPassword());
                result.onTestResult(true, null);

            } catch (IOException e) {
                Log.w(TAG, "Error testing server ", e);
                result.onTestResult(false,e.getMessage());
            }
        }
    }
}
