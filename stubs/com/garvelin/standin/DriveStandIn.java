// Stands in for the Google Drive API v3 service (www.googleapis.com/drive/v3), which no test or local run
// can reach: it serves a local folder as "My Drive" to the Drive client (google-api-services-drive v3),
// built with Drive.Builder.setRootUrl(getRootUrl()). Answers files.list (q with "'ID' in parents",
// trashed, sharedWithMe, name and mimeType terms joined by "and"; fields; pageSize/pageToken paging) and
// files.get (metadata, or alt=media with Range). A file's id is its path below the folder in base64url
// ("root" names the folder itself). Each call needs the access token given to the constructor, as a
// Bearer header or an access_token parameter.
package com.garvelin.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStandIn extends LocalHttpServer {
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v3/files";
    /**
     * Only these term forms, joined by and, are understood here. The Drive API's q also takes or,
     * not, parentheses and other fields such as modifiedTime or fullText, and this server answers
     * those with 400 invalid.
     */
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(trashed|sharedWithMe)\\s*=\\s*(true|false)"
                    + "|(name|mimeType)\\s*(=|!=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)')\\s*");
    private static final Pattern AND = Pattern.compile("and\\s*", Pattern.CASE_INSENSITIVE);

    private final String token;

    /**
     * @param folder      the drive's files
     * @param accessToken the OAuth access token the server accepts
     */
    public DriveStandIn(File folder, String accessToken) {
        super(folder);
        this.token = accessToken;
    }

    /** The value for Drive.Builder.setRootUrl: http://127.0.0.1:PORT/ */
    public String getRootUrl() {
        return getBaseUrl() + "/";
    }

    private static final class ApiError extends Exception {
        final int code;
        final String reason;
        final String location;

        ApiError(int code, String reason, String message, String location) {
            super(message);
            this.code = code;
            this.reason = reason;
            this.location = location;
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String path = exchange.getRequestURI().getPath();
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String given = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : params.get("access_token");
            if (given == null) {
                throw new ApiError(401, "required", "Login Required", "Authorization");
            }
            if (!given.equals(token)) {
                throw new ApiError(401, "authError", "Invalid Credentials", "Authorization");
            }
            // Only reads are served here. The Drive API also creates, updates and deletes files
            // with POST, PATCH and DELETE, and this server answers those with 405.
            if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
                throw new ApiError(405, "methodNotAllowed", "Method Not Allowed", null);
            }
            if (path.equals(FILES) || path.equals(FILES + "/")) {
                sendJson(exchange, 200, list(params));
            } else if (path.startsWith(FILES + "/") && path.indexOf('/', FILES.length() + 1) < 0) {
                String id = path.substring(FILES.length() + 1);
                File file = byId(id);
                if ("media".equals(params.get("alt"))) {
                    if (file.isDirectory()) {
                        throw new ApiError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.", "alt");
                    }
                    sendFile(exchange, file, mimeType(file.getName()));
                } else {
                    sendJson(exchange, 200, select(resource(file), fields(params.get("fields"), "kind,id,name,mimeType")));
                }
            } else {
                throw new ApiError(404, "notFound", "Not Found", null);
            }
        } catch (ApiError e) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("domain", "global");
            item.put("reason", e.reason);
            item.put("message", e.getMessage());
            if (e.location != null) {
                item.put("locationType", e.location.equals("Authorization") ? "header" : "parameter");
                item.put("location", e.location);
            }
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("errors", Collections.singletonList(item));
            error.put("code", e.code);
            error.put("message", e.getMessage());
            sendJson(exchange, e.code, Collections.singletonMap("error", error));
        }
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private String idOf(File file) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("/" + relativePath(file)).getBytes(StandardCharsets.UTF_8));
    }

    private File byId(String id) throws ApiError {
        File file = null;
        if (id.equals("root")) {
            file = folder;
        } else {
            try {
                String path = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
                file = path.startsWith("/") ? fileAt(path) : null;
            } catch (IllegalArgumentException ignored) {
                // not an id of this drive
            }
        }
        if (file == null) {
            throw new ApiError(404, "notFound", "File not found: " + id + ".", "fileId");
        }
        return file;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private Map<String, Object> resource(File file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        Map<String, Object> resource = new LinkedHashMap<>();
        resource.put("kind", "drive#file");
        resource.put("id", idOf(file));
        resource.put("name", file == folder ? "My Drive" : file.getName());
        resource.put("mimeType", file.isDirectory() ? FOLDER_TYPE : mimeType(file.getName()));
        if (file != folder) {
            resource.put("parents", Collections.singletonList(idOf(file.getParentFile())));
        }
        resource.put("trashed", false);
        resource.put("createdTime", time(attributes.creationTime().toMillis()));
        resource.put("modifiedTime", time(file.lastModified()));
        // ownedByMe and shared are fixed values here, while Drive reports each file's real owner
        // and sharing.
        resource.put("ownedByMe", true);
        resource.put("shared", false);
        if (file.isFile()) {
            String name = file.getName();
            resource.put("originalFilename", name);
            if (name.lastIndexOf('.') > 0) {
                resource.put("fileExtension", name.substring(name.lastIndexOf('.') + 1));
            }
            // int64 values travel as JSON strings
            resource.put("size", String.valueOf(file.length()));
        }
        return resource;
    }

    private Map<String, Object> list(Map<String, String> params) throws ApiError, IOException {
        String q = params.get("q");
        List<MatchResult> terms = new ArrayList<>();
        File parent = null;
        if (q != null && !q.trim().isEmpty()) {
            Matcher term = TERM.matcher(q);
            Matcher and = AND.matcher(q);
            for (int pos = 0; pos < q.length(); pos = and.end()) {
                if (!term.region(pos, q.length()).lookingAt()
                        || (term.end() < q.length() && !and.region(term.end(), q.length()).lookingAt())) {
                    throw new ApiError(400, "invalid", "Invalid Value", "q");
                }
                terms.add(term.toMatchResult());
                if (term.group(1) != null) {
                    File named = byId(unquote(term.group(1)));
                    if (parent != null && !parent.equals(named)) {
                        return fileList(params, Collections.emptyList(), 0, 0);
                    }
                    parent = named;
                }
                if (term.end() == q.length()) {
                    break;
                }
            }
        }
        List<File> candidates = new ArrayList<>();
        collect(parent == null ? folder : parent, parent == null, candidates);
        List<File> found = new ArrayList<>();
        for (File file : candidates) {
            if (matches(file, terms)) {
                found.add(file);
            }
        }
        int pageSize = 100;
        int offset = 0;
        try {
            if (params.get("pageSize") != null) {
                pageSize = Integer.parseInt(params.get("pageSize"));
            }
        } catch (NumberFormatException e) {
            pageSize = -1;
        }
        if (pageSize < 1 || pageSize > 1000) {
            throw new ApiError(400, "invalid", "Invalid Value", "pageSize");
        }
        String pageToken = params.get("pageToken");
        if (pageToken != null && !pageToken.isEmpty()) {
            try {
                offset = Integer.parseInt(new String(Base64.getUrlDecoder().decode(pageToken), StandardCharsets.UTF_8).substring(2));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                throw new ApiError(400, "invalid", "Invalid Value", "pageToken");
            }
        }
        return fileList(params, found, offset, pageSize);
    }

    private Map<String, Object> fileList(Map<String, String> params, List<File> found, int offset, int pageSize) throws IOException {
        int end = Math.min(found.size(), offset + pageSize);
        List<Object> files = new ArrayList<>();
        for (int i = Math.min(offset, end); i < end; i++) {
            files.add(resource(found.get(i)));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("kind", "drive#fileList");
        if (end < found.size()) {
            result.put("nextPageToken", Base64.getUrlEncoder().withoutPadding().encodeToString(("o:" + end).getBytes(StandardCharsets.UTF_8)));
        }
        result.put("incompleteSearch", false);
        result.put("files", files);
        return select(result, fields(params.get("fields"), "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)"));
    }

    private static String unquote(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }

    /** Nothing here is trashed or shared with the user: every file is the owner's own. */
    private boolean matches(File file, List<MatchResult> terms) {
        for (MatchResult m : terms) {
            if (m.group(2) != null) {
                if (Boolean.parseBoolean(m.group(3))) {
                    return false;
                }
            } else if (m.group(4) != null) {
                String value = m.group(4).equals("name") ? file.getName()
                        : file.isDirectory() ? FOLDER_TYPE : mimeType(file.getName());
                String wanted = unquote(m.group(6));
                // Here contains is a case-insensitive substring test. Drive matches contains in a
                // name term only as a prefix, so name contains 'World' finds HelloWorld here but
                // not on Drive.
                boolean hit = m.group(5).equals("contains")
                        ? value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT))
                        : value.equals(wanted);
                if (hit == m.group(5).equals("!=")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The "fields" selector as a tree: name -> sub-selector, null for the whole value. "a(b,c)",
     * "a/b" and "*" are understood.
     */
    private static Map<String, Object> fields(String spec, String fallback) {
        Map<String, Object> tree = new LinkedHashMap<>();
        parseFields(spec == null || spec.trim().isEmpty() ? fallback : spec.replace(" ", ""), new int[]{0}, tree);
        return tree;
    }

    private static void parseFields(String spec, int[] pos, Map<String, Object> into) {
        while (pos[0] < spec.length()) {
            int start = pos[0];
            while (pos[0] < spec.length() && ",()".indexOf(spec.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String[] path = spec.substring(start, pos[0]).split("/");
            Map<String, Object> node = into;
            for (int i = 0; i < path.length - 1; i++) {
                node = child(node, path[i]);
            }
            String last = path[path.length - 1];
            if (pos[0] < spec.length() && spec.charAt(pos[0]) == '(') {
                pos[0]++;
                parseFields(spec, pos, child(node, last));
            } else if (!last.isEmpty()) {
                node.put(last, null);
            }
            if (pos[0] < spec.length() && spec.charAt(pos[0]) == ')') {
                pos[0]++;
                return;
            }
            pos[0]++;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> node, String name) {
        Object sub = node.get(name);
        if (!(sub instanceof Map)) {
            sub = new LinkedHashMap<String, Object>();
            node.put(name, sub);
        }
        return (Map<String, Object>) sub;
    }

    @SuppressWarnings("unchecked")
    private static Object apply(Object value, Map<String, Object> selector) {
        if (selector == null || selector.containsKey("*")) {
            return value;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(apply(item, selector));
            }
            return out;
        }
        return value instanceof Map ? select((Map<String, Object>) value, selector) : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(Map<String, Object> value, Map<String, Object> selector) {
        if (selector.containsKey("*")) {
            return value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            if (selector.containsKey(entry.getKey())) {
                out.put(entry.getKey(), apply(entry.getValue(), (Map<String, Object>) selector.get(entry.getKey())));
            }
        }
        return out;
    }
}
