/*
 * Connects to one configured FTP or FTPS server. A single stored client is created lazily by
 * obtainClient and is probed, and logged in again if needed, before each reuse; it serves the
 * directory listings. File lookups and streams each get a fresh client of their own, which is
 * closed when they finish. connect, listDirectory and deleteDirectory all route through
 * createFolder, which lists a directory on a background executor and reports the result through
 * notifyListed or notifyListingFailed.
 */
package com.garvelin.cast.dcasu.server.ftp;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.StreamUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpServer extends Server2 {
    private static final String TAG = FtpServer.class.getName();

    /**
     * The shared listing client, stored only by obtainClient(false) and reached through the
     * synchronized getClient.
     */
    private FTPClient client;
    private boolean passive = false;
    /**
     * These initial values are replaced by the constructor from the stored configuration.
     */
    private boolean implicit = true;
    private String protocol = null;
    private boolean ftps = false;
    private String host = null;
    private String username = null;
    private String password = null;
    private int port = 21;
    private final boolean anonymous;

    public FtpServer(final Context context, final ProtocolManagerBase base, final FtpServerConfig userServer) {
        super(context, base, userServer);
        host = userServer.getHost();
        port = userServer.getPort();
        username = userServer.getUsername();
        password = userServer.getPassword();
        protocol = userServer.getProtocol();
        ftps = userServer.isFtps();
        implicit = userServer.isImplicit();
        passive = userServer.isPassive();
        anonymous = userServer.isAnonymous();
        // An anonymous server with no username uses the conventional "anonymous" login with an
        // empty password. A non-empty username is kept even when the anonymous flag is set.
        if (anonymous && TextUtils.isEmpty(username)) {
            username = "anonymous";
            password = "";
        }
    }

    /**
     * Returns false when the greeting reply is not a positive completion or the server rejects the
     * credentials. IllegalArgumentException is reported and treated as a failed login, while an
     * IOException propagates to the caller.
     */
    private static boolean tryLogin(final FTPClient client, final String host, final int port, final String username, final String password, final boolean passive) throws IOException {
        try {
            client.connect(host, port);
            client.setKeepAlive(true);
            // Passive mode is chosen after connecting, since connecting resets the client's data
            // connection mode.
            if (passive) {
                client.enterLocalPassiveMode();
            }
            if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                return client.login(username, password);
            }
        } catch (IllegalArgumentException ex) {
            AppLogger.reportException(ex);
            Log.w(TAG, ex);
        }
        return false;
    }

    /**
     * Checks a set of settings by logging in with a client built the same way as obtainClient
     * builds one. It throws ServerException when the login is refused.
     */
    public static void login(String hostname, int port, String user, String password, String protocol, boolean isFTPS, boolean implicit, boolean passive) throws IOException, ServerException {
        FTPClient client;
        if (isFTPS) {
            client = new FTPSClient(protocol, implicit);
        } else {
            client = new FTPClient();
        }
        if (!tryLogin(client, hostname, port, user, password, passive)) {
            throw new ServerException("Unable to log in");
        }
    }

    /**
     * Synchronizing on this server ensures that concurrent listings cannot both create the shared
     * client.
     */
    protected synchronized FTPClient getClient() throws IOException {
        return obtainClient(false);
    }

    @Override
    public MediaEntry getFileByPath(final String fileName) throws ServerException {
        // For example, "/music/a.mp3" is looked up in "/music" on a separate client. Its parent
        // chain is then built from the path alone, without contacting the server.
        File f = new File(fileName);
        File parent = f.getParentFile();
        try {
            FTPFile found = findFile(fileName);
            if (found == null) {
                throw new ServerException("Unable to get ftp file " + fileName);
            }
            return new FtpFile(found, this, fileName, getDirectoryInfo(parent), f.getName());
        } catch (IOException e) {
            Log.w(TAG, "Unable to get ftp file " + fileName, e);
            throw new ServerException("Unable to get ftp file " + fileName, e);
        }
    }

    @NonNull
    public DirectoryInfo getDirectoryInfo(final File parent) throws ServerException {
        DirectoryInfo parentInfo;
        File parentParent = parent.getParentFile();
        if (parentParent != null) {
            parentInfo = new DirectoryInfo(getDirectoryInfo(parentParent), parent.getName(), parent.getAbsolutePath());
        } else {
            parentInfo = new DirectoryInfo(null, parent.getName(), parent.getAbsolutePath());
        }
        return parentInfo;
    }

    @Override
    public void createFolder(final FolderEntry directory) throws ServerException {
        // Despite its name, this method lists the given directory. The error and directory fields
        // carry state from the background listing to onPostExecute on the main thread.
        AsyncTask<FolderEntry, Void, List<ServerEntry>> listTask = new AsyncTask<FolderEntry, Void, List<ServerEntry>>() {
            public ServerException error = null;
            private FolderEntry directory = null;

            @Override
            protected List<ServerEntry> doInBackground(FolderEntry... voids) {
                return listInBackground(voids);
            }

            protected List<ServerEntry> listInBackground(FolderEntry... params) {
                List<ServerEntry> serverEntries = null;
                try {
                    directory = params[0];
                    serverEntries = ((FtpDirectory) directory).listEntries();
                } catch (ServerException e) {
                    Log.w(TAG, "Error listing files for " + directory.getId(), e);
                    error = e;
                }
                return serverEntries;
            }

            @Override
            protected void onPostExecute(List<ServerEntry> serverEntries) {
                showEntries(serverEntries);
            }

            protected void showEntries(List<ServerEntry> serverEntries) {
                super.onPostExecute(serverEntries);
                // The error field is set only in the catch block, so when it is null the listing
                // succeeded and serverEntries came from listEntries.
                if (error == null) {
                    notifyListed(new DirectoryInfo(directory), serverEntries);
                } else {
                    notifyListingFailed(error.getMessage());
                }
            }
        };
        listTask.executeOnExecutor(DCastApplication.getExecutor2(), directory);
    }

    /**
     * With false, the stored client is reused, or created and stored. With true, a new client is
     * always built and is not stored, so the caller must release it with closeClient.
     */
    protected FTPClient obtainClient(boolean createNewClientEvenIfOldExists) throws IOException {
        FTPClient tmp = client;
        boolean isNew = false;
        if (tmp == null || createNewClientEvenIfOldExists) {
            if (ftps) {
                tmp = new FTPSClient(protocol, implicit);
            } else {
                tmp = new FTPClient();
            }
            // The control encoding is set before the client connects, so that non-ASCII paths are
            // sent as UTF-8.
            tmp.setControlEncoding("UTF-8");
            if (!createNewClientEvenIfOldExists) {
                client = tmp;
            }
            isNew = true;
        }
        ensureConnected(tmp, isNew);
        return tmp;
    }

    /**
     * A new client logs in straight away. A reused client is probed with a directory listing; if
     * the probe fails with an IOException, the client is disconnected and logged in again. The
     * probe costs one round trip each time the client is reused.
     */
    private void ensureConnected(FTPClient tmp, boolean isNew) throws IOException {
        boolean loggedIn = true;
        if (isNew) {
            loggedIn = tryLogin(tmp, host, port, username, password, passive);
        } else {
            // Probe the existing connection and log in again if it has dropped
            try {
                tmp.listDirectories();
            } catch (IOException ex) {
                tmp.disconnect();
                loggedIn = tryLogin(tmp, host, port, username, password, passive);
            }
        }
        // A refused login leaves the client disconnected, so a stored client is probed and logged
        // in again on its next use instead of being used unauthenticated.
        if (!loggedIn) {
            String reply = tmp.getReplyString();
            tmp.disconnect();
            throw new IOException("Unable to log in: " + reply);
        }
    }

    @Override
    public void listDirectory(final DirectoryInfo directory) throws ServerException {
        // The DirectoryInfo is wrapped in an FtpDirectory with the same id, so that it can be
        // listed.
        createFolder(new FtpDirectory(this, directory.getParent(), directory.getTitle(), directory.getId()));
    }

    @Override
    public void connect() throws ServerException {
        // Connecting means listing the root "/" on a background thread.
        createFolder(new FtpDirectory(this, null, getRootFolderTitle(), "/"));
    }

    @Override
    public void showSettings(BaseActivity activity) {
    }

    @Override
    public String getDisplayName2() {
        // Gives, for example, "anonymous@host:21" for a default anonymous server.
        return username + "@" + host + ":" + port;
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    @Override
    public int getIconResId() {
        return ftps ? R.drawable.ic_sftps_24px : R.drawable.ic_ftp_24px;
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        // The plain password is part of the id unless hideSecureInfo is set, in which case
        // hashPassword replaces it.
        String p = password;
        if (hideSecureInfo) {
           p = hashPassword(password);
        }
        return username + ":" + p + "@" + host + ":" + port;
    }

    @Override
    public void deleteDirectory(final DirectoryInfo currentDirectory) throws ServerException {
        // Re-lists the parent directory, or the root when there is no parent. Apart from that
        // listing, no FTP command is sent here.
        if (currentDirectory.getParent() != null) {
            listDirectory(currentDirectory.getParent());
        } else {
            connect();
        }
    }

    @Override
    public InputStream openStream(final MediaEntry serverFile, final long startFrom, final long end) throws ServerException {
        final String fileName = serverFile.getId();
        Log.i(TAG, "Going to connect to ftp server for  " + fileName);
        Log.i(TAG, "With a start of " + startFrom);
        try {
            // Each stream gets its own client, so a long transfer does not block the shared
            // listing client and several streams can be open at once.
            FTPClient client = obtainClient(true);
            client.setBufferSize(1024*32);
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // The restart offset is sent with the next retrieve, so the server starts sending at
            // byte startFrom. For example, 1048576 skips the first MiB.
            client.setRestartOffset(startFrom);
            final InputStream in = client.retrieveFileStream(fileName);
            // A null stream means the server refused the transfer. The reply text is read before
            // the client is closed, because closing would lose it.
            if (in == null) {
                String reply = client.getReplyString();
                closeClient(client);
                throw new ServerException("Unable to open ftp file " + fileName + ": " + reply);
            }

            // Closing this stream also shuts down the dedicated client it was read from
            InputStream mine = new InputStream() {
                @Override
                public int read() throws IOException {
                    return in.read();
                }

                @Override
                public int read(byte[] b) throws IOException {
                    return in.read(b);
                }

                @Override
                public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                    return in.read(buffer, byteOffset, byteCount);
                }

                @Override
                public void close() throws IOException {
                    // The data stream is closed first, then the control connection is aborted,
                    // logged out and disconnected.
                    StreamUtils.closeQuietly(in);
                    closeClient(client);
                }

                @Override
                public int available() throws IOException {
                    return in.available();
                }

                @Override
                public boolean markSupported() {
                    return in.markSupported();
                }

                @Override
                public void mark(int readlimit) {
                    in.mark(readlimit);
                }

                @Override
                public synchronized void reset() throws IOException {
                    in.reset();
                }

                @Override
                public long skip(long byteCount) throws IOException {
                    return in.skip(byteCount);
                }
            };
            return mine;
        } catch (IOException e) {
            // toConnectionException converts the IOException, and the result is thrown as a
            // ServerException.
            throw toConnectionException(e);
        }
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    /**
     * Each of the three steps has its own try block, so a failing abort or logout still lets the
     * socket be disconnected. The abort interrupts any transfer that is still running.
     */
    private void closeClient(FTPClient client) {
        try {
            client.abort();
        } catch (Throwable ex) {
            Log.w(TAG, "Error aborting client.", ex);
        }
        try {
            client.logout();
        } catch (Throwable ex) {
            Log.w(TAG, "Error closing client.", ex);
        }
        try {
            client.disconnect();
        } catch (Throwable ex) {
            Log.w(TAG, "Error closing client.", ex);
        }
    }

    /**
     * Lists the parent directory on a fresh client and returns the first entry whose name matches
     * exactly, comparing case-sensitively, or null when there is no match. The client is closed in
     * the finally block, even when the listing throws.
     */
    protected FTPFile findFile(String fileName) throws IOException {
        FTPClient tmp = obtainClient(true);
        try {
            File f = new File(fileName);
            FTPFile[] files = tmp.listFiles(f.getParentFile().getAbsolutePath());
            FTPFile match = null;
            String name = f.getName();
            for (FTPFile currentFile : files) {
                if (currentFile.getName().equals(name)) {
                    match = currentFile;
                    break;
                }
            }
            return match;
        } finally {
            closeClient(tmp);
        }
    }
}
