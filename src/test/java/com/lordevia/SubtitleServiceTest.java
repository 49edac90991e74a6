/*
 * Runs SubtitleService against an Apache XML-RPC WebServer on a loopback port that stands in for
 * the subtitle server. startServer gives each test a fresh server and passes its URL through a
 * system property, which stopServer clears. handle answers LogIn, SearchSubtitles and
 * DownloadSubtitles with canned maps and records each search's parameters. This lets the test
 * check both what the service parsed and what it sent. One test chains login, a query-plus-hash
 * search and two downloads; the other checks the message of a refused login.
 */
package com.lordevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;
import com.lordevia.client.Subtitle;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubtitleServiceTest {
    /**
     * CRLF line ends and a non-ASCII letter make the byte comparisons check both line endings and
     * UTF-8 handling through the gzip/Base64 round trip.
     */
    private static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,000\r\nBonjour à tous\r\n\r\n";
    private WebServer server;
    /**
     * Parameters of each SearchSubtitles call in call order: index 0 is the token, index 1 the
     * criteria array.
     */
    private final List<Object[]> searches = new ArrayList<>();

    /**
     * Puts the status first when it is non-null, then takes pairs two at a time as key and value.
     * For example, answer("200 OK", "token", "tok-user") gives {status=200 OK, token=tok-user}.
     * The pairs must come in an even count.
     */
    private static Map<String, Object> answer(String status, Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        if (status != null) {
            map.put("status", status);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private Object handle(String method, Object[] params) throws Exception {
        switch (method) {
            case "LogIn":
                // Only the password "secret" is accepted, and the token echoes the user name, so
                // login("user", "secret") yields "tok-user", which DownloadSubtitles checks later.
                return "secret".equals(params[1]) ? answer("200 OK", "token", "tok-" + params[0])
                        : answer("401 Unauthorized");
            case "SearchSubtitles":
                searches.add(params);
                // Size and count come back as strings, so getSize() returning 1234 shows that the
                // service parses them.
                Map<String, Object> found = answer(null, "IDSubtitleFile", "77", "SubFileName", "movie.srt",
                        "SubFormat", "srt", "SubSize", "1234", "SubDownloadsCnt", "42", "ISO639", "fr");
                return answer("200 OK", "data", new Object[]{found});
            case "DownloadSubtitles":
                // Succeeds only for the token from login and for file id 77 from the search;
                // anything else gets a 404 status.
                if (!"tok-user".equals(params[0]) || !"77".equals(((Object[]) params[1])[0])) {
                    return answer("404 Not found");
                }
                // The content is gzipped and then Base64-encoded, so download must decode and
                // gunzip it to get SRT back.
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                    out.write(SRT.getBytes(StandardCharsets.UTF_8));
                }
                String data = Base64.encodeToString(gz.toByteArray(), Base64.DEFAULT);
                return answer("200 OK", "data", new Object[]{answer(null, "idsubtitlefile", "77", "data", data)});
            default:
                throw new IllegalArgumentException(method);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back after start.
        server = new WebServer(0, InetAddress.getByName("127.0.0.1"));
        // Every method name maps to one handler, which copies the request parameters into an array
        // and dispatches on the name. Any exception, including one for an unknown method, is
        // rethrown as an XmlRpcException.
        server.getXmlRpcServer().setHandlerMapping(name -> (XmlRpcHandler) (XmlRpcRequest request) -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            try {
                return handle(name, params);
            } catch (Exception e) {
                throw new org.apache.xmlrpc.XmlRpcException(e.getMessage(), e);
            }
        });
        server.start();
        System.setProperty(SubtitleService.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/xml-rpc");
    }

    @After
    public void stopServer() {
        // Cleared so a later test doesn't reach this stopped server's port.
        System.clearProperty(SubtitleService.SERVER_URL_PROPERTY);
        server.shutdown();
    }

    @Test
    public void logsInSearchesAndDownloadsDecodedSubtitle() throws Exception {
        SubtitleService service = new SubtitleService();
        String token = service.login("user", "secret");
        assertEquals("tok-user", token);

        // The assertions below expect episode 5 to be sent and no "year" key at all, so a year of
        // -1 is left out of the query criteria.
        SearchRequest request = new SearchRequest("The Movie", 2, 5, -1, "fre");
        request.setHash("8e245d9679d31e12");
        // Both criteria go in one call, and searches.get(0)[1] holds them in list order: the query
        // map, then the hash map.
        ArrayList<Subtitle> results = service.search(token, Arrays.asList(
                service.searchByQuery(request.getQuery(), request.getLanguage(), request.getSeason(),
                        request.getEpisode(), request.getYear()),
                service.searchByHash(request.getHash(), request.getLanguage())));
        // The server answers every search with exactly one match, whatever the criteria.
        assertEquals(1, results.size());
        Subtitle subtitle = results.get(0);
        assertEquals("movie.srt", subtitle.getFileName());
        assertEquals(1234, subtitle.getSize());
        assertEquals("fr", subtitle.getLanguage());

        Object[] criteria = (Object[]) searches.get(0)[1];
        assertEquals("tok-user", searches.get(0)[0]);
        Map<?, ?> query = (Map<?, ?>) criteria[0];
        assertEquals("The Movie", query.get("query"));
        assertEquals(5, query.get("episode"));
        assertEquals(null, query.get("year"));
        assertEquals("8e245d9679d31e12", ((Map<?, ?>) criteria[1]).get("moviehash"));

        // With true the bytes equal the gzipped original. With false the result is WebVTT: a
        // header is added, hours are dropped from the timestamps, and the comma becomes a dot, so
        // 00:00:01,000 becomes 00:01.000.
        byte[] srt = service.download(RuntimeEnvironment.getApplication(), subtitle, true, false);
        assertArrayEquals(SRT.getBytes(StandardCharsets.UTF_8), srt);
        byte[] vtt = service.download(RuntimeEnvironment.getApplication(), subtitle, false, false);
        assertEquals("WEBVTT\r\n\r\n00:01.000 --> 00:02.000\r\nBonjour à tous\r\n\r\n",
                new String(vtt, StandardCharsets.UTF_8));
    }

    @Test
    public void refusedLoginThrows() throws Exception {
        try {
            new SubtitleService().login("user", "wrong");
            fail();
        } catch (SubtitleException expected) {
            // The message joins the method name with the status the server returned.
            assertEquals("LogIn refused: 401 Unauthorized", expected.getMessage());
        }
    }
}
