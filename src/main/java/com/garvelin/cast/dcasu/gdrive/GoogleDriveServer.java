/*
 * Browses one Drive account and streams its files for playback. Listings run on the shared
 * background executor: on first use they build the Drive client from the credential, then page
 * through the Drive files query, turning folders into FolderEntry and other files into DriveFile,
 * and report the result through notifyListed or notifyListingFailed. The credential is only
 * assigned in showSettings, so the client built on first listing uses whatever credential is held
 * at that moment. Playback builds a URL that carries a freshly fetched access token and reads the
 * content with an optional byte range.
 */
package com.garvelin.cast.dcasu.gdrive;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.garvelin.android.utils.AppLogger;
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
import com.garvelin.standin.DriveRootSetting;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveServer extends Server2 {
    private static final String TAG = GoogleDriveServer.class.getSimpleName();

    /**
     * Built lazily by the first listing and reused after that; it is never rebuilt if the
     * credential changes.
     */
    private Drive drive;
    private String accountName = null;

    private GoogleAccountCredential credential = null;

    /**
     * Fetched on the first listing and fetched again by getDownloadUrl for each download URL.
     */
    private String accessToken = null;


    public GoogleDriveServer(Context context, ProtocolManagerBase protocolManagerBase, String accountName, UserServer serverInfo) {
        super(context,protocolManagerBase, serverInfo);
        this.accountName = accountName;
    }

    @Override
    public int getColorResId() {
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GoogleDriveServer that = (GoogleDriveServer) o;

        // hashCode below uses only accountName, which stays consistent with equals because equal
        // servers always share an account name.
        if (accountName != null ? !accountName.equals(that.accountName) : that.accountName != null)
            return false;
        if (credential != null ? !credential.equals(that.credential) : that.credential != null)
            return false;
        return drive != null ? drive.equals(that.drive) : that.drive == null;
    }

    @Override
    public int hashCode() {
        return accountName != null ? accountName.hashCode() : 0;
    }

    @Override
    public void createFolder(final FolderEntry directory) {
        // Drive folders are not created here; the call only relists the given folder so the view
        // refreshes.
        listDirectory(new DirectoryInfo(directory));
    }

    @Override
    public void listDirectory(final DirectoryInfo directory) {
        Thread t = new Thread("gdrive list") {
            @Override
            public void run() {

                if (drive == null) {
                    HttpTransport transport = AndroidHttp.newCompatibleTransport();
                    JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                    drive = new Drive.Builder(
                            transport, jsonFactory, credential)
                            .setRootUrl(DriveRootSetting.rootUrl())
                            .build();
                }
                // Failures are only logged, so the listing still runs; accessToken stays null and
                // the next listing tries again.
                if (accessToken == null) {
                    try {
                        accessToken = credential.getToken();
                    } catch (IOException e) {
                        Log.w(TAG, "Error getting token", e);
                        AppLogger.reportException(e);
                    } catch (GoogleAuthException e) {
                        Log.w(TAG, "Error getting token", e);
                        AppLogger.reportException(e);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Error getting token", e);
                        AppLogger.reportException(e);
                    }
                }
                try {
                    // Drive query syntax: the children of this folder id that are not in the
                    // trash.
                    String query = "'" + directory.getId() + "' in parents  and trashed=false ";
                    List<ServerEntry> entries = new ArrayList<>();
                    List<File> rootFiles = queryFiles(query);
                    List<File> allFiles = new ArrayList<>(rootFiles);
                    // Only the root listing also shows files shared with the user; they are
                    // appended after the owned files, keeping query order.
                    if (directory.isRoot()) {
                        query = "sharedWithMe = true";
                        List<File> shared = queryFiles(query);
                        if (shared != null) {
                            allFiles.addAll(shared);
                        }
                    }
                    for (File file : allFiles) {
                        String mimeType = file.getMimeType();
                        // Drive marks folders with this mime type; everything else becomes a
                        // playable DriveFile.
                        if ("application/vnd.google-apps.folder".equals(mimeType)) {
                            entries.add(new FolderEntry(GoogleDriveServer.this, directory, file.getName(), file.getId()));
                        } else {
                            DriveFile serverFile = toServerFile(file, mimeType, directory);
                            entries.add(serverFile);
                        }
                    }
                    notifyListed(directory, entries);

                } catch (IOException | IllegalArgumentException e) {
                    Log.w(TAG, "Error browsing for files", e);
                    AppLogger.reportException(e);
                    notifyListingFailed(e.getMessage());
                }
            }
        };
        t.setDaemon(true);
        DCastApplication.getExecutor2().execute(t);
    }

    @NonNull
    private DriveFile toServerFile(File file, String mimeType, DirectoryInfo directory) {
        // Duration stays -1, meaning unknown, unless a Drive video has metadata with a duration in
        // milliseconds.
        long duration = -1;
        if("application/vnd.google-apps.video".equals(mimeType)) {
            if (file.getVideoMediaMetadata() != null) {
                Long durationObj = file.getVideoMediaMetadata().getDurationMillis();
                if (durationObj != null) {
                    duration = durationObj;
                }
            }
        }

        Long fileSize = file.getSize();
        DateTime modifiedTime = file.getModifiedTime();
        // Falls back to the creation time, and to -1 when neither time is present; a missing size
        // also becomes -1.
        if (modifiedTime == null) {
            modifiedTime = file.getCreatedTime();
        }
        long modifiedDate = -1;
        if (modifiedTime != null) {
            modifiedDate = modifiedTime.getValue();
        }

        DriveFile serverFile = new DriveFile(this, directory, file.getName(),
                file.getId(), modifiedDate,
                fileSize == null ? -1 : fileSize,
                false, duration);
        return serverFile;
    }

    private List<File> queryFiles(String query) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        // Drive returns results in pages: each request passes the previous nextPageToken, and the
        // loop stops when no token comes back. The first pass sends a null token to get the first
        // page.
        do {
            FileList result = drive.files().list()
                    .setQ(query)
                    .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType,parents)")
                    .setPageToken(pageToken)
                    .execute();
            if (result.getFiles() != null) {
                files.addAll(result.getFiles());
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    @Override
    public void connect() {
        // "root" is the Drive API alias for the top folder, and a null parent marks this as the
        // root listing, which adds shared files.
        listDirectory(new DirectoryInfo(null, getRootFolderTitle(), "root"));
    }

    @Override
    public void showSettings(final BaseActivity activity) {
        // Asks the activity for a credential only once; later calls keep the first one.
        if (credential == null) {
            credential = activity.useAccount(accountName);
        }
    }

    @Override
    public String getDisplayName2() {
        return accountName;
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.gdrive_logo;
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        return accountName;
    }

    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) {
        // Nothing is deleted; the parent is relisted, or the root when the folder has no parent.
        if (currentDirectory.getParent() != null) {
            listDirectory(currentDirectory.getParent());
        } else {
            connect();
        }
    }

    @Override
    public MediaEntry getFileByPath(String id) throws ServerException {
        try {
            // The id is a Drive file id, not a path; the parent chain is rebuilt afterwards
            // through resolveParent.
            File file = drive.files().get(id)
                    .setFields("id, name, size, modifiedTime, mimeType, parents")
                    .execute();
            DriveFile ret = toServerFile(file, file.getMimeType(), resolveParent(file));
            return ret;
        } catch(IOException e) {
            Log.w(TAG, "Error getting file", e);
            throw new ServerException("Error getting file", e);
        }
    }

    /**
     * Follows only the first parent, making one request per level. Example: a file in root/A/B
     * fetches B, A and then root; root has no parents, so the chain becomes root, then A, then B,
     * and the top entry has a null parent.
     */
    private DirectoryInfo resolveParent(File file) throws IOException {
        DirectoryInfo ret = null;
        List<String> parents = file.getParents();
        if (parents != null && !parents.isEmpty()) {
            String parent = parents.get(0);
            File parentFile = drive.files().get(parent)
                    .setFields("id, name, parents")
                    .execute();
            DirectoryInfo prevParent = resolveParent(parentFile);
            ret = new DirectoryInfo(prevParent, parentFile.getName(), parentFile.getId());
        }
        return ret;
    }

    @Override
    public InputStream openStream(MediaEntry serverFile, long startFrom, long end) throws ServerException {
        InputStream content = null;
        // Any entry that is not a DriveFile yields a null stream.
        if (serverFile instanceof DriveFile) {
            try {
                String downloadURL = getDownloadUrl((DriveFile)serverFile);
                GenericUrl url = new GenericUrl(downloadURL);
                HttpRequest httpRequest = drive.getRequestFactory().buildGetRequest(url);
                // Example: startFrom 100 and end 199 send "bytes=100-199"; a negative startFrom
                // sends no Range header and asks for the whole file.
                if (startFrom >= 0) {
                    httpRequest.getHeaders().setRange("bytes=" + startFrom + "-"+ end);
                }
                HttpResponse resp = httpRequest.execute();
                 content = resp.getContent();
            } catch (IOException ex) {
                // IO failures are converted through the shared connection exception helper, so
                // callers always see a ServerException.
                throw toConnectionException(ex);
            }
        }
        return content;
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    public String getDownloadUrl(DriveFile file) throws ServerException {
       // alt=media returns the file content instead of its metadata; a freshly fetched access
       // token authorizes the request.
       try {
           // A token is fetched on every call and overwrites the cached field, so each URL carries
           // a current token in its query string and needs no extra headers.
           accessToken = credential.getToken();
       } catch (IOException | GoogleAuthException | IllegalArgumentException e) {
           throw new ServerException("Error getting token", e);
       }
       return DriveRootSetting.rootUrl() + "drive/v3/files/" + file.getId() + "?alt=media" +
                "&access_token=" + accessToken;
    }
}
