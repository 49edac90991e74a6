/*
 * Talks to a subtitle search service over XML-RPC and converts what it downloads. Each remote call
 * goes through call, which rejects answers whose status does not start with "200"; login keeps the
 * token that download sends, so login must succeed first, while search takes its token as an
 * argument. The searchBy methods each build one criteria map, and search sends a list of them in
 * one request. Conversions parse bytes into cue lists, rebuild the cues in the other format and
 * write them out; TTML is first read with DOM into a tree of timed nodes. Conversion failures name
 * the title held in the static mediaTitle.
 */
package com.lordevia;

import android.content.Context;
import android.util.Base64;

import com.garvelin.android.subtitle.core.Cue;
import com.garvelin.android.subtitle.subrip.SubripParser;
import com.garvelin.android.subtitle.subrip.SubripSubtitle;
import com.garvelin.android.subtitle.subrip.TimedCue;
import com.garvelin.android.subtitle.text.webvtt.WebvttParser;
import com.garvelin.android.subtitle.tree.TreeNode;
import com.garvelin.android.subtitle.tree.TreeSubtitle;
import com.garvelin.android.subtitle.webvtt.WebvttCue;
import com.garvelin.android.subtitle.webvtt.WebvttSubtitle;
import com.lordevia.client.Subtitle;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Client of the subtitle search service (XML-RPC: LogIn, SearchSubtitles, DownloadSubtitles)
 * plus the conversions between SubRip, WebVTT and TTML the downloads need.
 */
public class SubtitleService {

    /**
     * System property that points the client at another server, such as one on this machine.
     */
    public static final String SERVER_URL_PROPERTY = "com.lordevia.server.url";
    /**
     * Endpoint used only when the system property above is not set when the constructor runs.
     */
    private static final String SERVER_URL = "https://api.opensubtitles.org/xml-rpc";
    /**
     * Sent both as the HTTP user agent and as the last LogIn argument.
     */
    private static final String USER_AGENT = "dcasu";
    /**
     * Compared as a prefix of the status text, so a status such as "200 OK" passes while "401
     * Unauthorized" is refused.
     */
    private static final String STATUS_OK = "200";
    /**
     * At most this many bytes are read from each end of a file for its hash.
     */
    private static final int HASH_CHUNK_SIZE = 64 * 1024;
    /**
     * Hours, minutes and seconds with an optional fraction, such as "01:02:03.5"; exactly three
     * fields, so a fourth frames field does not match.
     */
    private static final Pattern clockTimePattern = Pattern.compile("^(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)$");
    /**
     * A number with a unit; matches() forces the whole value to be used, so "1500ms" ends up with
     * unit "ms" even though "m" is tried first.
     */
    private static final Pattern offsetTimePattern = Pattern.compile("^(\\d+(?:\\.\\d+)?)(h|m|s|ms|t)$");

    /**
     * Static, so one title is shared by every instance and by the static conversion methods.
     */
    private static String mediaTitle;

    private final XmlRpcClient client;
    /**
     * Null until login succeeds; a failed login leaves the previous value in place.
     */
    private String token;

