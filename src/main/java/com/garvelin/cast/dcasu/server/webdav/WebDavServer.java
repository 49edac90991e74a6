/*
 * Connects a Server2 to a WebDAV share over OkHttp. connect and listDirectory send a depth-1
 * PROPFIND on the executor and turn each multistatus response, except the folder's own, into a
 * FolderEntry or WebDavFile through toEntry. getFileByPath sends a depth-0 PROPFIND on the calling
 * thread, and openStream sends a ranged GET. Every request starts from newRequest, which builds
 * the URL from scheme, host, port and decoded path and adds basic authentication when a user name
 * is set. Connection settings are fixed at construction, and one OkHttpClient serves all
 * instances.
 */
package com.garvelin.cast.dcasu.server.webdav;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavMethods;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.PropfindInfo;
import org.apache.jackrabbit.webdav.util.HttpDateFormat;
import org.apache.jackrabbit.webdav.xml.DomUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * One WebDAV share. Folders are listed with PROPFIND (depth 1) and read as a multistatus; files are
 * streamed with GET and a Range header. Ids are the decoded paths on the server, e.g.
 * "/dav/movies/a.mkv"; the root is the configured path.
 */
public class WebDavServer extends Server2 {
    private static final String TAG = WebDavServer.class.getName();
    /**
     * Static, so every WebDavServer and testConnection share this client and its connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private final String host;
    private final int port;
    private final boolean ssl;
    private final String path;
    private final String username;
    private final String password;

    public WebDavServer(Context context, WebDavServerManager manager, WebDavServerEntry entry) {
        super(context, manager, entry);
        host = entry.getHost();
        port = entry.getPort();
        ssl = entry.isSsl();
        // Normalised once, so the root id has the same form as the paths hrefToPath gives back;
        // listDirectory compares the two.
        path = normalizePath(entry.getPath());
        username = entry.getUsername();
        password = entry.getPassword();
    }

    /**
     * Lists the configured folder once; fails with DavException when the server answers it with
     * anything but a multistatus, e.g. 401 for a wrong password or 404 for a wrong path.
     */
    public static void testConnection(String host, int port, String path, String username, String password, boolean ssl) throws IOException, DavException {
        // The answer is discarded; only the exceptions matter. The request runs on the calling
        // thread, and Android rejects network calls made on the main thread.
        propfind(host, port, ssl, username, password, normalizePath(path), DavConstants.DEPTH_1);
    }

