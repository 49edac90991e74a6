/*
 * Connects the app to a Dropbox account through the Dropbox SDK. It owns the encrypted access
 * token in private preferences, one static client shared by every instance, and the browsing,
 * metadata and download calls made with that client. Linking goes through setAuthPending and then
 * finishAuth, which encrypts and saves the token, refreshes the manager and rebuilds the client;
 * logout removes the token and revokes it in the background. Directory listings run on the app
 * executor and report through notifyListed or notifyListingFailed, turning each file into a
 * DropboxFile that holds a temporary link.
 */
package com.garvelin.cast.dcasu.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxDownloadStyleBuilder;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.crypto.CryptoUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.ApiKeys;
import com.garvelin.cast.dcasu.playback.AppSettings2;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerInfo;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.standin.DropboxHostSetting;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class DropboxServer extends Server2 {
    private static final String TAG2 = DropboxServer.class.getName();
    private static DbxRequestConfig requestConfig;
    /**
     * Shared by every instance and by the static helpers. It stays null until a non-empty
     * decrypted token is loaded, and it is cleared only after a successful revoke in logout.
     */
    private static DbxClientV2 client;
    /**
     * Lets finishAuth take a token only after a link was requested; it is cleared as soon as a
     * token arrives.
     */
    private static boolean authPending = false;

    /**
     * Static, so each new instance overwrites the name that every instance returns; if the lookup
     * fails, the previous value is kept.
     */
    protected static String displayName = "Dropbox";
    private DropboxManager manager = null;
    /**
     * Unique-id suffix; it becomes the fixed string "dropboxuniqueid" when the account lookup
     * fails.
     */
    private String accountEmail;

    /**
     * Both account lookups block on the network, so this constructor should run off the UI thread,
     * as the manager's refresh does.
     */
    public DropboxServer(Context applicationContext, DropboxManager protocolManagerBase, ServerInfo dropboxAccount) {
        super(applicationContext, protocolManagerBase, dropboxAccount);
        manager = protocolManagerBase;
        try {
            FullAccount currentAccount = getDbxClient().users().getCurrentAccount();
            Name name = currentAccount.getName();
            displayName = name.getDisplayName();
        } catch (DbxException e) {
            Log.w(TAG2, "Unable to get dropbox displayName", e);
            DCastApplication.logException(e);
        }
        try {
            // The account is fetched a second time for the email, so each failure is logged on its
            // own and only the email gets a fallback.
            FullAccount currentAccount = getDbxClient().users().getCurrentAccount();
            accountEmail = currentAccount.getEmail();
        } catch (DbxException e) {
            Log.w(TAG2, "Error getting dropbox info.", e);
            DCastApplication.logException(e);
            accountEmail = "dropboxuniqueid";
        }

    }

    /**
     * Needs both a non-empty stored token and an already built client. The token is checked only
     * for presence, not decrypted, and a token alone does not count as linked.
     */
    public static boolean isLinked(Context context) {
        String token = getPrefs(context).getString("app.dropbox.tk", null);
        return !TextUtils.isEmpty(token) && client != null;
    }

    public static DbxClientV2 getClient(Context applicationContext) {
        return createClient(applicationContext, false);
    }

    /**
     * Builds the client lazily and caches it statically; forceCreation rebuilds it. If the token
     * is missing or fails to decrypt, the request config is still replaced, but client keeps its
     * old value, which may be null.
     */
    public static DbxClientV2 createClient(Context applicationContext, boolean forceCreation) {
        if (client == null || forceCreation) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (AppConfig.isDebug()) {
                builder.networkInterceptors().add(new StethoInterceptor());
            }

            // User agent is the app name, a slash and the version name, for example "Name/1.2".
            String userAgent = applicationContext.getString(R.string.app_name) + "/" + AppConfig.getVersionName(applicationContext);
            requestConfig = DbxRequestConfig.newBuilder(userAgent)
                    // Dropbox itself, unless the dropbox.host setting points the SDK at a stand-in.
                    .withHttpRequestor(DropboxHostSetting.requestor(new OkHttp3Requestor(builder.build())))
                    .build();

            String accessToken = loadToken(applicationContext);
            if (!TextUtils.isEmpty(accessToken)) {
                client = new DbxClientV2(requestConfig, accessToken, DropboxHostSetting.host());
                if (client == null) {
                    throw new IllegalStateException("Client not initialized.");
                }
            }
        }
        return client;
    }

    /**
     * Returns the decrypted token, or null when nothing is stored or decryption throws; the
     * failure is logged and reported, not rethrown.
     */
    @Nullable
    private static String loadToken(Context applicationContext) {
        String encToken = readToken(applicationContext);
        String token = null;
        if (encToken != null) {
            try {
                token = CryptoUtils.decrypt(ApiKeys.secretKey, ApiKeys.keyBytes, encToken);
            } catch (Throwable th) {
                Log.w(TAG2, th);
                AppLogger.reportException(th);
            }
        }
        return token;
    }

    public static void setAuthPending(boolean b) {
        authPending = b;
    }

    /**
     * Does nothing unless a link is pending and the SDK holds an OAuth2 token. The pending flag is
     * cleared before saving, so a second call does not store the same token again.
     */
    public static void finishAuth(BaseActivity activity) {
        if (authPending) {
            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                authPending = false;
                try {
                    String encodeString = CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, accessToken);
                    // Save auth token to SharedPreferences
                    saveToken(encodeString, activity);
                    ServerRegistry.getInstance().refreshManager(DropboxManager.class);
                    // forceCreation replaces any client built from an earlier token.
                    createClient(activity, true);
                } catch (Throwable th) {
                    Log.w(TAG2, "Unable to authenticate dropbox", th);
                    activity.getDCastApplication().reportException(th);
                    DialogUtils.showErrorDialog(activity, activity.getString(R.string.generic_error_dialog_title), activity.getString(R.string.unable_to_link_dropbox_account_dialog_error_message_start, th.getMessage()));
                }
            }
        }
    }

    /**
     * Removes any value stored under the same key in the general app settings, then reads only the
     * private preferences; the removed value is discarded, not moved over.
     */
    private static String readToken(Context context) {
        SharedPreferences appPrefs = AppSettings2.getPrefs(context);
        String unenc = appPrefs.getString("app.dropbox.tk", null);
        SharedPreferences pref = getPrefs(context);
        if (unenc != null) {
            AppSettings2.remove(context, "app.dropbox.tk");
        }
        return pref.getString("app.dropbox.tk", null);
    }

    private static void saveToken(String accessToken, Context context) {
        SharedPreferences pref = getPrefs(context);
        pref.edit().putString("app.dropbox.tk", accessToken).apply();
    }

    /**
     * Private preferences file "dbx" that holds only the encrypted token.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("dbx", Context.MODE_PRIVATE);
    }

    public static void logout(final Context context) {
        AppSettings2.getEditor(context).remove("app.dropbox.tk").commit();
        SharedPreferences pref = getPrefs(context);
        // Both copies are removed with commit, synchronously, before the revoke starts.
        pref.edit().remove("app.dropbox.tk").commit();

        // The revoke is a network call, so it runs on the app executor. Only on success is the
        // static client cleared and every manager refreshed on the UI thread. If the revoke fails,
        // the client stays set, but isLinked already returns false because the token is gone.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    DropboxServer.getClient(context).auth().tokenRevoke();
                    client = null;
                    UiUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ServerRegistry.getInstance().refreshAll();
                        }
                    });
                } catch (DbxException e) {
                    AppLogger.reportException(e);
                    Log.w(TAG2, e);
                }
            }
        };
        AppLogger.getApp().getExecutor().execute(r);
    }

    /**
     * Decrypts the token to check it, so a stored token that cannot be decrypted counts as absent.
     */
    public static boolean hasToken(Context context) {
        return !TextUtils.isEmpty(loadToken(context));
    }

    public DbxClientV2 getDbxClient() {
        return client;
    }

    @Override
    public void createFolder(FolderEntry currentFolderEntry) throws ServerException {
        DirectoryInfo directory = new DirectoryInfo(currentFolderEntry);
        listDirectory(directory);
    }

    @Override
    public void listDirectory(final DirectoryInfo directory) throws ServerException {
        Thread chooserLoader = new Thread() {
            @Override
            public void run() {
                String directoryID = directory.getId();

                // The Dropbox API addresses the root folder by an empty path, so "/" is mapped to
                // "".
                if ("/".equals(directoryID)) {
                    directoryID = "";
                }

                try {
                    DbxClientV2 dbxapi = getDbxClient();
                    if (dbxapi == null) {
                        DCastApplication.logException(new NullPointerException("dbxapi is null!"));
                        notifyListingFailed(getContext().getString(R.string.dropbox_api_generic_error));
                    } else {
                        // listFolder returns results in pages. Each page's cursor fetches the next
                        // page until getHasMore is false, so all entries are gathered before any
                        // are reported.
                        ListFolderResult folder = dbxapi.files().listFolder(directoryID);
                        List<Metadata> entries = new ArrayList<Metadata>(folder.getEntries());
                        while (folder.getHasMore()) {
                            folder = dbxapi.files().listFolderContinue(folder.getCursor());
                            entries.addAll(folder.getEntries());
                        }
                        List<ServerEntry> retEntries = new ArrayList<ServerEntry>();
                        for (Metadata entry : entries) {
                            // Each file costs one temporary-link request in toFile, so a folder of
                            // 50 files makes 50 extra calls. Folders use their display path as id,
                            // and any other metadata subtype is logged, reported and skipped.
                            if (entry instanceof FileMetadata) {
                                DropboxFile file = toFile((FileMetadata) entry, directory);
                                retEntries.add(file);
                            } else if (entry instanceof FolderMetadata) {
                                FolderMetadata newFolder = (FolderMetadata) entry;
                                FolderEntry sambaFolderEntry = new FolderEntry(DropboxServer.this, directory, newFolder.getName(), newFolder.getPathDisplay());
                                retEntries.add(sambaFolderEntry);
                            } else {
                                Log.w(TAG2, "Unexpected metadata type " + entry);
                                AppLogger.reportException(new Exception("Unexpected metadata " + entry));
                            }

                        }
                        notifyListed(directory, retEntries);
                    }
                } catch (DbxException e) {
                    Log.w(TAG2, "Error browsing directory " + directoryID, e);
                    DCastApplication.logException(e);
                    notifyListingFailed(e.getMessage());
                }

            }
        };
        chooserLoader.setDaemon(true);
        DCastApplication.getExecutor2().execute(chooserLoader);
    }

    @NonNull
    public DropboxFile toFile(FileMetadata newFile, DirectoryInfo directory) {
        long lastModified = -1;

        try {
            //Make sure I get the newer date
            long curDate = newFile.getClientModified().getTime();
            if (newFile.getServerModified().getTime() > curDate) {
                curDate = newFile.getServerModified().getTime();
            }
            lastModified = curDate;
        } catch (Throwable th) {
            Log.w(TAG2, "Error parsing dropbox date", th);
            DCastApplication.logException(th);
        }

        long length = newFile.getSize();
        String fileAddress = null;
        try {
            DbxClientV2 dbxClient = getDbxClient();
            if (dbxClient != null) {
                GetTemporaryLinkResult media = dbxClient.files().getTemporaryLink(newFile.getPathDisplay());
                fileAddress = media.getLink();
            } else {
                Log.w(TAG2, "Null dbxclient");
                AppLogger.reportException(new NullPointerException("Null dbx client"));
            }
        } catch (DbxException e) {
            Log.w(TAG2, "Unable to get media file for " + newFile, e);
            DCastApplication.logException(e);
        }

        return new DropboxFile(this, directory, newFile.getName(), newFile.getPathDisplay(), lastModified, length, fileAddress);
    }

    @Override
    public void connect() throws ServerException {
        // The root has no parent and the id "/", which listDirectory maps to the empty root path.
        DirectoryInfo home = new DirectoryInfo(null, getRootFolderTitle(), "/");
        listDirectory(home);
    }

    @Override
    public void showSettings(BaseActivity currentActivity) {

    }

    @Override
    public String getDisplayName2() {
        return displayName;
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_dropbox_24px;
    }

    @Override
    public int getColorResId() {
        return R.color.dropbox_blue;
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        return accountEmail;
    }

    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) throws ServerException {
        DirectoryInfo parentDir = currentDirectory.getParent();
        if (parentDir != null) {
            listDirectory(parentDir);
        } else {
            connect();
        }
    }

    @Override
    public MediaEntry getFileByPath(String filepath) throws ServerException {
        FileMetadata newFile;
        try {
            Metadata metadata = getDbxClient().files().getMetadata(filepath);
            newFile = (FileMetadata)metadata;
        } catch (DbxException e) {
            Log.w(TAG2, "Error getting dbx file " + filepath, e);
            DCastApplication.logException(e);
            throw new ServerException("Unable to retrieve file", e);
        }
        String parentPath = new File(filepath).getParent();
        DirectoryInfo directory = buildDirectory(parentPath);
        return toFile(newFile, directory);
    }

    /**
     * Builds the whole parent chain by recursing up to the filesystem root. For "/Music", the
     * recursive call on "/" yields a root with a null parent, an empty name and the path "/"; the
     * result is then DirectoryInfo(root, "Music", "/Music").
     */
    public DirectoryInfo buildDirectory(String absolutePath) {
        File me = new File(absolutePath);
        File parentFile = me.getParentFile();
        DirectoryInfo parent = null;
        if (parentFile == null) {
            parent = new DirectoryInfo(null, me.getName(), me.getAbsolutePath());
        } else {
            parent = new DirectoryInfo(buildDirectory(parentFile.getAbsolutePath()), me.getName(), me.getAbsolutePath());
        }
        return parent;
    }

    @Override
    public InputStream openStream(MediaEntry currentFile, long skip, long size) throws ServerException {
        // skip and size are the first and last byte wanted (inclusive), as in an HTTP Range; a
        // negative skip downloads the whole file.
        try {
            DbxDownloadStyleBuilder<FileMetadata> download = getDbxClient().files().downloadBuilder(currentFile.getId());
            if (skip >= 0) {
                // For example, skip 100 and size 199 request 100 bytes starting at offset 100,
                // which are bytes 100 to 199. A negative size reads from skip to the end of the
                // file.
                download = size >= 0 ? download.range(skip, size - skip + 1) : download.range(skip);
            }
            return download.start().getInputStream();
        } catch (DbxException e) {
            Log.w(TAG2, "Unable to download " + currentFile.getId(), e);
            throw new ServerException("Unable to download " + currentFile.getId(), e);
        }
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }
}