    public SubtitleService() throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // The property is read once here, so changing it later does not move a client that already
        // exists.
        config.setServerURL(new URL(System.getProperty(SERVER_URL_PROPERTY, SERVER_URL)));
        config.setUserAgent(USER_AGENT);
        client = new XmlRpcClient();
        client.setConfig(config);
        // Integers go out as <int>, and file sizes (doubles) as whole numbers
        client.setTypeFactory(new TypeFactoryImpl(client) {
            @Override
            public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject) throws SAXException {
                // Only Double and Integer values take the custom serializers; every other type
                // keeps the library's default.
                if (pObject instanceof Double) {
                    return new DoubleSerializer();
                } else if (pObject instanceof Integer) {
                    return new IntegerSerializer();
                }
                return super.getSerializer(pConfig, pObject);
            }
        });
    }

    /**
     * The title of the media playing, named in conversion errors.
     */
    public static void setMediaTitle(String title) {
        mediaTitle = title;
    }

    /**
     * Sends one XML-RPC request and accepts only a Map whose "status" starts with STATUS_OK;
     * transport errors, a non-map result and a missing or other status all become
     * SubtitleException, with the method name at the start of the message.
     */
    private Map<?, ?> call(String method, Object... params) throws SubtitleException {
        Object result;
        try {
            result = client.execute(method, params);
        } catch (XmlRpcException e) {
            throw new SubtitleException(method + " failed: " + e.getMessage(), e);
        }
        if (!(result instanceof Map)) {
            throw new SubtitleException(method + " gave no answer");
        }
        Map<?, ?> answer = (Map<?, ?>) result;
        Object status = answer.get("status");
        // toString lets a numeric status such as 200 pass as well as a string.
        if (status == null || !status.toString().startsWith(STATUS_OK)) {
            throw new SubtitleException(method + " refused: " + status);
        }
        return answer;
    }

    /**
     * Logs in (empty user and password log in anonymously) and keeps the token for downloads.
     *
     * @return the session token
     */
    public String login(String user, String password) throws SubtitleException {
        // Null user or password is sent as an empty string; the third argument is always "en".
        Map<?, ?> answer = call("LogIn", user == null ? "" : user, password == null ? "" : password, "en", USER_AGENT);
        Object newToken = answer.get("token");
        // Checked before assigning, so an answer without a token leaves the stored token
        // unchanged.
        if (newToken == null) {
            throw new SubtitleException("LogIn gave no token");
        }
        token = newToken.toString();
        return token;
    }

    /**
     * Each criteria map starts with the language; a null language is sent as an empty string, and
     * every call gets a fresh map.
     */
    private static Map<String, Object> criteria(String language) {
        Map<String, Object> criteria = new HashMap<>();
        criteria.put("sublanguageid", language == null ? "" : language);
        return criteria;
    }

    /**
     * Search criteria for a local file: its hash and size.
     */
    public Object searchByFile(File file, String language) throws IOException {
        Map<String, Object> criteria = criteria(language);
        // Reads the file on disk, so an unreadable file throws IOException before any request is
        // made.
        criteria.put("moviehash", computeHash(file));
        // Cast to double so the size goes through the Double serializer installed in the
        // constructor.
        criteria.put("moviebytesize", (double) file.length());
        return criteria;
    }

    public Object searchByFileName(String fileName, String language) {
        Map<String, Object> criteria = criteria(language);
        criteria.put("tag", fileName);
        return criteria;
    }

    /**
     * Season, episode and year are left out when negative.
     */
    public Object searchByQuery(String query, String language, int season, int episode, int year) {
        Map<String, Object> criteria = criteria(language);
        criteria.put("query", query);
        // Zero still counts as given; only negative values, the "unknown" marker of SearchRequest,
        // are left out.
        if (season >= 0) {
            criteria.put("season", season);
        }
        if (episode >= 0) {
            criteria.put("episode", episode);
        }
        if (year >= 0) {
            criteria.put("year", year);
        }
        return criteria;
    }

    public Object searchByHash(long hash, String language) {
        Map<String, Object> criteria = criteria(language);
        // Sixteen lowercase hex digits, zero-padded; a negative hash prints as its unsigned 64-bit
        // form, so -1 gives sixteen f's.
        criteria.put("moviehash", String.format("%016x", hash));
        return criteria;
    }

    public Object searchByImdbId(String imdbId, String language) {
        Map<String, Object> criteria = criteria(language);
        // Sent as passed; SearchRequest.getImdbId yields only the digits after "tt".
        criteria.put("imdbid", imdbId);
        return criteria;
    }

    /**
     * Runs all the criteria in one SearchSubtitles call.
     */
    public ArrayList<Subtitle> search(String loginToken, List<Object> criteria) throws SubtitleException {
        // The token comes from the caller rather than from the stored field, and the criteria go
        // out as one array argument after it.
        Map<?, ?> answer = call("SearchSubtitles", loginToken, criteria.toArray());
        ArrayList<Subtitle> results = new ArrayList<>();
        // "data" is false when nothing was found
        Object data = answer.get("data");
        // Anything other than an array, such as false, yields an empty list; entries that are not
        // maps are skipped.
        if (data instanceof Object[]) {
            for (Object entry : (Object[]) data) {
                if (entry instanceof Map) {
                    results.add(new Subtitle((Map<?, ?>) entry));
                }
            }
        }
        return results;
    }

    /**
     * Fetches the subtitle (base64 of gzip) with the token of the last login, then converts it to
     * SubRip (toSrt) or WebVTT.
     *
     * @param convertBadChars write SubRip in windows-1252, for players that read no UTF-8
     */
    public byte[] download(Context context, Subtitle subtitle, boolean toSrt, boolean convertBadChars) throws SubtitleException {
        // Uses the token stored by login, and wraps the single file id in an array.
        Map<?, ?> answer = call("DownloadSubtitles", token, new Object[]{subtitle.getId()});
        Object data = answer.get("data");
        // Only the first element of "data" is used, and it must be a map.
        if (!(data instanceof Object[]) || ((Object[]) data).length == 0 || !(((Object[]) data)[0] instanceof Map)) {
            throw new SubtitleException("DownloadSubtitles gave no data for " + subtitle.getId());
        }
        Object encoded = ((Map<?, ?>) ((Object[]) data)[0]).get("data");
        byte[] bytes;
        try {
            // Base64 is decoded first and the result is then gunzipped; bad base64 raises
            // IllegalArgumentException and bad gzip raises IOException, and both are reported with
            // the subtitle id.
            bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(
                    Base64.decode(String.valueOf(encoded), Base64.DEFAULT))));
        } catch (IOException | IllegalArgumentException e) {
            throw new SubtitleException("Unable to decode subtitle " + subtitle.getId(), e);
        }
        // Case-insensitive; any other format, null included, is treated as SubRip.
        boolean vtt = "vtt".equalsIgnoreCase(subtitle.getFormat());
        // With toSrt, WebVTT is converted and SubRip is rewritten only when convertBadChars is
        // set, else returned untouched; without toSrt, WebVTT is returned as is and SubRip is
        // converted to WebVTT, and convertBadChars has no effect.
        if (toSrt) {
            if (vtt) {
                return convertVttToSrt(context, bytes, convertBadChars);
            }
            return convertBadChars ? cleanSrt(context, bytes, true) : bytes;
        }
        return vtt ? bytes : convertSrtToVtt(context, bytes);
    }

    /**
     * The service's file hash: the size plus the sum of the first and last 64 KiB read as
     * little-endian longs, as 16 hex digits.
     */
    private static String computeHash(File file) throws IOException {
        // The sum starts at the size and wraps on long overflow. A 100-byte file gives two
        // identical chunks (start max(0, 100 - 65536) = 0), so its 12 whole longs are added twice
        // and its last 4 bytes are never counted.
        long size = file.length();
        long hash = size;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            hash += sumChunk(in, 0, size);
            hash += sumChunk(in, Math.max(0, size - HASH_CHUNK_SIZE), size);
        }
        return String.format("%016x", hash);
    }

    /**
     * Reads min(64 KiB, size - start) bytes from start and adds them up as little-endian longs; a
     * trailing part shorter than 8 bytes is skipped, and readFully throws if the file holds fewer
     * bytes than its recorded size.
     */
    private static long sumChunk(RandomAccessFile in, long start, long size) throws IOException {
        byte[] chunk = new byte[(int) Math.min(HASH_CHUNK_SIZE, size - start)];
        in.seek(start);
        in.readFully(chunk);
        long sum = 0;
        for (int i = 0; i + 8 <= chunk.length; i += 8) {
            long value = 0;
            // Walking from the highest byte down makes byte i the least significant: bytes 01 00
            // 00 00 00 00 00 00 give 1.
            for (int b = 7; b >= 0; b--) {
                // Masking stops a negative byte from sign-extending over the bits already shifted
                // in.
                value = (value << 8) | (chunk[i + b] & 0xff);
            }
            sum += value;
        }
        return sum;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read returns -1 only at end of stream, so zero-length reads keep the loop going.
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        // Closing here also closes the GZIPInputStream that download passes in.
        in.close();
        return out.toByteArray();
    }

    private static SubtitleException conversionError(Throwable cause) {
        // Adds " of " and the title only when setMediaTitle has been given a non-null title.
        return new SubtitleException("Unable to convert subtitle"
                + (mediaTitle == null ? "" : " of " + mediaTitle), cause);
    }

    private static List<TimedCue> readSrt(byte[] srt) throws SubtitleException {
        try {
            // The encoding is detected from the bytes, so windows-1252 input can be read; runtime
            // parse failures, such as the NumberFormatException a bad timestamp raises in the
            // tests, become conversion errors.
            return new SubripParser().parse(new ByteArrayInputStream(srt), SubripParser.detectEncoding(srt), 0).getCues();
        } catch (IOException | RuntimeException e) {
            throw conversionError(e);
        }
    }

    private static List<? extends Cue> readVtt(byte[] vtt) throws SubtitleException {
        try {
            // The lenient parser skips malformed cues instead of failing, and the bytes are always
            // read as UTF-8.
            return new WebvttParser(false).parse(new ByteArrayInputStream(vtt), "UTF-8", 0).getCues();
        } catch (IOException | RuntimeException e) {
            throw conversionError(e);
        }
    }

    /**
     * SubRip in windows-1252 when latin is set, else in UTF-8.
     */
    private static byte[] writeSrt(List<TimedCue> cues, boolean latin) throws SubtitleException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // An unknown charset name would surface as UnsupportedEncodingException, an
            // IOException, and so becomes a conversion error.
            new SubripSubtitle(0, cues).writeTo(new BufferedWriter(new OutputStreamWriter(out, latin ? "windows-1252" : "UTF-8")), 0);
        } catch (IOException e) {
            throw conversionError(e);
        }
        return out.toByteArray();
    }

    private static byte[] writeVtt(List<WebvttCue> cues) throws SubtitleException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new WebvttSubtitle(cues, 0).writeTo(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), 0);
        } catch (IOException e) {
            throw conversionError(e);
        }
        return out.toByteArray();
    }

    public static byte[] convertSrtToVtt(Context context, byte[] srt) throws SubtitleException {
        List<WebvttCue> cues = new ArrayList<>();
        for (TimedCue cue : readSrt(srt)) {
            // Start and end times are copied unchanged in microseconds; the text is flattened to a
            // plain string.
            cues.add(new WebvttCue(cue.getStartTime(), cue.getEndTime(), cue.text.toString()));
        }
        return writeVtt(cues);
    }

    /**
     * @param latin write windows-1252 rather than UTF-8
     */
    public static byte[] convertVttToSrt(Context context, byte[] vtt, boolean latin) throws SubtitleException {
        List<TimedCue> cues = new ArrayList<>();
        for (Cue cue : readVtt(vtt)) {
            // The cast relies on the WebVTT parser returning WebvttCue objects.
            WebvttCue webvttCue = (WebvttCue) cue;
            cues.add(new TimedCue(webvttCue.text, webvttCue.startTime, webvttCue.endTime));
        }
        return writeSrt(cues, latin);
    }

    /**
     * Rewrites SubRip (which may carry a WEBVTT header or another charset) as plain SubRip.
     */
    public static byte[] cleanSrt(Context context, byte[] srt, boolean latin) throws SubtitleException {
        // A parse-and-write round trip, so only what the SubRip parser keeps survives, re-encoded
        // as chosen.
        return writeSrt(readSrt(srt), latin);
    }

    /**
     * Flattens the TTML tree: for each pair of consecutive cue times, every cue active at the
     * first time becomes a cue ending at the second. The last time only closes a cue, so zero or
     * one cue time yields no cues at all.
     */
    public static byte[] convertTtmlToSrt(Context context, byte[] ttml, boolean latin) throws SubtitleException {
        List<TimedCue> cues = new ArrayList<>();
        TreeSubtitle subtitle = readTtml(ttml);
        for (int i = 0; i + 1 < subtitle.getCueCount(); i++) {
            for (Cue cue : subtitle.getCuesAt(subtitle.getCueTimeUs(i))) {
                cues.add(new TimedCue(cue.text, subtitle.getCueTimeUs(i), subtitle.getCueTimeUs(i + 1)));
            }
        }
        return writeSrt(cues, latin);
    }

    public static byte[] convertTtmlToVtt(Context context, byte[] ttml) throws SubtitleException {
        List<WebvttCue> cues = new ArrayList<>();
        TreeSubtitle subtitle = readTtml(ttml);
        for (int i = 0; i + 1 < subtitle.getCueCount(); i++) {
            for (Cue cue : subtitle.getCuesAt(subtitle.getCueTimeUs(i))) {
                // WebvttCue takes start, end, text, while TimedCue takes text first.
                cues.add(new WebvttCue(subtitle.getCueTimeUs(i), subtitle.getCueTimeUs(i + 1), cue.text));
            }
        }
        return writeVtt(cues);
    }

    private static TreeSubtitle readTtml(byte[] ttml) throws SubtitleException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is what lets tickRate be found in the parameter namespace and
            // lets getLocalName drop prefixes.
            factory.setNamespaceAware(true);
            Element tt = factory.newDocumentBuilder().parse(new ByteArrayInputStream(ttml)).getDocumentElement();
            String tickRateValue = tt.getAttributeNS("http://www.w3.org/ns/ttml#parameter", "tickRate");
            // An absent attribute reads as an empty string, so the tick rate defaults to one tick
            // per second; a non-numeric value throws NumberFormatException, reported as a
            // conversion error.
            double tickRate = tickRateValue.isEmpty() ? 1 : Double.parseDouble(tickRateValue);
            // The root spans from 0 to Long.MAX_VALUE, so a body and children without an end run
            // open-ended.
            TreeNode root = new TreeNode("tt", 0, Long.MAX_VALUE);
            // Only the first body, in any namespace, is read; anything outside it is not used.
            NodeList bodies = tt.getElementsByTagNameNS("*", "body");
            if (bodies.getLength() == 0) {
                // Not caught by the multi-catch below, so it reaches the caller with its own
                // message rather than through conversionError.
                throw new SubtitleException("TTML without body");
            }
            root.addChild(readTtmlNode((Element) bodies.item(0), root, tickRate));
            return new TreeSubtitle(root, 0);
        } catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) {
            throw conversionError(e);
        }
    }

    /**
     * Element times count from the parent's start; an element without end ends with its parent.
     */
    private static TreeNode readTtmlNode(Element element, TreeNode parent, double tickRate) {
        // Both begin and end count from the parent's start, while dur counts from the element's
        // own start, and end wins over dur. Example: a div beginning at 1s holding p
        // begin="00:00:02.000" dur="2s" gives 3s to 5s; with tickRate 10000000, begin="10000000t"
        // end="30000000t" gives 2s to 4s.
        long parentStart = parent.getStartTimeUs();
        long start = parentStart + parseTtmlTime(element.getAttribute("begin"), tickRate);
        long end = parent.getEndTimeUs();
        String endValue = element.getAttribute("end");
        String durValue = element.getAttribute("dur");
        if (!endValue.isEmpty()) {
            end = parentStart + parseTtmlTime(endValue, tickRate);
        } else if (!durValue.isEmpty()) {
            end = start + parseTtmlTime(durValue, tickRate);
        }
        TreeNode node = new TreeNode(element.getLocalName(), start, end);
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Elements recurse with this node as their parent, so nested times add up.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                node.addChild(readTtmlNode((Element) child, node, tickRate));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                node.addChild(TreeNode.text(child.getNodeValue(), node));
            }
        }
        return node;
    }

    /**
     * "00:00:01.500", "1.5s", "1500ms", "15000000t" (with tickRate 10000000) all give 1500000 µs.
     */
    private static long parseTtmlTime(String value, double tickRate) {
        value = value.trim();
        // An empty value gives zero, so an element without begin starts with its parent.
        if (value.isEmpty()) {
            return 0;
        }
        Matcher clock = clockTimePattern.matcher(value);
        if (clock.matches()) {
            // Example: "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5 seconds, returned as
            // 3723500000 µs.
            double seconds = Long.parseLong(clock.group(1)) * 3600 + Long.parseLong(clock.group(2)) * 60
                    + Double.parseDouble(clock.group(3));
            return Math.round(seconds * 1000000);
        }
        Matcher offset = offsetTimePattern.matcher(value);
        if (!offset.matches()) {
            // Any other form fails here; readTtml turns this exception into a conversion error.
            throw new NumberFormatException("Unknown TTML time " + value);
        }
        double amount = Double.parseDouble(offset.group(1));
        switch (offset.group(2)) {
            case "h":
                return Math.round(amount * 3600000000d);
            case "m":
                return Math.round(amount * 60000000d);
            case "s":
                return Math.round(amount * 1000000d);
            case "ms":
                return Math.round(amount * 1000d);
            default:
                // Ticks are divided by the tick rate; with the default rate of 1, "5t" is five
                // seconds.
                return Math.round(amount / tickRate * 1000000d);
        }
    }
}
