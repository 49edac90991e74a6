/*
 * Browses and streams files on an SFTP host through sshj. Listing and stat share one SSHClient
 * session and one SFTPClient, each created on first use by getSession and then getChannel, and
 * they call the channel only while holding the session's lock. A listing runs on the RxJava io
 * scheduler and reports back through notifyListed or notifyListingFailed. openStream opens its own
 * session and channel for each stream and closes them when the returned stream is closed, so a
 * playback read never uses the channel that listing uses.
 */
package com.garvelin.cast.dcasu.sftp;

import android.content.Context;
import android.util.Log;

import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.android.utils.RangeInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;

public class SftpServer extends Server2 {

    static final String logTag = SftpServer.class.getName();
    private String host = null;
    private String username = null;
    private String password = null;
    private int port = -1;
    /**
     * Created once by getSession and then shared by listDirectory and getFileByPath; its monitor
     * also serializes their channel calls.
     */
    private SSHClient session = null;
    /**
     * Opened once on the shared session by getChannel; openStream's per-stream channels never go
     * here.
     */
    private SFTPClient sftpClient;
    /**
     * Carries the plain password and is returned by getUniqueIdSuffix only when secure info is not
     * hidden; maskedUrl swaps the password for hashPassword's result, and urlNoPassword drops it
     * for display.
     */
    private String url;
    private final String maskedUrl;
    private final String urlNoPassword;


    public SftpServer(Context context, SftpServerManager manager, SftpServerEntry info, String host, int port, String username, String password) {
        super(context, manager, info);
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.url = "sftp://" + username + ":" + password + "@" + host + ":" + port;
        this.maskedUrl = "sftp://" + username + ":" + hashPassword(password) + "@" + host + ":" + port;
        this.urlNoPassword = "sftp://" + username + "@" + host + ":" + port;
    }

    public SftpServer(Context context, SftpServerManager sshProtocolManager, SftpServerEntry entry) {
        this(context, sshProtocolManager, entry, entry.getHost(), entry.getPort(), entry.getUsername(), entry.getPassword());
    }

    /**
     * Connects, then authenticates; if authentication throws, the connection is dropped before the
     * exception is rethrown, so the caller only ever gets an authenticated session, which it must
     * disconnect itself.
     */
    private static SSHClient createSession(String username, String host, int port, String password) throws IOException {
        HostKeyVerifier verifier = new PromiscuousVerifier();
        SSHClient session = new SSHClient();
        session.addHostKeyVerifier(verifier);
        session.connect(host, port);
        try {
            session.authPassword(username, password);
        } catch (IOException e) {
            session.disconnect();
            throw e;
        }
        return session;
    }

    /**
     * A wrong password or an unreachable host surfaces as the IOException from createSession; a
     * session that reports itself as not connected becomes a ServerException; in every case the
     * session is disconnected in finally.
     */
    public static void testConnection(String hostname, int portNumber, String userName, String password) throws IOException, ServerException {
        SSHClient session = createSession(userName, hostname, portNumber, password);
        try {
            if (!session.isConnected()) {
                throw new ServerException("Unable to connect to " + hostname);
            }
        } finally {
            session.disconnect();
        }
    }

    private static SFTPClient openSftpChannel(SSHClient session)
            throws IOException {
        SFTPClient sftp = session.newSFTPClient();
        return sftp;
    }