    /**
     * "movies" gives "/movies", "" and null give "/", a trailing slash is dropped.
     */
    private static String normalizePath(String path) {
        // A blank or whitespace-only path becomes "/". For example, " movies/ " is trimmed to
        // "movies/", gets a leading slash, "/movies/", and loses the trailing one, "/movies".
        String ret = TextUtils.isEmpty(path) ? "/" : path.trim();
        if (!ret.startsWith("/")) {
            ret = "/" + ret;
        }
        // The length check keeps a lone "/" as the root, so "///" ends as "/" rather than empty.
        while (ret.length() > 1 && ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * Builds the request address for a decoded server path, escaping what a URL can't hold.
     */
    private static String buildUrl(String host, int port, boolean ssl, String path) throws IOException {
        try {
            // The multi-argument URI constructor quotes characters a path may not hold, and
            // toASCIIString escapes non-ASCII ones. For example, "/dav/my film.mkv" is sent as
            // "/dav/my%20film.mkv".
            return new URI(ssl ? "https" : "http", null, host, port, path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid WebDAV address " + host + ":" + port + path, e);
        }
    }

    private static Request.Builder newRequest(String host, int port, boolean ssl, String username, String password, String path) throws IOException {
        Request.Builder builder = new Request.Builder().url(buildUrl(host, port, ssl, path));
        if (!TextUtils.isEmpty(username)) {
            // A null password is sent as "", so a user name alone still produces a basic header
            // for "user:".
            builder.header("Authorization", Credentials.basic(username, password == null ? "" : password));
        }
        return builder;
    }

    private static MultiStatusResponse[] propfind(String host, int port, boolean ssl, String username, String password,
                                                  String path, int depth) throws IOException, DavException {
        // Only the four properties that toEntry and isCollection read are requested.
        DavPropertyNameSet names = new DavPropertyNameSet();
        names.add(DavPropertyName.DISPLAYNAME);
        names.add(DavPropertyName.GETCONTENTLENGTH);
        names.add(DavPropertyName.GETLASTMODIFIED);
        names.add(DavPropertyName.RESOURCETYPE);
        byte[] body;
        try {
            Document document = DomUtil.createDocument();
            document.appendChild(new PropfindInfo(DavConstants.PROPFIND_BY_PROPERTY, names).toXml(document));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The default transformer serialises the DOM document into the request body bytes.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            body = out.toByteArray();
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Unable to build PROPFIND request", e);
        }
        Request request = newRequest(host, port, ssl, username, password, path)
                .header(DavConstants.HEADER_DEPTH, String.valueOf(depth))
                .method(DavMethods.METHOD_PROPFIND, RequestBody.create(MediaType.parse("application/xml; charset=utf-8"), body))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // Only 207 counts as success; any other status, including 200, becomes a DavException
            // that carries that code.
            if (response.code() != DavServletResponse.SC_MULTI_STATUS) {
                throw new DavException(response.code(), "PROPFIND " + path + ": " + response.code() + " " + response.message());
            }
            Document document = DomUtil.parseDocument(response.body().byteStream());
            return MultiStatus.createFromXml(document.getDocumentElement()).getResponses();
        } catch (ParserConfigurationException | SAXException | IllegalArgumentException e) {
            // An unreadable body is reported as a DavException with status 502, the same type that
            // listDirectory and getFileByPath already catch.
            throw new DavException(DavServletResponse.SC_BAD_GATEWAY, e);
        }
    }

    /**
     * The decoded path of a multistatus href, which may be a full URL or an absolute path, without
     * a trailing slash.
     */
    private static String hrefToPath(String href) {
        String ret;
        try {
            ret = new URI(href).getPath();
        } catch (URISyntaxException e) {
            ret = href;
        }
        return normalizePath(ret);
    }

    private static boolean isCollection(DavPropertySet properties) {
        DavProperty<?> resourceType = properties.get(DavPropertyName.RESOURCETYPE);
        Object value = resourceType == null ? null : resourceType.getValue();
        // A resourcetype holding one element arrives as a single Node, and one holding several
        // arrives as a list, so both shapes are checked. A missing or empty value means the
        // resource is treated as a file.
        if (value instanceof Node) {
            return DomUtil.matches((Node) value, DavConstants.XML_COLLECTION, DavConstants.NAMESPACE);
        }
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                if (item instanceof Node && DomUtil.matches((Node) item, DavConstants.XML_COLLECTION, DavConstants.NAMESPACE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String propertyText(DavPropertySet properties, DavPropertyName name) {
        DavProperty<?> property = properties.get(name);
        Object value = property == null ? null : property.getValue();
        return value == null ? null : value.toString().trim();
    }

    private ServerEntry toEntry(MultiStatusResponse response, DirectoryInfo parent) {
        String entryPath = hrefToPath(response.getHref());
        // Only properties the server answered with 200 are read; any it reported as missing are
        // absent here, and the fields that depend on them stay null or -1.
        DavPropertySet properties = response.getProperties(DavServletResponse.SC_OK);
        // The name is the last path segment. For the root "/" it is empty, so the displayname
        // property is used instead.
        String name = new File(entryPath).getName();
        if (TextUtils.isEmpty(name)) {
            name = propertyText(properties, DavPropertyName.DISPLAYNAME);
        }
        if (isCollection(properties)) {
            return new FolderEntry(this, parent, name, entryPath);
        }
        // -1 stands for an unknown length, whether the property is missing or not a number. A bad
        // value is logged rather than thrown, so one odd entry does not fail the whole listing.
        long length = -1;
        String lengthText = propertyText(properties, DavPropertyName.GETCONTENTLENGTH);
        if (!TextUtils.isEmpty(lengthText)) {
            try {
                length = Long.parseLong(lengthText);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid length " + lengthText + " for " + entryPath);
            }
        }
        // Same rule as the length: -1 when the date is missing or unparsable.
        long modified = -1;
        String modifiedText = propertyText(properties, DavPropertyName.GETLASTMODIFIED);
        if (!TextUtils.isEmpty(modifiedText)) {
            try {
                // getlastmodified uses the HTTP date format, which HttpDateFormat parses into
                // epoch milliseconds.
                modified = HttpDateFormat.modificationDateFormat().parse(modifiedText).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "Invalid date " + modifiedText + " for " + entryPath);
            }
        }
        return new WebDavFile(this, parent, name, entryPath, modified, length);
    }

    @Override
    public void listDirectory(final DirectoryInfo directory) throws ServerException {
        // PROPFIND runs on the executor; the result reaches listeners through notifyListed or
        // notifyListingFailed.
        DCastApplication.getExecutor2().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ServerEntry> entries = new ArrayList<>();
                    for (MultiStatusResponse response : propfind(host, port, ssl, username, password, directory.getId(), DavConstants.DEPTH_1)) {
                        // The folder itself is part of its own depth-1 answer.
                        if (!hrefToPath(response.getHref()).equals(directory.getId())) {
                            // The check above matches because directory ids come either from the
                            // normalised root path or from hrefToPath, which normalises the same
                            // way.
                            entries.add(toEntry(response, directory));
                        }
                    }
                    notifyListed(directory, entries);
                } catch (IOException | DavException e) {
                    Log.w(TAG, "Error listing " + directory.getId(), e);
                    // Listeners receive only the message; the exception itself goes to the log.
                    notifyListingFailed(e.getMessage());
                }
            }
        });
    }

