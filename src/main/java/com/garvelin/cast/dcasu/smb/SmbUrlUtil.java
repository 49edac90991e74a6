/*
 * Connects a Server2 to an SMB share through jcifs. listDirectory enumerates a folder on the
 * executor, skips printers, pipes, comm devices and names ending in "$/", and reports SmbDirectory
 * and SmbMediaFile entries with ids built by childId. getFileByPath and openStream work on the
 * calling thread through file(). Folder SmbFiles come from createSmbFile with a URL from buildUrl,
 * so the user and password appear both in the URL and in the NTLM credentials. The host,
 * credentials and root path are read from the entry on every call.
 */
package com.garvelin.cast.dcasu.smb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.android.utils.RangeInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * One SMB share (jcifs, SMB1), and the static helpers that build its smb:// addresses. Ids are
 * paths below the host, e.g. "/share/movies/a.mkv"; the root is the configured path.
 */
public class SmbUrlUtil extends Server2 {
    private static final String TAG = SmbUrlUtil.class.getSimpleName();

    /**
     * Kept whole and read on each call, rather than copied into separate fields.
     */
    private final SmbServerEntry entry;

    public SmbUrlUtil(Context context, SmbServerManager manager, SmbServerEntry entry) {
        super(context, manager, entry);
        this.entry = entry;
    }

    /**
     * The folder address "smb://[user[:password]@]host/path/" (jcifs needs the trailing slash on
     * folders). Credentials are escaped; an empty user gives a guest address.
     */
    public static String buildUrl(String host, String user, String password, String path) {
        StringBuilder url = new StringBuilder("smb://");
        if (!TextUtils.isEmpty(user)) {
            // URLEncoder writes a space as "+", which a URL's user part would not read as a space,
            // so escape swaps it for "%20": "dom user" becomes "dom%20user".
            url.append(escape(user));
            // A password is written only after a user name; a password with no user is left out.
            if (!TextUtils.isEmpty(password)) {
                url.append(':').append(escape(password));
            }
            url.append('@');
        }
        url.append(host);
        if (!TextUtils.isEmpty(path)) {
            url.append(path.startsWith("/") ? "" : "/").append(path);
        }
        if (url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        return url.toString();
    }

    private static String escape(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * An SmbFile that signs in with the given user and password (guest when the user is empty).
     */
    public static SmbFile createSmbFile(String url, String user, String password) throws MalformedURLException {
        if (TextUtils.isEmpty(user)) {
            return new SmbFile(url, NtlmPasswordAuthentication.ANONYMOUS);
        }
        // The domain is left null, and a null password is sent as "".
        return new SmbFile(url, new NtlmPasswordAuthentication(null, user, password == null ? "" : password));
    }

    private SmbFile folder(String id) throws MalformedURLException {
        return createSmbFile(buildUrl(entry.getHost(), entry.getUsername(), entry.getPassword(), id),
                entry.getUsername(), entry.getPassword());
    }

    private String rootId() {
        // Only an empty path is replaced by "/"; any other value is used as stored.
        return TextUtils.isEmpty(entry.getPath()) ? "/" : entry.getPath();
    }

    private static String childId(String parentId, String name) {
        // childId("/", "a.mkv") gives "/a.mkv", and childId("/share", "a.mkv") gives
        // "/share/a.mkv". The parent id must have no trailing slash, or the slash is doubled.
        return ("/".equals(parentId) ? "" : parentId) + "/" + name;
    }

    @Override
    public void listDirectory(final DirectoryInfo directory) throws ServerException {
        // jcifs blocks on the network, so the listing runs on the executor and reports through
        // notifyListed or notifyListingFailed.
        DCastApplication.getExecutor2().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ServerEntry> entries = new ArrayList<>();
                    // jcifs reports folder names with a trailing slash, for example "movies/",
                    // which is why hidden shares are matched by "$/".
                    for (SmbFile file : folder(directory.getId()).listFiles()) {
                        String name = file.getName();
                        int type = file.getType();
                        // Printers, pipes and hidden admin shares (C$, IPC$) hold no media.
                        if (type == SmbFile.TYPE_PRINTER || type == SmbFile.TYPE_NAMED_PIPE
                                || type == SmbFile.TYPE_COMM || name.endsWith("$/")) {
                            continue;
                        }
                        if (file.isDirectory()) {
                            // The slash is removed so the title and the id ("/share/movies") carry
                            // none.
                            name = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
                            entries.add(new SmbDirectory(SmbUrlUtil.this, directory, name, childId(directory.getId(), name)));
                        } else {
                            entries.add(new SmbMediaFile(SmbUrlUtil.this, directory, name, childId(directory.getId(), name),
                                    file.lastModified(), file.length(), false));
                        }
                    }
                    notifyListed(directory, entries);
                } catch (IOException e) {
                    Log.w(TAG, "Error listing " + directory.getId(), e);
                    notifyListingFailed(e.getMessage());
                }
            }
        });
    }

    @Override
    public void createFolder(FolderEntry directory) throws ServerException {
        listDirectory(new DirectoryInfo(directory));
    }

    @Override
    public void connect() throws ServerException {
        listDirectory(new DirectoryInfo(null, getRootFolderTitle(), rootId()));
    }

    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) throws ServerException {
        if (currentDirectory.getParent() != null) {
            listDirectory(currentDirectory.getParent());
        } else {
            connect();
        }
    }

    private SmbFile file(String id) throws IOException {
        File path = new File(id);
        String parent = path.getParent();
        return new SmbFile(folder(parent == null ? "/" : parent), path.getName());
    }

    /**
     * The parents are rebuilt from the path, up to the host.
     */
    @Override
    public MediaEntry getFileByPath(String id) throws ServerException {
        try {
            SmbFile file = file(id);
            // A missing path or a folder both end in "Not a file".
            if (!file.exists() || file.isDirectory()) {
                throw new ServerException("Not a file: " + id);
            }
            return new SmbMediaFile(this, DirectoryInfo.parentOf(id), file.getName(), id,
                    file.lastModified(), file.length(), false);
        } catch (IOException e) {
            Log.w(TAG, "Unable to get file " + id, e);
            throw new ServerException("Unable to get file " + id, e);
        }
    }

    /**
     * Reads from fromOffset (negative: from the start) up to toOffset inclusive (negative: to the
     * end), as an HTTP Range asks.
     */
    @Override
    public InputStream openStream(MediaEntry mediaEntry, long fromOffset, final long toOffset) throws ServerException {
        try {
            // A negative fromOffset reads from the first byte.
            final long start = Math.max(fromOffset, 0);
            // Counted from 0, the position the skip to the start below advances.
            InputStream in = new RangeInputStream(new SmbFileInputStream(file(mediaEntry.getId())), 0, toOffset);
            if (start > 0) {
                // For example, fromOffset 100 and toOffset 199 skip the first 100 bytes and leave
                // bytes 100 to 199.
                in.skip(start);
            }
            return in;
        } catch (IOException e) {
            throw toConnectionException(e);
        }
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        // The id holds user, password (or hashPassword's output), host and path; no port is part
        // of it.
        return entry.getUsername() + ":" + (hideSecureInfo ? hashPassword(entry.getPassword()) : entry.getPassword())
                + "@" + entry.getHost() + entry.getPath();
    }

    @Override
    public String getDisplayName2() {
        return entry.buildUrl();
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    @Override
    public void showSettings(BaseActivity activity) {
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }
}