    /**
     * Builds the parent chain recursively from the path alone, without contacting the host:
     * /a/b/c.mp3 gives folder b (/a/b), whose parent is a (/a), whose parent is / with an empty
     * title, whose parent is null.
     */
    private static DirectoryInfo parentFolder(String id) {
        DirectoryInfo ret = null;
        File file = new File(id);
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            ret = null;
        } else {
            String parentId = parentFile.getAbsolutePath();
            String title = parentFile.getName();
            ret = new DirectoryInfo(parentFolder(parentId), title, parentId);
        }
        return ret;
    }

    @Override
    public void createFolder(FolderEntry directory) throws ServerException {
        listDirectory(new DirectoryInfo(directory));
    }

    @Override
    public void listDirectory(DirectoryInfo directory) throws ServerException {
        Observable.create(new ObservableOnSubscribe<List<ServerEntry>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ServerEntry>> emitter) throws Exception {
                try {
                    List<ServerEntry> entries = new ArrayList<>();
                    List<RemoteResourceInfo> fileList = null;
                    SSHClient sshSession = getSession();
                    // Only the ls call holds the session lock; the entries are built after it is
                    // released so other callers wait less.
                    synchronized (sshSession) {
                        SFTPClient sftpChannel = getChannel(sshSession);
                        fileList = sftpChannel.ls(directory == null ? "/" : directory.getId());
                    }

                    for (RemoteResourceInfo fileObject : fileList
                    ) {
                        try {
                            String filename = fileObject.getName();
                            // The child id joins the folder id and the name: /music and a.mp3 give
                            // /music/a.mp3; with a null directory the empty parent makes File
                            // resolve the name against the root, giving /a.mp3.
                            String id = new File(directory == null ? "" : directory.getId(), filename).getAbsolutePath();
                            if (fileObject.isDirectory()) {
                                // Skipping . and .. keeps a folder from listing itself and its
                                // parent as children.
                                if (!".".equals(filename) && !"..".equals(filename)) {
                                    entries.add(new FolderEntry(SftpServer.this, directory, filename, id));
                                }
                            } else {
                                entries.add(new SftpFile(SftpServer.this, directory, fileObject.getAttributes(), filename, id));
                            }
                        } catch (ClassCastException exe) {
                            Log.w(logTag, "Error casting " + fileObject, exe);
                            DCastApplication.reportException2(exe);
                        }
                    }
                    emitter.onNext(entries);
                } catch (Throwable ex) {
                    Log.w(logTag, "Error getting ssh session", ex);
                    DCastApplication.reportException2(ex);
                    emitter.onError(ex);
                }
                // Also reached after onError; the emitter drops events after a terminal one, so
                // the observer sees either the error or the list.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).subscribe(new DisposableObserver() {
            @Override
            public void onNext(Object o) {
                onEntries((List<ServerEntry>) o);
            }

            public void onEntries(List<ServerEntry> serverEntries) {
                notifyListed(directory, serverEntries);
            }

            @Override
            public void onError(Throwable throwable) {
                // Listeners get only the exception's message, which may be null.
                notifyListingFailed(throwable.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Callers already hold the session lock, and Java monitors are reentrant, so taking it again
     * here does not block; the lock keeps two threads from each opening a channel.
     */
    private SFTPClient getChannel(SSHClient session) throws IOException {
        synchronized (session) {
            if (sftpClient == null) {
                sftpClient = openSftpChannel(session);
            }
            return sftpClient;
        }
    }

    /**
     * Synchronized on the server object so concurrent first calls create one session; if
     * createSession throws, the field stays null and the next call tries again.
     */
    private synchronized SSHClient getSession() throws IOException {
        if (session == null) {
            session = createSession(username, host, port, password);
        }
        return session;
    }

    @Override
    public void connect() throws ServerException {
        // Connecting just lists "/" under the root folder title; success or failure reaches
        // listeners only through the listing callbacks.
        listDirectory(new DirectoryInfo(null, getRootFolderTitle(), "/"));
    }


    @Override
    public void showSettings(BaseActivity activity) {
        //Do nothing
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_sftps_24px;
    }

    @Override
    public String getDisplayName2() {
        return urlNoPassword;
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        return (hideSecureInfo) ? maskedUrl : url;
    }

    // Lists the parent directory, or the root when there is no parent
    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) throws ServerException {
        if (currentDirectory.getParent() != null) {
            listDirectory(currentDirectory.getParent());
        } else {
            connect();
        }
    }

    @Override
    public MediaEntry getFileByPath(String path) throws ServerException {
        try {
            SSHClient sshSession = getSession();
            FileAttributes attributes = null;
            synchronized (sshSession) {
                SFTPClient sftpChannel = getChannel(sshSession);
                attributes = sftpChannel.stat(path);
            }
            if (attributes == null) {
                throw new ServerException("Invalid file " + path);
            }
            DirectoryInfo parent = parentFolder(path);
            return new SftpFile(this, parent, attributes, new File(path).getName(), path);
        } catch (IOException e) {
            Log.w(logTag, "Error getting file " + path, e);
            throw new ServerException("Error getting file " + path, e);
        }
    }

    @Override
    public InputStream openStream(MediaEntry currentFile, long startFrom, long endAt) throws ServerException {
        try {
            SSHClient newSession = createSession(username, host, port, password);
            SFTPClient newChannel = openSftpChannel(newSession);
            RemoteFile handle = newChannel.open(currentFile.getId(), EnumSet.of(OpenMode.READ));
            long startOffset;
            if (startFrom < 0) {
                startOffset = 0;
            } else {
                startOffset = startFrom;
            }
            // endAt is the last byte wanted (inclusive), as in an HTTP Range; negative reads to the end.
            InputStream in = handle.new RemoteFileInputStream(startOffset) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } catch (Throwable ex) {
                        Log.w(logTag, "Error closing stream", ex);
                    } finally {
                        try {
                            handle.close();
                        } catch (Throwable e) {
                            Log.w(logTag, "Error closing handle", e);
                        }
                    }
                    try {
                        newChannel.close();
                    } catch (Throwable ex) {
                        Log.w(logTag, "Error closing channel", ex);
                        DCastApplication.reportException2(ex);
                    }
                    try {
                        newSession.disconnect();
                    } catch (Throwable ex) {
                        Log.w(logTag, "Error closing session", ex);
                    }
                }
            };
            // RangeInputStream gets the same start offset the remote read began at, and the result
            // is buffered in 1 MiB (1024 × 1024 byte) blocks to cut round trips.
            return new BufferedInputStream(new RangeInputStream(in, startOffset, endAt), 1048576);
        } catch (IOException e) {
            // An IOException from connecting, authenticating or opening the file is turned into
            // the exception built by toConnectionException.
            throw toConnectionException(e);
        }
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }
}
