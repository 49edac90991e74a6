/*
 * Writes a media input stream into a servlet response, choosing between a full reply, a 304 when
 * If-None-Match equals the ETag, a 416 when the range starts at or past the file end, and a 206
 * partial reply with Content-Range. parseRange turns the Range header into the ByteRange that
 * serveStream takes as firstByteRange. serveStream then sets the CORS, ETag, DLNA and caching
 * headers and hands the body to copyStream. For HEAD requests, copyStream flushes the buffer after
 * each chunk. Everything is static, and the private constructor blocks instances.
 */
package com.garvelin.android.utils.proxy;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.HashUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentServer {
	
	public static final Class[] EMPTY_CLASSES = new Class[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];
	/**
	 * Shared empty values; this enumeration reports no elements and returns null if asked for one.
	 */
	public static final Enumeration EMPTY_ENUMERATION = new Enumeration() {
		@Override
		public boolean hasMoreElements() {
			return false;
		}
		@Override
		public Object nextElement() {
			return null;
		}
	};
	
	/**
	 * Start defaults to 0 and end to -1, which means no end was given; serveStream turns a
	 * negative end into the last byte of the file.
	 */
	public static class ByteRange {
	    
	    private long start = 0;
        private long end = -1;

        public ByteRange() {}
        
        public ByteRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

	}
	
	private ContentServer()  {
	}

	/**
	 * The CORS header is set before sendError so that error replies carry it as well.
	 */
	public static void sendError(HttpServletResponse res, int code) throws IOException {
		setCorsHeaders(res);
		res.sendError(code);
	}
	
	private static final String CLASS_NAME = ContentServer.class.getName();
	
	public static String formatHttpDate(long t) {
		return formatHttpDate(new Date(t));
	}

	/**
	 * A new formatter is built on each call because SimpleDateFormat is not thread-safe. US locale
	 * and GMT give the HTTP date form, so 0 millis becomes "Thu, 01 Jan 1970 00:00:00 GMT". A null
	 * date gives null.
	 */
	public static String formatHttpDate(Date date) {
		if (date == null) {
			return null;
		}

		final SimpleDateFormat fmt = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		return fmt.format(date);
	}

	/**
	 * Last-Modified is written only when isStartDate is set, lastModified is non-empty and the
	 * response has none yet. An existing Date header is kept; otherwise the given string is used,
	 * or the current time if that is empty. Cache-control is added on every call, and 2592000
	 * seconds is 30 days.
	 */
	protected static void setCacheHeaders(String lastModified, HttpServletResponse res,
	        String date, boolean isStartDate) {
		// Use browser cache if last modified is set
		if (TextUtils.isEmpty(res.getHeader("Last-Modified")) && !TextUtils.isEmpty(lastModified)) {
			if (isStartDate) {
				res.setHeader("Last-Modified", lastModified);
			}
		}
		if (TextUtils.isEmpty(res.getHeader("Date"))) {
			if (TextUtils.isEmpty(date)) {
				res.setDateHeader("Date", System.currentTimeMillis());
			} else {
				res.setHeader("Date", date);
			}
		}
		res.addHeader("Cache-control", "public, max-age=2592000");
	}

	/**
	 * A negative in_contentLength means the length is unknown. A negative status_code lets each
	 * branch pick its own status, while any other value overrides it. The body is read from in's
	 * current position with no skip, so for a range the caller must pass a stream that already
	 * starts at the range start.
	 */
	public static void serveStream(HttpServletRequest req, HttpServletResponse res,
							   boolean headersOnly, InputStream in, long in_contentLength, ByteRange firstByteRange,
							   String contentType, String lastModified, String date, int status_code, long fileLength, boolean isStartDate) throws IOException {
		setCorsHeaders(res);
		long contentLength = in_contentLength;
        long range_begin = 0;
		long range_end = -1;
		
		// An ETag already on the response is kept. With isStartDate, the tag is the hex hash of
		// lastModified joined with the length, so it stays stable for the same content. Otherwise
		// it is a random 16-character string that will not match a client's If-None-Match.
		String etag = res.getHeader("ETag");
		if (TextUtils.isEmpty(etag)) {
			if (isStartDate) {
				etag = Integer.toHexString((lastModified + contentLength).hashCode());
			} else {
				etag = HashUtils.randomString(16);
			}
		}



		// This path returns before the try block, so it sends no ETag header and does not close in
		// or out.
		if (headersOnly) {
			res.setHeader("Content-Type", contentType);
			if (contentLength >= 0) {
				res.setHeader("Content-Length", "" + contentLength);
			}
			setCacheHeaders(lastModified, res, date, isStartDate);
			setDlnaHeaders(req, res);
			res.setStatus(status_code <0 ? HttpServletResponse.SC_OK : status_code);
			return;
		}

		// Support (simple) ranges for videos
		flushIfHead(req,res);

        if (firstByteRange != null) {
            range_begin = firstByteRange.getStart();
            range_end = firstByteRange.getEnd();
        }
		ServletOutputStream out = res.getOutputStream();
		try {
            // A full body is sent when there is no range, the start is negative, or the length is
            // unknown.
            if (firstByteRange == null || range_begin < 0 || contentLength < 0) {
                if (etag.equals(req.getHeader("if-none-match"))) {
                    res.setStatus(status_code < 0 ? HttpServletResponse.SC_NOT_MODIFIED : status_code);
                    return;
                }

                res.setStatus(status_code < 0 ? HttpServletResponse.SC_OK : status_code);
                res.setHeader("Content-Type", contentType);
                if (contentLength >= 0) {
                    res.setHeader("Content-Length", Long.toString(contentLength));
                }
                res.setHeader("ETag", etag);
                setDlnaHeaders(req, res);
                setCacheHeaders(lastModified, res, date, isStartDate);
                copyStream(req, res, in, out, contentLength);
                return;
            }

            // A start at or past fileLength is answered with 416 and no body, unless the caller
            // forced some other status.
            if (range_begin >= fileLength
                    && (status_code < 0 || status_code == HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE)) {
                res.setHeader("Content-Type", contentType);
                res.setHeader("Content-Range", "bytes 0-0/" + contentLength);
                res.setHeader("ETag", etag);
                setDlnaHeaders(req, res);
                setCacheHeaders(lastModified, res, date, isStartDate);
                res.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }

            // An end past the last byte, or none, means the last byte.
            if (range_end < 0 || range_end >= fileLength) {
                range_end = fileLength - 1;
            }

            // Example: fileLength 1000 and "bytes=200-" give end 999 and length 800, so the reply
            // carries "bytes 200-999/1000". copyStream then stops after 800 bytes.
            contentLength = range_end - range_begin + 1;


            res.setStatus(status_code < 0 ? HttpServletResponse.SC_PARTIAL_CONTENT : status_code);
            res.setHeader("Content-Type", contentType);
            res.setHeader("Content-Length", Long.toString(contentLength));
            res.setHeader("Content-Range", "bytes " + range_begin + "-" + range_end + "/" + fileLength);
            res.setHeader("ETag", etag);
            setDlnaHeaders(req, res);
            setCacheHeaders(lastModified, res, date, isStartDate);
            copyStream(req, res, in, out, contentLength);
        } catch (IOException iException) {
            Log.w(CLASS_NAME, "Exception serving request ", iException);
            throw iException;
		} catch (Throwable t) {
			Log.w(CLASS_NAME, "Exception serving request ", t);
		} finally {
			closeQuietly(in, out);
		}
	}

	public static void setCorsHeaders(HttpServletResponse res) {
		res.setHeader("Access-Control-Allow-Origin", "*");
	}

	/**
	 * Errors from closing the input are ignored, but a failing flush or close of the output still
	 * throws.
	 */
	public static void closeQuietly(InputStream in, OutputStream out) throws IOException {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ioe2) {
				// ignored
			}
		}
		if (out != null) {
			out.flush();
			out.close();
		}
	}

	/**
	 * Both conditions can hold at once. Caption headers may then be set twice, and setHeader keeps
	 * a single value.
	 */
	public static void setDlnaHeaders(HttpServletRequest req, HttpServletResponse res) {

		if (wantsDlnaFeatures(req)) { // is a dlna client
			res.setHeader("contentFeatures.dlna.org", "");
			res.setHeader("TransferMode.DLNA.ORG", "Streaming");
			res.setHeader("RealTimeInfo.DLNA.ORG", "DLNA.ORG_TLAG=*");
			setCaptionHeaders(res);
		}
		if (req.getHeader("getCaptionInfo.sec") != null) {
			setCaptionHeaders(res);
		}
	}

	/**
	 * The caption headers are set only when the app reports a non-empty subtitle URL, and both
	 * headers get the same caption info.
	 */
	private static void setCaptionHeaders(HttpServletResponse res) {
		String subtitleUrl = AppLogger.getApp().getSubtitle();
		if (!TextUtils.isEmpty(subtitleUrl)) {
			String captionInfo = AppLogger.getApp().getCaptionInfo(subtitleUrl);
			res.setHeader("CaptionInfo.sec", captionInfo);
			res.setHeader("CaptionInfoEx.sec", captionInfo);
		}
	}
	
	public static boolean wantsDlnaFeatures(HttpServletRequest req) {
		return !TextUtils.isEmpty(req.getHeader("getcontentfeatures.dlna.org"));
	}

	/**
	 * Returns null when there is no Range header. A malformed header leaves the default 0 to -1.
	 * Example: "bytes=100-499" gives 100 to 499. "bytes=0-10,20-30" fails to parse its end and
	 * falls back to filesize-1. "bytes=-500" has an empty start and stays 0 to -1.
	 */
	@NonNull
	public static ByteRange parseRange(HttpServletRequest req, long filesize) {
		String rangeHeader = req.getHeader("Range");
		ByteRange range = null;
		if (rangeHeader != null) {
        	range = new ByteRange();
        			Log.i(CLASS_NAME, "Range:" + rangeHeader);
        			if (rangeHeader.regionMatches(true, 0, "bytes", 0,
            		"bytes".length())) {
        		int dashPosition = rangeHeader.indexOf('-');
        		if (dashPosition > 0) {
        					try {
        						// The skip of "bytes".length() + 1 steps over "bytes=", so the
        						// start is the text between '=' and the first dash.
        						Long start = Long.parseLong(rangeHeader.substring("bytes"
        	    				.length() + 1, dashPosition));
						if (start < 0) {
							throw new NumberFormatException("Invalid start range value:" + start);
						}
						long end;
        				try {
        					end = Long.parseLong(rangeHeader.substring(dashPosition + 1));
        					// An end before the start is dropped like an unreadable one.
        					if (end < start) {
        						throw new NumberFormatException("Invalid end range value:" + end);
        					}
        				} catch (NumberFormatException e) {
        					end = filesize - 1;
        				}
        				range.setStart(start);
        				range.setEnd(end);
        					} catch (NumberFormatException ignore) {
        						// Ignore
        					}
        				}
        			}

        			Log.i(CLASS_NAME, "range values " + range.getStart() + "" + range.getEnd());
		}
		return range;
	}

	/**
	 * With maxLength <= 0, the copy runs until read returns 0 or less. Otherwise it stops after
	 * exactly maxLength bytes and cuts the last chunk short. Example: maxLength 100000 writes
	 * 65536 bytes, then 34464 of the next read, and stops.
	 */
	public static void copyStream(HttpServletRequest req, HttpServletResponse res, InputStream in, OutputStream out, long maxLength) throws IOException {
		byte[] buf = new byte[65536];
		int len;
		long maxBytesToRead = maxLength;
		if (maxBytesToRead <= 0) {
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				flushIfHead(req, res);
			}
		} else {
			while ((len = in.read(buf)) > 0) {
				if (len > maxBytesToRead) {
					out.write(buf, 0, (int) maxBytesToRead);
					break;
				}
				out.write(buf, 0, len);
				maxBytesToRead -= len;
				flushIfHead(req, res);
			}
		}
	}

	/**
	 * if the client sent HEAD, the buffer must be flushed because client wants only headers required for the http response
	 */
	public static void flushIfHead(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if ("HEAD".equals(req.getMethod())) {
			if (debug) {
				Log.i(CLASS_NAME, "Flushing buffer because it is HEAD " + res.getBufferSize());
			}
			res.flushBuffer();
		}
	}
	
	/**
	 * Read once, when the class is loaded.
	 */
	private static boolean debug = AppConfig.isDebug();

}
