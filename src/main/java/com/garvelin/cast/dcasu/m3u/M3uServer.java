/*
 * Treats one M3U playlist, read from an http(s) address or a local file path, as a server whose
 * only listing is the playlist's channels. parsePlaylist turns each #EXTINF line and the address
 * line after it into an M3uFileEntry, taking the name and logo from tvg- attributes or from the
 * text after the comma, and resolving relative logos against the playlist URL. connect,
 * listDirectory, deleteDirectory and createFolder all parse the whole playlist again on the shared
 * executor and report through notifyListed or notifyListingFailed. getFileByPath searches a cached
 * parse, and openStream fetches an entry's address with an optional byte range.
 */
package com.garvelin.cast.dcasu.m3u;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.playback.HttpClientFactory;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class M3uServer extends Server2 {

    private static final String tag = M3uServer.class.getName();

    private final String address;
    private final String displayName;
    /**
     * Set only by getFileByPath, not by listings; null until its first miss. It is volatile so
     * that a list parsed on one thread is seen by others.
     */
    private volatile List<ServerEntry> lastEntries = null;

    public M3uServer(M3uManager manager, String address, String displayName, M3uServerEntry serverEntry) {
        super(manager.getContext(), manager, serverEntry);
        this.address = address;
        this.displayName = displayName;
    }

    /**
     * Takes the text between the first and the last double quote, e.g. tvg-name="News 24" gives
     * News 24. With fewer than two quotes the indexes are not increasing, so the result is null.
     */
    private static String extractQuotedValue(String tvg) {
        String v = null;
        try {
            int startidx = tvg.indexOf("\"");
            int endidx = tvg.lastIndexOf("\"");
            if (startidx < endidx) {
                v = tvg.substring(startidx + 1, endidx);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.w(tag, "Error getting value from " + tvg, e);
            DCastApplication.reportException2(
                    new Exception("Index out of bounds " + tvg, e));
        }
        return v;
    }

    /**
     * Returns one entry for each #EXTINF line whose name is found and whose following address
     * parses as a URL; all other lines are skipped. m3uServer is null when the playlist is only
     * being checked.
     */
    private static List<ServerEntry> parsePlaylist(String address, @Nullable M3uServer m3uServer)
            throws IOException {
        Reader in = null;
        // Any address starting with http, including https, is fetched over the network; anything
        // else is opened as a local file.
        boolean startsWith = address.toLowerCase().startsWith("http");
        if (startsWith) {
            in = openHttpReader(address);
        } else {
            in = new FileReader(address);
        }

        // The finally block closes this reader and with it the underlying file or HTTP body, even
        // when parsing throws.
        BufferedReader bufReader = new BufferedReader(in);
        String line = null;
        List<ServerEntry> entries = new ArrayList<>();
        try {
        while ((line = bufReader.readLine()) != null) {
            line = line.trim();
            String channel = null;
            String logo = null;
            if (line.startsWith("#EXTINF")) {
                if (line.contains("tvg-")) {
                    try {
                        int pos = line.indexOf("tvg-");
                        int endPos = line.length();
                        // The attribute part runs from the first tvg- to the last comma, which
                        // leaves out the title. For example, #EXTINF:-1 tvg-id="a" tvg-name="News"
                        // tvg-logo="n.png",News HD gives tvg-id="a" tvg-name="News"
                        // tvg-logo="n.png".
                        int commaPos = line.lastIndexOf(",");
                        if (commaPos > pos) {
                            endPos = commaPos;
                        }
                        String tvgPart = line.substring(pos, endPos);
                        List<String> tvgLines = new ArrayList<>();
                        // Each pass cuts off the piece from the last tvg- to the end, so tvgLines
                        // holds the attributes in reverse: tvg-logo, then tvg-name, then tvg-id.
                        while (tvgPart.contains("tvg-")) {
                            int lastIndexOf = tvgPart.lastIndexOf("tvg-");
                            String tvg = tvgPart.substring(lastIndexOf, tvgPart.length());
                            tvgLines.add(tvg);
                            tvgPart = tvgPart.substring(0, lastIndexOf);
                        }

                        for (String tvg : tvgLines) {
                            if (tvg.startsWith("tvg-id")) {
                                //tvg-id is ignored
                            } else if (tvg.startsWith("tvg-name")) {
                                channel = extractQuotedValue(tvg);
                            } else if (tvg.startsWith("tvg-logo")) {
                                logo = extractQuotedValue(tvg);
                            }
                        }
                        // With no usable tvg-name, the name is the text after the first comma; if
                        // there is no comma, indexOf gives -1 and the whole line is used.
                        if (TextUtils.isEmpty(channel)) {
                            channel = line.substring(line.indexOf(",") + 1, line.length());
                        }
                    } catch (Throwable t) {
                        Log.w(tag, "Error getting channel from " + line);
                        DCastApplication.reportException2(
                                new Exception("Error getting channel with extra info from " + line, t));
                    }
                } else if (line.contains(",")) {
                    try {
                        channel = line.substring(line.indexOf(",") + 1, line.length());
                    } catch (Throwable t) {
                        Log.w(tag, "Error getting channel from " + line);
                        DCastApplication.reportException2(
                                new Exception("Error getting channel from " + line, t));
                    }
                } else {
                    DCastApplication.reportError("Unknown line " + line);
                }
                if (channel != null) {
                    // The address must be on the next line. Only one #EXTGRP: line may come
                    // between; any other line is taken as the address.
                    String fileLine = bufReader.readLine();
                    if (fileLine != null && fileLine.startsWith("#EXTGRP:")) {
                        fileLine = bufReader.readLine();
                    }
                    if (fileLine != null) {
                        String fileAddress = fileLine.trim();
                        try {
                            // The URL is built only to check the address. An address without a
                            // known protocol throws here, and the channel is reported and dropped.
                            URL u = new URL(fileAddress);
                            //Verify logo to have full path
                            logo = resolveLogoUrl(address, logo);
                            // Every bracketed tag is removed, e.g. [COLOR red]News[/COLOR] becomes
                            // News.
                            if (channel.toLowerCase().trim().startsWith("[color")) {
                                channel = channel.replaceAll("\\[(.*?)\\]", "");
                            }
                            entries.add(new M3uFileEntry(m3uServer, channel, fileAddress, logo));
                        } catch (MalformedURLException e) {
                            AppLogger.reportException(new Exception("Invalid url in m3u " + fileAddress));
                            Log.i(tag, "Unable to parse url " + fileAddress, e);
                        }
                    } else {
                        DCastApplication.reportError("Unable to parse, next line null " + address);
                    }
                } else {
                    DCastApplication.reportError("Unable to parse " + line);
                }
            }
        }
        } finally {
            bufReader.close();
        }
        return entries;
    }

    /**
     * The body is decoded with the charset from the response's content type, UTF-8 when none is
     * given. The returned reader is closed by parsePlaylist.
     */
    private static Reader openHttpReader(String address) throws IOException {
        Response res = fetchResponse(address);
        ResponseBody body = res.body();
        return body.charStream();
    }

    /**
     * @param baseAddress The tv list url
     * @param logo        The logo in the url file
     * @return The value that should be for logo
     */
    @Nullable
    private static String resolveLogoUrl(String baseAddress, @Nullable String logo) {
        if (!TextUtils.isEmpty(logo)) {
            String lowerCase = logo.toLowerCase();
            //Prepend the playlist's protocol, host and port
            if (!(lowerCase.startsWith("http://") || lowerCase.startsWith("https://"))) {
                File f = new File(logo.trim());

                try {
                    // For a local playlist path this throws, and the logo is returned unchanged.
                    URL tvListURL = new URL(baseAddress);
                    String port = tvListURL.getPort() <= 0 ? "" : ":" + tvListURL.getPort();
                    if (f.isAbsolute()) {
                        //We just have to change the protocol, host and port
                        logo = tvListURL.getProtocol() + "://" + tvListURL.getHost() + port +
                                f.getAbsolutePath();
                    } else {
                        //resolve the logo's file name against the playlist's directory
                        String path = tvListURL.getPath();
                        File start = new File(path);
                        if (start.getParentFile() != null) {
                            start = start.getParentFile();
                        }
                        logo = tvListURL.getProtocol() + "://" + tvListURL.getHost() + port +
                                new File(start, f.getName()).getAbsolutePath();
                    }

                } catch (MalformedURLException e) {
                    Log.w(tag, "Error parsing logo for " + logo + " and " + baseAddress, e);
                    AppLogger.reportException(new Exception("Error parsing logo for " +
                            logo + " from " + baseAddress, e));
                }

            }
        }

        return logo;
    }

    /**
     * A new client is built for each call, and execute blocks until the response arrives, so
     * callers run it off the main thread.
     */
    private static Response fetchResponse(String url) throws IOException {
        Request.Builder request = new Request.Builder().url(url);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        if (AppConfig.isDebug()) {
            clientBuilder.interceptors().add(new StethoInterceptor());
        }

        OkHttpClient client = clientBuilder.build();
        Call okCall = client.newCall(request.build());
        Response okResponse = okCall.execute();
        return okResponse;
    }

    /**
     * Parses without a server in order to validate a path before saving it. It throws the read
     * error, or an exception with a localized message when no channel was found.
     */
    public static void checkPlaylist(Context context, String path) throws Exception {
        List<ServerEntry> files = parsePlaylist(path, null);
        if (files.isEmpty()) {
            throw new Exception(context.getString(R.string.unable_to_find_playlist_items_error_message));
        }
    }

    /**
     * The folder argument is ignored: each call parses the whole playlist on the executor and
     * reports the entries under a null parent, or reports the error message.
     */
    @Override
    public void createFolder(final FolderEntry directory) throws ServerException {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    List<ServerEntry> files = parsePlaylist(address, M3uServer.this);
                    notifyListed(null, files);
                } catch (IOException | IllegalArgumentException
                        | IllegalStateException e) {
                    Log.w(tag, "Error making request for " + address);
                    notifyListingFailed(e.getMessage());
                }
            }
        };
        t.setDaemon(true);
        DCastApplication.getExecutor2().execute(t);
    }

    @Override
    public void listDirectory(DirectoryInfo currentDirectory) throws ServerException {
        // Listing, connecting and deleting all come down to one fresh parse of the playlist.
        createFolder((FolderEntry) null);
    }

    @Override
    public void connect() throws ServerException {
        createFolder((FolderEntry) null);
    }

    @Override
    public void showSettings(BaseActivity baseActivity) {

    }

    @Override
    public String getDisplayName2() {
        return displayName;
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    /**
     * Only the address forms the suffix; the secure flag is not used.
     */
    @Override
    protected String getUniqueIdSuffix(boolean secure) {
        return address;
    }

    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) throws ServerException {
        createFolder((FolderEntry) null);
    }

    @Override
    public DirectoryInfo parseDirectory(String directoryName) {
        return null;
    }

    /**
     * Entries are keyed by their stream address, so the playlist is read again to find the one
     * asked for; the last reading is kept for the requests that follow.
     */
    @Override
    public MediaEntry getFileByPath(String filePath) throws ServerException {
        // The cache is parsed again only on a miss, so a channel added to the playlist is found on
        // the next lookup. The new parse replaces the cache even when the entry is still absent.
        MediaEntry found = findEntry(lastEntries, filePath);
        if (found == null) {
            try {
                lastEntries = parsePlaylist(address, this);
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                Log.w(tag, "Error reading " + address, e);
                throw new ServerException("Unable to read playlist " + address, e);
            }
            found = findEntry(lastEntries, filePath);
        }
        if (found == null) {
            throw new ServerException("No playlist entry " + filePath);
        }
        return found;
    }

    @Nullable
    private static MediaEntry findEntry(@Nullable List<ServerEntry> entries, String id) {
        if (entries != null) {
            for (ServerEntry entry : entries) {
                if (entry instanceof MediaEntry && id.equals(entry.getId())) {
                    return (MediaEntry) entry;
                }
            }
        }
        return null;
    }

    @Override
    public InputStream openStream(MediaEntry f, long start, long blockSize) throws ServerException {
        OkHttpClient httpClient = HttpClientFactory.createClient();
        Request.Builder request = new Request.Builder().url(f.getAddress());
        // blockSize is the last byte wanted (inclusive), as in an HTTP Range; negative means to the end.
        if (start >= 0) {
            request.header("Range", "bytes=" + start + "-" + (blockSize >= 0 ? String.valueOf(blockSize) : ""));
        }
        Response okResponse;
        try {
            okResponse = httpClient.newCall(request.build()).execute();
        } catch (IOException e) {
            throw toConnectionException(e);
        }
        ResponseBody responseBody = okResponse.body();
        // The caller owns the returned stream and must close it to free the connection.
        return responseBody.byteStream();
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_tv_black_24dp;
    }
}
