package com.garvelin.cast.dcasu.server;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garvelin.android.utils.HashUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.gdrive.UserServer;
import com.garvelin.cast.dcasu.servers.account.AccountServerInfo;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Server2 {
    private static final String TAG = Server2.class.getName();
    private final Context context;
    private final ProtocolManagerBase protocolManager;
    private final ServerInfo serverInfo;

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public Server2(Context context, ProtocolManagerBase protocolManager, ServerInfo serverInfo) {
        this.context = context;
        this.protocolManager = protocolManager;
        this.serverInfo = serverInfo;
    }

    /**
     * hideSecureInfo selects the masked variant used in per-file ids (getFileUniqueId); equality
     * and server lookup use the unmasked variant.
     */
    protected abstract String getUniqueIdSuffix(boolean hideSecureInfo);

    public abstract String getDisplayName2();

    public abstract String getHostAddress();

    public abstract void deleteDirectory(DirectoryInfo directory) throws ServerException;

    public Context getContext() {
        return context;
    }

    @NonNull
    public String getRootFolderTitle() {
        return getContext().getString(R.string.root_folder_title);
    }

    public ServerException toConnectionException(final IOException e) {
        Log.w(TAG, "Error starting connection.", e);

        // Logs the cause and wraps it in a ServerException with a generic localized message for
        // display.
        return new ServerException(getContext().getString(R.string.error_connecting_to_server_generic_error_message), e);
    }

    public abstract MediaEntry getFileByPath(String id) throws ServerException;

    public abstract void listDirectory(DirectoryInfo parent) throws ServerException;

    @DrawableRes
    public int getIconResId() {
        return R.drawable.ic_ftp_24px;
    }

    public int getColorResId() {
        return R.color.white;
    }

    /**
     * Address of a remote picture for the server list; null keeps the icon of getIconResId.
     */
    public String getImageAddress() {
        return null;
    }

    /**
     * Saved servers are deleted from the database and account servers are logged out; servers
     * found on the network or on the device cannot be removed.
     */
    public boolean isRemovable() {
        return serverInfo instanceof IdentifiedServerInfo || serverInfo instanceof AccountServerInfo;
    }

    /**
     * Saved servers reopen their add-server dialog; a Google Drive account has none.
     */
    public boolean isEditable() {
        return serverInfo instanceof IdentifiedServerInfo && !(serverInfo instanceof UserServer);
    }

    public void notifyListed(DirectoryInfo directory, List<ServerEntry> files) {
        ServerRegistry.getInstance().notifyListed(this, directory, files);
    }

    public void notifyListingFailed(String errorMessage) {
        ServerRegistry.getInstance().notifyListingFailed(this, errorMessage);
    }

    public ProtocolManagerBase getProtocolManager() {
        return protocolManager;
    }

    public final String getUniqueId(boolean hideSecureInfo) {
        // Final, so that equals, hashCode and ProtocolManagerBase.findServer all see the same id
        // for a given server.
        return protocolManager.getUriPrefix() + getUniqueIdSuffix(hideSecureInfo);
    }

    public abstract void showSettings(BaseActivity activity);

    public abstract boolean requiresLogin();

    public abstract void createFolder(FolderEntry newFolder) throws ServerException;

    public abstract void connect() throws ServerException;

    public String getDirectoryJson(DirectoryInfo directory) {
        return entryToJson(directory);
    }

    public DirectoryInfo parseDirectory(String directoryJson) {
        return DirectoryInfo.fromJson(directoryJson);
    }

    /**
     * Writes the whole parent chain recursively, in the shape DirectoryInfo.fromJson reads;
     * returns null if building the JSON fails.
     */
    public String entryToJson(DirectoryInfo directory) {
        try {
            JSONObject json = toJsonObject(directory.getId(), directory.getTitle(), directory.getParent());

            return json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "Error creating json ", e);
        }

        return null;
    }

    private JSONObject toJsonObject(String id, String displayName, DirectoryInfo parent) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        // org.json drops a key whose value is null, so an untitled folder is written without
        // "displayName", and DirectoryInfo.fromJsonObject accepts that.
        json.put("displayName", displayName);

        if (parent != null) {
            json.put("parent", toJsonObject(parent.getId(), parent.getTitle(), parent.getParent()));
        }

        return json;
    }

    @Override
    public boolean equals(Object server) {
        boolean ret = false;

        if (server instanceof Server2) {
            Server2 anotherServer = (Server2) server;

            // Servers of any subclass are equal when their unmasked unique ids match.
            ret = anotherServer.getUniqueId(false).equals(getUniqueId(false));
        }

        return ret;
    }

    @Override
    public int hashCode() {
        return getUniqueId(false).hashCode();
    }

    public String getHashedUniqueId() throws ServerException {
        // Returns null rather than throwing when hashing fails, because calculateSha1 catches the
        // error.
        return getProtocolManager().calculateSha1(getUniqueId(false));
    }

    public String getFileUniqueId(MediaEntry file) {
        String filePath = file.getId();

        // A leading slash is forced so that the server id and the path stay separated: id
        // "movies/a.mkv" becomes the masked unique id followed by "/movies/a.mkv".
        if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }

        return getUniqueId(true) + filePath;
    }

    protected String hashPassword(String password) {
        String ret = null;
        try {
            // A null password stays null; if SHA-1 hashing throws, the result falls back to
            // HashUtils.simpleHash turned into text.
            ret = password == null ? null : HashUtils.sha1(password);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.w(TAG, "Error hashing", e);
            DCastApplication.reportException2(e);
            ret = String.valueOf(HashUtils.simpleHash(password));
        }

        return ret;
    }

    public abstract InputStream openStream(MediaEntry mediaEntry, long fromOffset, long toOffset) throws ServerException;

    public void ensureConnected() throws ServerException {
        // Calls connect every time by default; a subclass can override this to skip reconnecting
        // when it is already connected.
        connect();
    }

    public boolean isServerAvailable() {
        return serverInfo.isAvailable();
    }
}
