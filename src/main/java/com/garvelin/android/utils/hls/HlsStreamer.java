/*
 * Fetches HLS playlists over HTTP and writes their media segments back to back into a servlet
 * response. serve repeatedly downloads a playlist URL and passes it to processPlaylist. For a
 * master playlist, selectVariant picks a variant and processVariant recurses into serve. For a
 * media playlist, each segment not yet played is written through writeSegment, decrypting AES
 * segments with the fetched key. The alreadyPlayedSegments map, shared across refetches, records
 * segment ids with their sequence numbers so a live playlist that is fetched again does not repeat
 * output. The loop stops once a media playlist has an end tag. Every HTTP call goes through
 * buildCall and createClient, which share one static connection pool.
 */
package com.garvelin.android.utils.hls;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.proxy.ProxyUrls;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class HlsStreamer {


    /**
     * Read once when the class loads; gates the verbose per-segment logging.
     */
    public static final boolean debug = AppConfig.isDebug();
    private static final String TAG = HlsStreamer.class.getSimpleName();
    /**
     * Shared by every client that createClient builds: at most 10 idle connections, each kept for
     * 60 seconds.
     */
    private static ConnectionPool connectionPool = new ConnectionPool(10, 60000,
            TimeUnit.MILLISECONDS);


    /**
     * Sends no Range header (the -1 length) and does not check the HTTP status; the body is handed
     * straight to parsePlaylist.
     */
    public static HlsPlaylist fetchPlaylist(String url) throws IOException {

        Call call = buildCall(url, -1, -1);
        Response execute1 = call.execute();
        InputStream inputStream = execute1.body().byteStream();
        HlsPlaylist hlsPlaylist = parsePlaylist(url, inputStream);
        return hlsPlaylist;
    }

    /**
     * For a master playlist, the highest-bitrate variant (no bitrate holder is passed) is fetched
     * and tested instead. An IllegalArgumentException is reported and yields false.
     */
    public static boolean isLiveUrl(String url) throws IOException {
        boolean ret = false;
        try {
            HlsPlaylist hlsPlaylist = fetchPlaylist(url);
            if (hlsPlaylist instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist master = (HlsMasterPlaylist) hlsPlaylist;

                HlsMasterPlaylist.HlsUrl hlsUrl = selectVariant(master, null);
                String variantURL = resolveVariantUrl(
                        master.baseUri, hlsUrl);

                ret = isVariantLive(variantURL);
            } else {
                ret = isPlaylistLive(hlsPlaylist);
            }
        } catch (IllegalArgumentException e) {
            AppLogger.reportException(e);
            Log.w(TAG, e);
        }
        return ret;
    }

    /**
     * True only for a media playlist whose type is EVENT or that lacks an end tag; a master
     * playlist always gives false.
     */
    private static boolean isPlaylistLive(HlsPlaylist mediaplaylist) {
        return mediaplaylist instanceof HlsMediaPlaylist &&
                ((HlsMediaPlaylist)mediaplaylist).playlistType == HlsMediaPlaylist.PLAYLIST_TYPE_EVENT ||
                (mediaplaylist instanceof HlsMediaPlaylist &&
                        !((HlsMediaPlaylist)mediaplaylist).hasEndTag
                );
    }

    private static boolean isVariantLive(String variantURL) throws IOException {
        return isPlaylistLive(fetchPlaylist(variantURL));
    }

    /**
     * Returns true when the caller should fetch the same URL again, which happens only for a media
     * playlist without an end tag. The played map and the bitrate holder are updated in place.
     */
    private static boolean processPlaylist(
            HttpServletResponse res,
            String url, InputStream inputStream,
            Map<String,Integer> alreadyPlayedSegments, BitrateHolder bitrate,
            boolean playAsLiveStream
    ) throws IOException {
        long segStart = 0;
        Log.i(TAG,"Parsing list " + url);
        try {
            HlsPlaylist hlsPlaylist = parsePlaylist(url, inputStream);
            // The whole variant is served by the recursive call before this returns, so false
            // tells the caller's loop not to refetch the master list.
            if (hlsPlaylist instanceof HlsMasterPlaylist) {
                //Not a TS file, but may contain hints to one
                //  - Process the content and recurse if a high quality variant is found
                Log.i(TAG,"Master list");
                HlsMasterPlaylist master = (HlsMasterPlaylist) hlsPlaylist;
                //Choose a suitable variant and recurse

                HlsMasterPlaylist.HlsUrl hlsUrl = selectVariant(master, bitrate);
                processVariant(res, master.baseUri, hlsUrl,
                        alreadyPlayedSegments, bitrate, playAsLiveStream);
                return false;
            } else if (hlsPlaylist instanceof HlsMediaPlaylist){
                //A media file, may contain TS links.
                Log.i(TAG,"Media list");
                HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) hlsPlaylist;

                List<HlsMediaPlaylist.Segment> segments = mediaPlaylist.segments;
                int segIndex = 0;
                long totalRead = 0;
                segStart = System.currentTimeMillis();
                boolean didntSkipOne = false;
                long totalLengthOfSegments = 0;
                int lastIndexOfSkippedSegment = -1;
                int size = segments.size();
                // In live mode with more than four segments, the walk goes back from the newest
                // segment until the summed duration exceeds four target durations. Everything up
                // to that index is skipped. Example: target 10 s and eight 10 s segments; the sums
                // 10, 20, 30, 40, 50 pass 40 at index 3, so segments 0–3 are skipped and 4–7 are
                // played. If the sum never passes the limit, nothing is skipped.
                if (playAsLiveStream) {
                    long targetDuration = mediaPlaylist.targetDurationUs;
                    if (size > 4) {
                        long tenDurations = targetDuration * 4;
                        long totalDuration = 0;
                        for (int segmentIndex = size - 1; segmentIndex >= 0; segmentIndex--) {
                            HlsMediaPlaylist.Segment s = segments.get(segmentIndex);
                            totalDuration += s.durationUs;
                            if (totalDuration > tenDurations) {
                                lastIndexOfSkippedSegment = segmentIndex;
                                break;
                            }
                        }
                        Log.i(TAG, "Skipping " + lastIndexOfSkippedSegment + " out of " + size +
                                " with duration " + totalDuration);
                    }
                }
                // Counts segments from the start of the list to compare against
                // lastIndexOfSkippedSegment.
                int segIndexForLiveSkip = 0;
                int mediaSequence = mediaPlaylist.mediaSequence;
                // Advanced once per segment so each segment is paired with its absolute sequence
                // number; it stays fixed when the playlist reports a negative media sequence.
                int curSequenceNumber = mediaSequence;
                if (debug) {
                    Log.i(TAG, "Already played " + alreadyPlayedSegments);
                }
                // Ids marked in this pass; used below to prune the map when there are no sequence
                // numbers.
                List<String> urlsAddedToPlayed = new ArrayList<>();
                for (HlsMediaPlaylist.Segment segment : segments) {
                    String segUrl = segment.url;
                    // The id returned by ProxyUrls is the key in the played map, not the raw
                    // segment URL.
                    String realURL = ProxyUrls.getIdFromUrl(segUrl);

                    // Skipped live segments are still marked as played, so later refetches ignore
                    // them too.
                    if (lastIndexOfSkippedSegment >= 0) {
                        if (segIndexForLiveSkip++ <= lastIndexOfSkippedSegment) {
                            //Add skipped segments to the played
                            if (debug) {
                                Log.i(TAG, "Adding live ignored segment with seq " +
                                        curSequenceNumber + "  on  " + realURL);
                            }
                            markPlayed(alreadyPlayedSegments, realURL, curSequenceNumber, urlsAddedToPlayed);
                            if (mediaSequence >= 0) {
                                curSequenceNumber++;
                            }
                            continue;
                        }
                    }

                    // A segment is treated as already played only if both its id and its sequence
                    // number match the stored entry; the same id at a new sequence number is
                    // written again.
                    boolean alreadyPlayedSegment = alreadyPlayedSegments.containsKey(realURL);
                    if (alreadyPlayedSegment && alreadyPlayedSegments.get(realURL) == curSequenceNumber) {
                        //Ignore
                        if (debug) {
                            Log.i(TAG,"Ignoring segment " +realURL);
                        }
                    } else {
                            totalLengthOfSegments += segment.durationUs;

                            if (debug) {
                                Log.i(TAG, "Downloading segment " + (segIndex++) +
                                        " with seq + " + curSequenceNumber + "  on  "
                                        + realURL);
                            }
                            // The return is -1 for a non-2xx response or the byte count written.
                            // Only a positive count marks the segment played, so a failed segment
                            // is tried again on the next refetch.
                            long write = writeSegment(res, mediaPlaylist.baseUri, segment);

                            if (write > 0) {
                                didntSkipOne = true;
                                if (debug) {
                                    Log.i(TAG, "Adding to played  with seq " +
                                            curSequenceNumber + "  on  " + realURL);
                                }
                                markPlayed(alreadyPlayedSegments, realURL, curSequenceNumber, urlsAddedToPlayed);
                            }
                            if (write > 0) {
                                totalRead += write;
                            }
                        }
                    if (mediaSequence >= 0) {
                        curSequenceNumber++;
                    }
                }
                //Remove segments that are not in the new list
                for (String idsInPlayingList : new ArrayList<String>(alreadyPlayedSegments.keySet())) {
                    // With sequence numbers, entries older than the playlist's first sequence are
                    // dropped. Without them, only ids marked during this pass survive.
                    if (mediaSequence >= 0) {
                        if (alreadyPlayedSegments.get(idsInPlayingList) < mediaSequence) {
                            if (debug) {
                                Log.i(TAG, "Removing " + alreadyPlayedSegments.get(idsInPlayingList) + " from played " + idsInPlayingList);
                            }
                            alreadyPlayedSegments.remove(idsInPlayingList);
                        }
                    } else {
                        if (!urlsAddedToPlayed.contains(idsInPlayingList)) {
                            if (debug) {
                                Log.i(TAG, "Removing without sequence " + alreadyPlayedSegments.get(idsInPlayingList) + " from played " + idsInPlayingList);
                            }
                            alreadyPlayedSegments.remove(idsInPlayingList);
                        }
                    }
                }


                long delta = System.currentTimeMillis() - segStart;
                // Measured in bits per second over the whole pass. Example: 1,000,000 bytes in
                // 2000 ms gives 8,000,000 / 2 = 4,000,000. A zero elapsed time yields -1.
                double bitrate1 = (delta > 0) ? (8 * totalRead)/((double)delta / (double) 1000) : -1;

                Log.i(TAG, "Done downloading media list " + totalRead +
                        " bytes in " + delta + " milliseconds with bitrate "+ bitrate1);


                bitrate.bitrate = bitrate1;
                // Runs when segments were attempted but none produced bytes. The sleep is a
                // quarter of their total duration in milliseconds (µs / 4000), capped at 5000.
                // Example: 6,000,000 µs of segments gives 1500 ms. Buffered output is flushed
                // first.
                if (!didntSkipOne && totalLengthOfSegments > 0) {
                    long toSleep = totalLengthOfSegments / 4000;
                    toSleep = Math.min(toSleep, 5000);

                    Log.i(TAG,"Segments time " + totalLengthOfSegments);
                    try {
                        res.flushBuffer();
                        Log.i(TAG, "before sleep " + toSleep);
                        Thread.sleep(toSleep);
                        Log.i(TAG, "after sleep " + toSleep);
                    } catch (InterruptedException e) {
                        Log.w(TAG, e);
                        AppLogger.reportException(e);
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                // An end tag means the playlist is complete, so serve stops fetching it.
                if (mediaPlaylist.hasEndTag) {
                    Log.i(TAG, "List ended it all");
                    return false;
                } else {
                    //Continue
                    return true;
                }
            } else {
                Log.w(TAG,"Not a media playlist " + url);
                return false;
            }
        } finally {
            Log.i(TAG, "Done with list");
        }
    }

    /**
     * Keeps the map and the per-pass list in step; putting an existing id again overwrites its
     * sequence number.
     */
    private static void markPlayed(Map<String, Integer> alreadyPlayedSegments, String realURL, int curSequenceNumber, List<String> urlsAddedToPlayed) {
        alreadyPlayedSegments.put(realURL, curSequenceNumber);
        urlsAddedToPlayed.add(realURL);
    }

    /**
     * Variants are sorted from highest to lowest bitrate and the highest is the default. If the
     * holder's measured bitrate is below it, the first variant whose bitrate is strictly lower
     * than the measurement is taken. If none is lower, as with the initial -1 against non-negative
     * bitrates, the highest stays.
     */
    private static HlsMasterPlaylist.HlsUrl selectVariant(HlsMasterPlaylist master, BitrateHolder bitrate) {
        HlsMasterPlaylist.HlsUrl hlsUrl;

        List<HlsMasterPlaylist.HlsUrl> variants = master.variants;
        variants = sortByBitrate(variants);
        hlsUrl = variants.get(0);
        if (bitrate != null && hlsUrl.format != null) {
            if (bitrate.bitrate < hlsUrl.format.bitrate) {
                for (HlsMasterPlaylist.HlsUrl variant : variants) {
                    if (variant.format == null) {
                        continue;
                    } else if (variant.format.bitrate < bitrate.bitrate) {
                        Log.i(TAG, "Switching to variant " + variant.format +
                                " from " + hlsUrl.format + " because of bitrate " +
                                bitrate.bitrate);
                        hlsUrl = variant;
                        break;
                    } else {
                        //To high of a bitrate
                        continue;
                    }
                }
            }
        }
        return hlsUrl;
    }

    /**
     * The whole stream is read into memory, with each line rejoined using CRLF, and re-encoded as
     * UTF-8 before ExoPlayer's parser sees it. The URL is passed so relative entries can be
     * resolved against it.
     */
    private static HlsPlaylist parsePlaylist(String url, InputStream inputStream) throws IOException {
        HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
        //Wrap a buffered reader around it
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\r\n");
        }
        String linesParsed = sb.toString();

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(linesParsed.getBytes("UTF-8"));

        try {
            return hlsPlaylistParser.parse(Uri.parse(url), byteArrayInputStream);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, nfe);
            AppLogger.reportException(nfe);
            throw new IOException("Unable to parse list " + url, nfe);
        }
    }

    /**
     * Each segment is fetched with its byte range, if any, and streamed into the response. The
     * method returns the number of bytes copied, or -1 when the status is not 2xx.
     */
    private static long writeSegment(
            HttpServletResponse res, String baseUri, HlsMediaPlaylist.Segment segment
    ) throws IOException {
        long byterangeLength = segment.byterangeLength;
        long byterangeOffset = segment.byterangeOffset;
        String segUrl = segment.url;
        segUrl = resolveUrl(baseUri, segUrl);


        Call call = buildCall(segUrl, byterangeLength, byterangeOffset);
        Response response1 = call.execute();
        long ret = 0;
        try {
            int i = response1.code();
            // Returning -1 rather than throwing lets processPlaylist move on to the next segment.
            if (i < 200 || i >= 300) {
                Log.w(TAG, "Got bad code, ignoring segment");
                ret = -1;
                return ret;
            }
            if (debug) {
                Log.w(TAG, "Got response  " + i + " length " + response1.header("Content-Length") + " for " + segUrl);
            }

            InputStream inputStream;
            // The key URI is resolved against the playlist base just as the segment URL is. The
            // raw key bytes and the segment's IV go to AesDecryptingStream.
            if (segment.isEncrypted) {
                Log.i(TAG, "Decrypting");
                String encryptionKeyUri = segment.encryptionKeyUri;

                encryptionKeyUri = resolveUrl(baseUri, encryptionKeyUri);

                Call keyCall = buildCall(encryptionKeyUri, -1, -1);
                Response encKeyResp = keyCall.execute();
                final byte[] enc = encKeyResp.body().bytes();

                inputStream = new AesDecryptingStream(response1.body().byteStream(), enc, segment.encryptionIV);
            } else {
                inputStream = response1.body().byteStream();
            }
            // Copies in 4 KB chunks until read returns -1; ret counts the bytes actually written.
            byte[] read = new byte[4096];

            ServletOutputStream outputStream = res.getOutputStream();
            while (0 <= (i = inputStream.read(read, 0, read.length))) {
                outputStream.write(read, 0, i);
                ret += i;
            }
            return ret;
        } finally {
            // Closing the response returns its connection to the shared pool on both the success
            // and the error path.
            if (response1 != null) {
                response1.close();
            }
            Log.i(TAG, "Wrote " + ret);
        }

    }

    /**
     * Resolves the chosen variant's URL and serves it with the same played map, bitrate holder and
     * live flag.
     */
    private static void processVariant(
            HttpServletResponse res,
            String baseUri, HlsMasterPlaylist.HlsUrl hlsUrl,
            Map<String,Integer> alreadyPlayedSegments,
            BitrateHolder bitrate,
            boolean playAsLiveStream
            ) throws IOException {
        String url = resolveVariantUrl(baseUri, hlsUrl);

        serve(res, url, alreadyPlayedSegments, bitrate, playAsLiveStream);
    }

    private static String resolveVariantUrl(String baseUri, HlsMasterPlaylist.HlsUrl hlsUrl) {
        String url = hlsUrl.url;
        return resolveUrl(baseUri, url);
    }

    private static String resolveUrl(String baseUri, String url) {
        if (url != null) {
            if (url.startsWith("http")) {
                baseUri = url;
            } else {
                String protocol = null;
                String relativePath = null;

                try {
                    URL url1 = new URL(baseUri);
                    // An explicit port is always written out, falling back to the scheme's default
                    // (80 for http, 443 for https).
                    int port = url1.getPort() >= 0 ? url1.getPort() : url1.getDefaultPort();
                    protocol = (url1.getProtocol()) + "://" +
                            url1.getHost() +
                            ":" + port;
                    String path = url1.getPath();
                    // A path that is empty or already ends in "/" is used as the directory.
                    // Otherwise the parent directory is taken and given a trailing slash, so
                    // "/a/b/list.m3u8" becomes "/a/b/".
                    if (TextUtils.isEmpty(path) || path.endsWith("/")) {
                        relativePath = path;
                    } else {
                        String parent = (new File(path)).getParent();
                        relativePath = parent.endsWith("/") ? parent : parent + "/";
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Unable to parse " + url, t);
                }

                // Root-relative paths attach directly to scheme, host and port, dropping the base
                // directory.
                if (url.startsWith("/")) {
                    baseUri = protocol + url;
                } else {
                    baseUri = protocol + relativePath + url;
                }
            }
        }
        return baseUri;
    }

    /**
     * Blocks until the playlist is finished or an IOException occurs. For a live media playlist
     * this means refetching and writing new segments until the list gains an end tag.
     */
    public static void serve(HttpServletResponse res, String url,
                             Map<String,Integer> alreadyPlayedSegments,
                             BitrateHolder bitrate,
                             boolean playAsLiveStream
    ) throws IOException {
        Call call;
        Response response1 = null;
        BitrateHolder usedBitrateHolder;
        // A null holder is replaced with a fresh one measuring -1, so selectVariant and
        // processPlaylist always have an object to read and update.
        if (bitrate == null) {
            usedBitrateHolder = new BitrateHolder();
        } else {
            usedBitrateHolder = bitrate;
        }
        boolean continueProcessing = true;
        try {
            // Each pass fetches the playlist again. processPlaylist's return value decides whether
            // another pass follows.
            while (continueProcessing) {
                call = buildCall(url, -1, -1);
                response1 = call.execute();
                int i = response1.code();
                // A non-2xx playlist response ends serving by throwing, unlike a bad segment,
                // which is only skipped.
                if (i < 200 || i >= 300) {
                    throw new IOException("Bad http code " + i);
                } else {
                    continueProcessing = processPlaylist(res, url, response1.body().byteStream(),
                            alreadyPlayedSegments,
                            usedBitrateHolder,
                            playAsLiveStream);
                    // Closes each pass's body before the next fetch; the finally closes the last
                    // response.
                    response1.body().close();
                }
            }
        } finally {
            if (response1 != null) {
                response1.close();
            }
        }
        Log.w(TAG, "Done with parsing " + url);
    }

        /**
         * A negative byterangeLength means no range is requested. Every call gets a new client
         * built on the shared pool.
         */
        private static Call buildCall(String url, long byterangeLength, long byterangeOffset) throws IOException {
        Call call;
        Request.Builder p = new Request.Builder()
                .url(url);
        // Example: offset 1000 with length 500 sends "bytes=1000-1499".
        if (byterangeLength >= 0) {
            // Range end is inclusive
            p= p.addHeader("Range", "bytes=" + byterangeOffset + "-" + (byterangeOffset + byterangeLength - 1));
        }
        Request build = p.build();
        OkHttpClient okHttpClient = createClient();
        call = okHttpClient.newCall(build);
        return call;
    }

    /**
     * Sorts a copy, leaving the playlist's own list untouched. The order is highest bitrate first,
     * with variants lacking a format placed last.
     */
    private static List<HlsMasterPlaylist.HlsUrl> sortByBitrate(List<HlsMasterPlaylist.HlsUrl> variants) {

        List<HlsMasterPlaylist.HlsUrl> ret = new ArrayList<>(variants);
        Collections.sort(ret, new Comparator<HlsMasterPlaylist.HlsUrl>() {
            @Override
            public int compare(HlsMasterPlaylist.HlsUrl hlsUrl, HlsMasterPlaylist.HlsUrl t1) {
                return compareVariants(hlsUrl, t1);
            }

            public int compareVariants(HlsMasterPlaylist.HlsUrl o1, HlsMasterPlaylist.HlsUrl o2) {
                int ret = 0;
                if (o1.format != null && o2.format != null) {
                    int bitrate1 = o1.format.bitrate;
                    int bitrate2 = o2.format.bitrate;
                    // bitrate2 - bitrate1 puts the larger bitrate first. Two variants without a
                    // format compare as equal.
                    ret = bitrate2 - bitrate1;
                } else if (o1.format != null && o2.format == null) {
                    ret = -1;
                } else if (o1.format == null && o2.format != null) {
                    ret = 1;
                }
                return ret;
            }
        });
        return ret;
    }

    /**
     * Clients differ only as objects; all share the static pool, use 240-second connect, read and
     * write timeouts, bypass any system proxy and speak only HTTP/1.1.
     */
    private static okhttp3.OkHttpClient createClient() {
        OkHttpClient.Builder builder1 = new OkHttpClient.Builder()
                .connectionPool(connectionPool);
        builder1
                .readTimeout(240, TimeUnit.SECONDS)
                .connectTimeout(240, TimeUnit.SECONDS)
                .writeTimeout(240, TimeUnit.SECONDS);
        builder1.proxy(Proxy.NO_PROXY);
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        builder1
                .protocols(protocols);
        return builder1.build();
    }

    /**
     * A mutable holder lets processPlaylist report the measured rate back through the recursive
     * serve calls.
     */
    static class BitrateHolder {
        /**
         * Bits per second from the last media pass, or -1 before any measurement or when no time
         * elapsed.
         */
        private double bitrate = -1;

        /**
         * Private, so only HlsStreamer can create holders; outside callers such as HlsServlet pass
         * null instead.
         */
        private BitrateHolder() {
        }
    }
}