    @Override
    public void createFolder(FolderEntry directory) throws ServerException {
        // Nothing is created on the server; the given folder is wrapped in a DirectoryInfo and
        // listed again.
        listDirectory(new DirectoryInfo(directory));
    }

    @Override
    public void connect() throws ServerException {
        // The root has no parent, is titled by getRootFolderTitle, and has the normalised
        // configured path as its id.
        listDirectory(new DirectoryInfo(null, getRootFolderTitle(), path));
    }

    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) throws ServerException {
        // No DELETE is sent; the parent is listed again, or the root when the folder has no
        // parent.
        if (currentDirectory.getParent() != null) {
            listDirectory(currentDirectory.getParent());
        } else {
            connect();
        }
    }

    /**
     * Reads the file's own properties (PROPFIND depth 0); its parents are rebuilt from the path.
     */
    @Override
    public MediaEntry getFileByPath(String id) throws ServerException {
        try {
            MultiStatusResponse[] responses = propfind(host, port, ssl, username, password, id, DavConstants.DEPTH_0);
            // A depth-0 answer describes only the resource itself. An empty answer, or one
            // describing a folder, leaves entry as something other than a MediaEntry and ends in
            // "Not a file".
            ServerEntry entry = responses.length == 0 ? null : toEntry(responses[0], DirectoryInfo.parentOf(id));
            if (!(entry instanceof MediaEntry)) {
                throw new ServerException("Not a file: " + id);
            }
            return (MediaEntry) entry;
        } catch (IOException | DavException e) {
            Log.w(TAG, "Unable to get file " + id, e);
            throw new ServerException("Unable to get file " + id, e);
        }
    }

    /**
     * GET with "Range: bytes=from-to" (to inclusive; a negative from reads the whole file).
     * Closing the stream releases the connection.
     */
    @Override
    public InputStream openStream(MediaEntry mediaEntry, long fromOffset, long toOffset) throws ServerException {
        try {
            Request.Builder request = newRequest(host, port, ssl, username, password, mediaEntry.getId());
            if (fromOffset >= 0) {
                // from 100 and to 199 send "bytes=100-199", which is 100 bytes. from 100 with a
                // negative to sends the open range "bytes=100-". A negative from sends no header.
                request.header("Range", "bytes=" + fromOffset + "-" + (toOffset >= 0 ? String.valueOf(toOffset) : ""));
            }
            Response response = httpClient.newCall(request.build()).execute();
            // Any 2xx passes, so both a 206 partial answer and a full 200 answer are returned.
            if (!response.isSuccessful()) {
                // The response is closed here because its body stream is never handed out.
                response.close();
                throw new IOException("GET " + mediaEntry.getId() + ": " + response.code() + " " + response.message());
            }
            // The body stream is handed over still open, so the connection stays in use until the
            // caller closes it.
            return response.body().byteStream();
        } catch (IOException e) {
            throw toConnectionException(e);
        }
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        // The id holds user, password (or hashPassword's output when hideSecureInfo is set), host,
        // port and path, so entries that differ in any of these get different ids.
        return username + ":" + (hideSecureInfo ? hashPassword(password) : password) + "@" + host + ":" + port + path;
    }

    @Override
    public String getDisplayName2() {
        return (ssl ? "https://" : "http://") + (TextUtils.isEmpty(username) ? "" : username + "@") + host + ":" + port + path;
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
