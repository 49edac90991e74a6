// Stands in for the Dropbox API v2 service (api.dropboxapi.com / content.dropboxapi.com), which no test
// or local run can reach: it serves a local folder as one account's files to the Dropbox Java SDK
// (com.dropbox.core:dropbox-core-sdk 3.x), which DropboxHostSetting points here. Routes: RPC
// users/get_current_account, files/list_folder (+ /continue, paged by cursor), files/get_metadata,
// files/get_temporary_link (links served here, with Range), auth/token/revoke; content
// files/get_thumbnail (images scaled with javax.imageio) and files/download. Each call needs the
// Bearer token given to the constructor; once revoked it gets 401 invalid_access_token. It also stands
// in for the sign-in page (www.dropbox.com/1/connect), which hands its token to whoever asks.
package com.garvelin.standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DropboxStandIn extends LocalHttpServer {
    private static final long LINK_LIFETIME_MS = 4 * 60 * 60 * 1000L;
    private static final List<String> THUMBNAIL_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "tiff", "tif", "gif", "bmp");
    private static final Pattern THUMBNAIL_SIZE = Pattern.compile("w(\\d+)h(\\d+)");

    private final String token;
    private final String displayName;
    private final String email;
    private volatile boolean revoked;
    private int pageSize = 2000;
    private final Map<String, Object[]> links = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param folder      the account's files
     * @param accessToken the one token the server accepts, until revoked
     */
    public DropboxStandIn(File folder, String accessToken, String displayName, String email) {
        super(folder);
        this.token = accessToken;
        this.displayName = displayName;
        this.email = email;
    }

    /** Most entries in one list_folder page (default 2000, as Dropbox). */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The sign-in page: for the https://www.dropbox.com/1/connect?k=KEY&state=NONCE.. address the
     * SDK's AuthActivity opens in the browser, the db-KEY://1/connect?.. address Dropbox sends the
     * browser on to once the user allows the app, carrying this server's token as OAuth 2 does
     * (oauth_token "oauth2:", the token as oauth_token_secret) and the nonce back as state.
     */
    public String authorize(String connectAddress) throws UnsupportedEncodingException {
        Map<String, String> params = query(java.net.URI.create(connectAddress));
        if (!params.containsKey("k") || !params.containsKey("state")) {
            throw new IllegalArgumentException("not a sign-in address: " + connectAddress);
        }
        return "db-" + params.get("k") + "://1/connect?oauth_token=oauth2%3A&oauth_token_secret=" + encode(token)
                + "&uid=" + Math.abs((long) email.hashCode()) + "&state=" + encode(params.get("state"));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Revokes the token from outside the app, as the user can on the Dropbox website. */
    public void revoke() {
        revoked = true;
    }

    public boolean isRevoked() {
        return revoked;
    }

    /** 127.0.0.1:PORT, the value for the {@link DropboxHostSetting#PROPERTY} setting. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    private static final class ApiError extends Exception {
        final int status;
        final Object body;

        ApiError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/tmp/")) {
            Object[] link = links.get(path.substring(5));
            if (link == null || (Long) link[1] < System.currentTimeMillis() || !((File) link[0]).isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, (File) link[0], mimeType(((File) link[0]).getName()));
            }
            return;
        }
        String route = path.startsWith("/2/") ? path.substring(3) : path;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw badRequest(route, "Expected POST.");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the Authorization header is read here, though Dropbox also takes the token as
            // the authorization URL parameter that this message names.
            if (auth == null || !auth.startsWith("Bearer ")) {
                throw badRequest(route, "Must provide HTTP header \"Authorization\" or URL parameter \"authorization\".");
            }
            if (revoked || !auth.substring(7).trim().equals(token)) {
                throw new ApiError(401, error("invalid_access_token", null));
            }
            boolean content = route.equals("files/get_thumbnail") || route.equals("files/download");
            String argText = content ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(readBody(exchange), StandardCharsets.UTF_8);
            Map<?, ?> arg;
            try {
                Object parsed = Json.parse(argText == null || argText.trim().isEmpty() ? "null" : argText);
                arg = parsed instanceof Map ? (Map<?, ?>) parsed : Collections.emptyMap();
            } catch (IllegalArgumentException e) {
                throw badRequest(route, "could not decode input as JSON");
            }
            switch (route) {
                case "users/get_current_account":
                    sendJson(exchange, account());
                    break;
                case "files/list_folder":
                    sendJson(exchange, listFolder(string(arg, "path"), Boolean.TRUE.equals(arg.get("recursive")), 0,
                            arg.get("limit") instanceof Number ? ((Number) arg.get("limit")).intValue() : pageSize));
                    break;
                case "files/list_folder/continue":
                    sendJson(exchange, listContinue(route, string(arg, "cursor")));
                    break;
                case "files/get_metadata":
                    String metaPath = string(arg, "path");
                    if (metaPath.isEmpty()) {
                        throw badRequest(route, "request body: path: The root folder is unsupported.");
                    }
                    sendJson(exchange, metadata(lookup(metaPath)));
                    break;
                case "files/get_temporary_link":
                    File linked = lookupFile(string(arg, "path"));
                    byte[] key = new byte[16];
                    random.nextBytes(key);
                    String id = Base64.getUrlEncoder().withoutPadding().encodeToString(key);
                    links.put(id, new Object[]{linked, System.currentTimeMillis() + LINK_LIFETIME_MS});
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("metadata", metadata(linked));
                    result.put("link", getBaseUrl() + "/tmp/" + id);
                    sendJson(exchange, result);
                    break;
                case "auth/token/revoke":
                    revoked = true;
                    send(exchange, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
                    break;
                case "files/download":
                    File download = lookupFile(string(arg, "path"));
                    exchange.getResponseHeaders().set("Dropbox-API-Result", Json.write(metadata(download)));
                    sendFile(exchange, download, "application/octet-stream");
                    break;
                case "files/get_thumbnail":
                    thumbnail(exchange, arg);
                    break;
                default:
                    throw badRequest(route, "Unknown API function: \"" + route + "\"");
            }
        } catch (ApiError e) {
            if (e.body instanceof String) {
                send(exchange, e.status, "text/plain; charset=utf-8", ((String) e.body).getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, e.status, e.body);
            }
        }
    }

    private static ApiError badRequest(String route, String message) {
        return new ApiError(400, "Error in call to API function \"" + route + "\": " + message);
    }

    /** The JSON error form: {"error_summary": "tag/inner/..", "error": {".tag": tag, tag: {".tag": inner}}}. */
    private static Map<String, Object> error(String tag, String inner) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put(".tag", tag);
        if (inner != null) {
            error.put(tag, Collections.singletonMap(".tag", inner));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_summary", tag + "/" + (inner == null ? "" : inner + "/") + ".");
        body.put("error", error);
        return body;
    }

    private static void sendJson(HttpExchange exchange, Object body) throws IOException {
        sendJson(exchange, 200, body);
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static String string(Map<?, ?> arg, String name) {
        Object value = arg.get(name);
        return value == null ? "" : value.toString();
    }

    /** Resolves "", "/a/B" (case-insensitively, as Dropbox) or "id:..." to a file of the folder. */
    private File resolve(String path) {
        if (path.startsWith("id:")) {
            try {
                return fileAt(new String(Base64.getUrlDecoder().decode(path.substring(3)), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (!path.isEmpty() && !path.startsWith("/")) {
            return null;
        }
        File file = folder;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File exact = new File(file, part);
            File found = exact.exists() && !part.equals(".") && !part.equals("..") ? exact : null;
            File[] children = found == null ? file.listFiles() : null;
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i].getName().equalsIgnoreCase(part)) {
                    found = children[i];
                }
            }
            if (found == null) {
                return null;
            }
            file = found;
        }
        return file;
    }

    private File lookup(String path) throws ApiError {
        File file = resolve(path);
        if (file == null) {
            throw new ApiError(409, error("path", "not_found"));
        }
        return file;
    }

    private File lookupFile(String path) throws ApiError {
        File file = lookup(path);
        if (!file.isFile()) {
            throw new ApiError(409, error("path", "not_file"));
        }
        return file;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private Map<String, Object> metadata(File file) {
        String relative = relativePath(file);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put(".tag", file.isDirectory() ? "folder" : "file");
        meta.put("name", file.getName());
        meta.put("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8)));
        meta.put("path_lower", ("/" + relative).toLowerCase(Locale.ROOT));
        meta.put("path_display", "/" + relative);
        if (file.isFile()) {
            long modified = file.lastModified() / 1000 * 1000;
            meta.put("client_modified", time(modified));
            meta.put("server_modified", time(modified));
            meta.put("rev", String.format("%015x", modified / 1000 * 31 + file.length()));
            meta.put("size", file.length());
        }
        return meta;
    }

    private Map<String, Object> account() throws IOException {
        String id;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            id = "dbid:" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 35);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        String[] words = displayName.trim().split("\\s+", 2);
        StringBuilder initials = new StringBuilder();
        for (String word : displayName.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                initials.append(word.charAt(0));
            }
        }
        Map<String, Object> name = new LinkedHashMap<>();
        name.put("given_name", words[0]);
        name.put("surname", words.length > 1 ? words[1] : "");
        name.put("familiar_name", words[0]);
        name.put("display_name", displayName);
        name.put("abbreviated_name", initials.toString());
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("account_id", id);
        account.put("name", name);
        account.put("email", email);
        // email_verified, disabled, locale, is_paired and account_type are fixed values here,
        // while Dropbox reports each account's own.
        account.put("email_verified", true);
        account.put("disabled", false);
        account.put("locale", "en");
        account.put("referral_link", getBaseUrl() + "/referrals/" + id.substring(5, 15));
        account.put("is_paired", false);
        account.put("account_type", Collections.singletonMap(".tag", "basic"));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put(".tag", "user");
        root.put("root_namespace_id", String.valueOf(Math.abs((long) email.hashCode())));
        root.put("home_namespace_id", String.valueOf(Math.abs((long) email.hashCode())));
        account.put("root_info", root);
        return account;
    }

    private Map<String, Object> listFolder(String path, boolean recursive, int offset, int limit) throws ApiError {
        File dir = lookup(path);
        if (!dir.isDirectory()) {
            throw new ApiError(409, error("path", "not_folder"));
        }
        List<File> all = new ArrayList<>();
        if (recursive && dir != folder) {
            all.add(dir);
        }
        collect(dir, recursive, all);
        int pageEnd = Math.min(all.size(), offset + Math.max(1, Math.min(limit, pageSize)));
        List<Object> entries = new ArrayList<>();
        for (int i = Math.min(offset, pageEnd); i < pageEnd; i++) {
            entries.add(metadata(all.get(i)));
        }
        String cursor = pageEnd + "\n" + limit + "\n" + recursive + "\n" + relativePath(dir);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entries", entries);
        result.put("cursor", "AA" + Base64.getUrlEncoder().withoutPadding().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)));
        result.put("has_more", pageEnd < all.size());
        return result;
    }

    private Map<String, Object> listContinue(String route, String cursor) throws ApiError {
        String[] parts;
        try {
            parts = new String(Base64.getUrlDecoder().decode(cursor.substring(2)), StandardCharsets.UTF_8).split("\n", 4);
            if (!cursor.startsWith("AA") || parts.length != 4) {
                throw new IllegalArgumentException(cursor);
            }
            File dir = fileAt(parts[3]);
            if (dir == null || !dir.isDirectory()) {
                throw new ApiError(409, error("reset", null));
            }
            return listFolder(parts[3].isEmpty() ? "" : "/" + parts[3], Boolean.parseBoolean(parts[2]),
                    Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            throw badRequest(route, "Invalid \"cursor\" parameter: " + cursor);
        }
    }

    private void thumbnail(HttpExchange exchange, Map<?, ?> arg) throws IOException, ApiError {
        File file = lookupFile(string(arg, "path"));
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!THUMBNAIL_EXTENSIONS.contains(extension)) {
            throw new ApiError(409, error("unsupported_extension", null));
        }
        BufferedImage image = file.length() > 20L * 1024 * 1024 ? null : ImageIO.read(file);
        if (image == null) {
            throw new ApiError(409, error("unsupported_image", null));
        }
        String format = arg.get("format") instanceof Map ? string((Map<?, ?>) arg.get("format"), ".tag") : "jpeg";
        String size = arg.get("size") instanceof Map ? string((Map<?, ?>) arg.get("size"), ".tag") : "w64h64";
        // Any wNhM box passes here and the mode argument is ignored. Dropbox accepts only its
        // listed sizes, from w32h32 to w2048h1536, and also honours the bestfit modes.
        Matcher m = THUMBNAIL_SIZE.matcher(size);
        if (!m.matches() || !(format.equals("jpeg") || format.equals("png"))) {
            throw badRequest("files/get_thumbnail", "request body: unknown format or size");
        }
        // Scaled down to fit the box, keeping its proportions; never scaled up.
        double scale = Math.min(1.0, Math.min(Double.parseDouble(m.group(1)) / image.getWidth(),
                Double.parseDouble(m.group(2)) / image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, format.equals("png") ? "png" : "jpg", out);
        exchange.getResponseHeaders().set("Dropbox-API-Result", Json.write(metadata(file)));
        send(exchange, 200, "application/octet-stream", out.toByteArray());
    }
}
