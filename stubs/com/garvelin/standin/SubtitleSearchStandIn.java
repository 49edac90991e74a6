// Stands in for the subtitle search service's XML-RPC API (OpenSubtitles-style, .../xml-rpc), which no
// test or local run can reach: it searches the subtitle files of a local folder, named like
// "The.Show.S02E05.eng.srt" or "Some.Film.2019.fre.vtt" (release name, language code, format), for
// com.lordevia.SubtitleService, pointed here through its com.lordevia.server.url setting. Methods:
// LogIn(user, pass, lang, useragent) (the constructor's account, or empty user and password for an
// anonymous session), SearchSubtitles(token, [criteria]) by query/season/episode/year, tag (a video's
// file name), moviehash (+ moviebytesize) of a video file beside the subtitle, or imdbid (a "tt123"
// part of the name), each with sublanguageid; DownloadSubtitles(token, [ids]) as base64 of gzip;
// LogOut(token). XML-RPC is read and written here over the JDK HttpServer.
package com.garvelin.standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SubtitleSearchStandIn extends LocalHttpServer {
    private static final List<String> SUBTITLE_FORMATS = Arrays.asList("srt", "vtt", "sub", "ssa", "ass", "smi", "ttml", "dfxp");
    private static final List<String> VIDEO_FORMATS = Arrays.asList("mp4", "mkv", "avi", "mov", "m4v", "webm", "ts", "wmv", "mpg", "mpeg", "flv");
    private static final Pattern EPISODE = Pattern.compile("s(\\d{1,2})e(\\d{1,3})|(\\d{1,2})x(\\d{2,3})");
    private static final Pattern YEAR = Pattern.compile("(19|20)\\d\\d");
    private static final Pattern IMDB = Pattern.compile("tt0*(\\d+)");
    private static final int HASH_CHUNK = 64 * 1024;
    /** ISO 639-2 code, ISO 639-1 code, name; other codes the service takes for the same language follow. */
    private static final String[][] LANGUAGES = {
            {"eng", "en", "English"}, {"fre", "fr", "French", "fra"}, {"ger", "de", "German", "deu"},
            {"spa", "es", "Spanish"}, {"ita", "it", "Italian"}, {"por", "pt", "Portuguese"},
            {"pob", "pb", "Portuguese (BR)"}, {"dut", "nl", "Dutch", "nld"}, {"rus", "ru", "Russian"},
            {"pol", "pl", "Polish"}, {"swe", "sv", "Swedish"}, {"dan", "da", "Danish"}, {"fin", "fi", "Finnish"},
            {"nor", "no", "Norwegian"}, {"tur", "tr", "Turkish"}, {"gre", "el", "Greek", "ell"},
            {"ara", "ar", "Arabic"}, {"heb", "he", "Hebrew"}, {"hun", "hu", "Hungarian"},
            {"cze", "cs", "Czech", "ces"}, {"rum", "ro", "Romanian", "ron"}, {"chi", "zh", "Chinese", "zho"},
            {"jpn", "ja", "Japanese"}, {"kor", "ko", "Korean"}, {"ukr", "uk", "Ukrainian"}, {"vie", "vi", "Vietnamese"}};

    private final String user;
    private final String password;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param folder   the subtitle files (and the videos whose hashes find them), searched with subfolders
     * @param user     the one account's name; empty user and password always log in anonymously
     * @param password that account's password
     */
    public SubtitleSearchStandIn(File folder, String user, String password) {
        super(folder);
        this.user = user;
        this.password = password;
    }

    /** The XML-RPC endpoint: http://127.0.0.1:PORT/xml-rpc */
    public String getUrl() {
        return getBaseUrl() + "/xml-rpc";
    }

    private static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/xml-rpc")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "XML-RPC takes POST".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long start = System.nanoTime();
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse>");
        try {
            Element call;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setExpandEntityReferences(false);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                call = factory.newDocumentBuilder().parse(new ByteArrayInputStream(readBody(exchange))).getDocumentElement();
            } catch (Exception e) {
                throw new Fault(-32700, "parse error. not well formed");
            }
            String method = null;
            List<Object> params = new ArrayList<>();
            for (Element child : children(call)) {
                if (child.getTagName().equals("methodName")) {
                    method = child.getTextContent().trim();
                } else if (child.getTagName().equals("params")) {
                    for (Element param : children(child)) {
                        params.add(value(first(param)));
                    }
                }
            }
            Map<String, Object> result = call(method, params);
            result.put("seconds", (System.nanoTime() - start) / 1e9);
            out.append("<params><param>");
            write(out, result);
            out.append("</param></params>");
        } catch (Fault f) {
            Map<String, Object> fault = new LinkedHashMap<>();
            fault.put("faultCode", f.code);
            fault.put("faultString", f.getMessage());
            out.append("<fault>");
            write(out, fault);
            out.append("</fault>");
        }
        out.append("</methodResponse>\n");
        send(exchange, 200, "text/xml; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> call(String method, List<Object> params) throws Fault, IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        if ("LogIn".equals(method)) {
            String name = param(params, 0);
            String pass = param(params, 1);
            // Only an empty user agent gets 414 here, so any non-empty string logs in, while the
            // service answers 414 Unknown User Agent to every user agent it has not registered.
            if (param(params, 3).isEmpty()) {
                result.put("status", "414 Unknown User Agent");
            } else if ((name.isEmpty() && pass.isEmpty()) || (name.equals(user) && pass.equals(password))) {
                StringBuilder token = new StringBuilder();
                for (int i = 0; i < 26; i++) {
                    token.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
                }
                sessions.put(token.toString(), name);
                result.put("token", token.toString());
                result.put("status", "200 OK");
            } else {
                result.put("status", "401 Unauthorized");
            }
        } else if ("LogOut".equals(method) || "SearchSubtitles".equals(method) || "DownloadSubtitles".equals(method)) {
            if (!sessions.containsKey(param(params, 0))) {
                result.put("status", "406 No session");
            } else if ("LogOut".equals(method)) {
                sessions.remove(param(params, 0));
                result.put("status", "200 OK");
            } else if (!(params.size() > 1 && params.get(1) instanceof List)) {
                result.put("status", "408 Invalid parameters");
            } else if ("SearchSubtitles".equals(method)) {
                List<Map<String, Object>> found = search((List<?>) params.get(1));
                result.put("status", "200 OK");
                result.put("data", found.isEmpty() ? Boolean.FALSE : found);
            } else {
                result.put("status", "200 OK");
                result.put("data", download((List<?>) params.get(1)));
            }
        } else {
            throw new Fault(-32601, "server error. requested method " + method + " not found");
        }
        return result;
    }

    private static String param(List<Object> params, int index) {
        Object value = index < params.size() ? params.get(index) : null;
        return value == null ? "" : value.toString();
    }

    // ---- search

    /** What a subtitle's (or a video's) file name tells. */
    private static final class Release {
        final File file;
        final String name;
        final List<String> words = new ArrayList<>();
        final List<String> title = new ArrayList<>();
        String[] language;
        String format;
        int season = -1;
        int episode = -1;
        int year = -1;
        String imdb;

        Release(File file) {
            this.file = file;
            String base = file.getName();
            int dot = base.lastIndexOf('.');
            if (dot > 0) {
                format = base.substring(dot + 1).toLowerCase(Locale.ROOT);
                base = base.substring(0, dot);
            }
            int langDot = base.lastIndexOf('.');
            String[] lang = langDot > 0 ? language(base.substring(langDot + 1)) : null;
            if (lang != null && SUBTITLE_FORMATS.contains(format)) {
                language = lang;
                base = base.substring(0, langDot);
            }
            name = base;
            boolean inTitle = true;
            for (String word : base.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (word.isEmpty()) {
                    continue;
                }
                words.add(word);
                Matcher m = EPISODE.matcher(word);
                if (m.matches()) {
                    season = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(3));
                    episode = Integer.parseInt(m.group(2) != null ? m.group(2) : m.group(4));
                    inTitle = false;
                } else if (YEAR.matcher(word).matches() && !title.isEmpty()) {
                    year = Integer.parseInt(word);
                    inTitle = false;
                } else if (IMDB.matcher(word).matches()) {
                    imdb = IMDB.matcher(word).replaceFirst("$1");
                } else if (inTitle) {
                    title.add(word);
                }
            }
        }

        boolean sameMedia(Release other) {
            return title.equals(other.title) && season == other.season && episode == other.episode
                    && (year < 0 || other.year < 0 || year == other.year);
        }
    }

    /** The row of LANGUAGES a 2- or 3-letter code names, or null. */
    private static String[] language(String code) {
        String lower = code.toLowerCase(Locale.ROOT);
        for (String[] row : LANGUAGES) {
            for (int i = 0; i < row.length; i++) {
                if (i != 2 && row[i].equals(lower)) {
                    return row;
                }
            }
        }
        return null;
    }

    private void scan(File dir, List<Release> subtitles, List<Release> videos) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                scan(child, subtitles, videos);
                continue;
            }
            Release release = new Release(child);
            if (SUBTITLE_FORMATS.contains(release.format)) {
                subtitles.add(release);
            } else if (VIDEO_FORMATS.contains(release.format)) {
                videos.add(release);
            }
        }
    }

    private synchronized String idOf(File file) {
        String path = relativePath(file);
        String id = ids.get(path);
        if (id == null) {
            id = String.valueOf(1000000001L + ids.size());
            ids.put(path, id);
        }
        return id;
    }

    private List<Map<String, Object>> search(List<?> criteria) throws IOException {
        List<Release> subtitles = new ArrayList<>();
        List<Release> videos = new ArrayList<>();
        scan(folder, subtitles, videos);
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        for (Object item : criteria) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> c = (Map<?, ?>) item;
            List<String[]> languages = new ArrayList<>();
            for (String code : text(c, "sublanguageid").split(",")) {
                String[] row = language(code.trim());
                if (row != null) {
                    languages.add(row);
                }
            }
            String hash = text(c, "moviehash").toLowerCase(Locale.ROOT);
            long size = number(c, "moviebytesize");
            Release tag = text(c, "tag").isEmpty() ? null : new Release(new File(text(c, "tag")));
            String imdb = text(c, "imdbid").replaceFirst("^tt", "").replaceFirst("^0+", "");
            List<String> query = new ArrayList<>();
            for (String word : text(c, "query").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) {
                    query.add(word);
                }
            }
            long season = number(c, "season");
            long episode = number(c, "episode");
            long year = number(c, "year");
            for (Release sub : subtitles) {
                if (!languages.isEmpty() && !languages.contains(sub.language)) {
                    continue;
                }
                String matchedBy = null;
                if (!hash.isEmpty()) {
                    for (Release video : videos) {
                        if (video.file.getParentFile().equals(sub.file.getParentFile()) && video.name.equalsIgnoreCase(sub.name)
                                && (size < 0 || size == video.file.length()) && hash.equals(hash(video.file))) {
                            matchedBy = "moviehash";
                        }
                    }
                } else if (tag != null) {
                    matchedBy = tag.sameMedia(sub) ? "tag" : null;
                } else if (!imdb.isEmpty()) {
                    matchedBy = imdb.equals(sub.imdb) ? "imdbid" : null;
                } else if (!query.isEmpty() && sub.words.containsAll(query)
                        && (season < 0 || season == sub.season) && (episode < 0 || episode == sub.episode)
                        && (year < 0 || sub.year < 0 || year == sub.year)) {
                    matchedBy = "fulltext";
                }
                if (matchedBy != null && !found.containsKey(sub.file.getPath()) && found.size() < 500) {
                    found.put(sub.file.getPath(), entry(sub, matchedBy));
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    private static String text(Map<?, ?> criteria, String name) {
        Object value = criteria.get(name);
        return value == null ? "" : value.toString().trim();
    }

    /** The criterion as a whole number, -1 when missing or no number. */
    private static long number(Map<?, ?> criteria, String name) {
        try {
            return text(criteria, name).isEmpty() ? -1 : (long) Double.parseDouble(text(criteria, name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Map<String, Object> entry(Release sub, String matchedBy) {
        String id = idOf(sub.file);
        StringBuilder title = new StringBuilder();
        for (String word : sub.title) {
            title.append(title.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("MatchedBy", matchedBy);
        entry.put("IDSubtitleFile", id);
        entry.put("SubFileName", sub.file.getName());
        entry.put("SubSize", String.valueOf(sub.file.length()));
        entry.put("SubFormat", sub.format);
        // SubEncoding is always "UTF-8" in this stub, whatever bytes the file holds, while the
        // service reports each subtitle file's own detected encoding.
        entry.put("SubEncoding", "UTF-8");
        entry.put("SubLanguageID", sub.language == null ? "und" : sub.language[0]);
        entry.put("ISO639", sub.language == null ? "" : sub.language[1]);
        entry.put("LanguageName", sub.language == null ? "Unknown" : sub.language[2]);
        entry.put("SubDownloadsCnt", String.valueOf(downloads.getOrDefault(id, 0)));
        entry.put("MovieName", title.toString());
        entry.put("MovieReleaseName", sub.name);
        entry.put("MovieYear", sub.year < 0 ? "" : String.valueOf(sub.year));
        entry.put("SeriesSeason", String.valueOf(Math.max(0, sub.season)));
        entry.put("SeriesEpisode", String.valueOf(Math.max(0, sub.episode)));
        entry.put("IDMovieImdb", sub.imdb == null ? "" : sub.imdb);
        return entry;
    }

    /** The service's video hash: size plus the little-endian longs of the first and last 64 KiB. */
    private static String hash(File file) throws IOException {
        long size = file.length();
        long hash = size;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (long start : new long[]{0, Math.max(0, size - HASH_CHUNK)}) {
                byte[] chunk = new byte[(int) Math.min(HASH_CHUNK, size - start)];
                in.seek(start);
                in.readFully(chunk);
                for (int i = 0; i + 8 <= chunk.length; i += 8) {
                    long value = 0;
                    for (int b = 7; b >= 0; b--) {
                        value = (value << 8) | (chunk[i + b] & 0xff);
                    }
                    hash += value;
                }
            }
        }
        return String.format("%016x", hash);
    }

    private List<Object> download(Collection<?> wanted) throws IOException {
        List<Release> subtitles = new ArrayList<>();
        scan(folder, subtitles, new ArrayList<>());
        List<Object> data = new ArrayList<>();
        for (Object want : wanted) {
            for (Release sub : subtitles) {
                String id = idOf(sub.file);
                if (id.equals(String.valueOf(want).trim())) {
                    ByteArrayOutputStream gz = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                        out.write(Files.readAllBytes(sub.file.toPath()));
                    }
                    downloads.merge(id, 1, Integer::sum);
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("idsubtitlefile", id);
                    item.put("data", Base64.getEncoder().encodeToString(gz.toByteArray()));
                    data.add(item);
                }
            }
        }
        return data;
    }

    // ---- XML-RPC values

    private static List<Element> children(Node node) {
        List<Element> out = new ArrayList<>();
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                out.add((Element) child);
            }
        }
        return out;
    }

    private static Element first(Node node) {
        List<Element> children = children(node);
        return children.isEmpty() ? null : children.get(0);
    }

    /** A value element as String, Integer, Double, Boolean, byte[], Map or List. */
    private static Object value(Element value) throws Fault {
        Element typed = first(value);
        if (value == null) {
            throw new Fault(-32600, "server error. invalid xml-rpc. not conforming to spec");
        }
        if (typed == null) {
            return value.getTextContent();
        }
        String text = typed.getTextContent().trim();
        try {
            switch (typed.getTagName()) {
                case "i4": case "int": return Integer.parseInt(text);
                case "double": return Double.parseDouble(text);
                case "boolean": return text.equals("1");
                case "base64": return Base64.getMimeDecoder().decode(text);
                case "struct":
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (Element member : children(typed)) {
                        String name = null;
                        Object memberValue = null;
                        for (Element part : children(member)) {
                            if (part.getTagName().equals("name")) {
                                name = part.getTextContent();
                            } else {
                                memberValue = value(part);
                            }
                        }
                        map.put(name, memberValue);
                    }
                    return map;
                case "array":
                    List<Object> list = new ArrayList<>();
                    for (Element item : children(first(typed))) {
                        list.add(value(item));
                    }
                    return list;
                default: return typed.getTextContent();
            }
        } catch (IllegalArgumentException e) {
            throw new Fault(-32600, "server error. invalid xml-rpc value: " + text);
        }
    }

    private static void write(StringBuilder out, Object value) {
        out.append("<value>");
        if (value instanceof Map) {
            out.append("<struct>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name>");
                write(out, entry.getValue());
                out.append("</member>");
            }
            out.append("</struct>");
        } else if (value instanceof List) {
            out.append("<array><data>");
            for (Object item : (List<?>) value) {
                write(out, item);
            }
            out.append("</data></array>");
        } else if (value instanceof Integer) {
            out.append("<int>").append(value).append("</int>");
        } else if (value instanceof Double) {
            out.append("<double>").append(String.format(Locale.US, "%.3f", (Double) value)).append("</double>");
        } else if (value instanceof Boolean) {
            out.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
        } else {
            out.append("<string>").append(escape(String.valueOf(value))).append("</string>");
        }
        out.append("</value>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
