/*
 * Serves subtitle files to cast receivers from the local proxy server and builds the URLs that
 * point at them. The static helpers form URLs under the server's "/subtitle/" prefix. service()
 * accepts GET and HEAD, or any method on a forwarded or included request. It maps the second path
 * segment through UrlCache to a local file path and hands that path to serveSubtitle().
 * serveSubtitle() may first rewrite a WebVTT file according to the "t" query parameter, then
 * streams the file, honouring a Range header, through ContentServer.serveStream.
 */
package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.subtitle.text.webvtt.WebvttParser;
import com.garvelin.android.subtitle.webvtt.WebvttSubtitle;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.FileUtils;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.db.UrlCache;
import com.garvelin.android.utils.proxy.ContentServer;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.android.utils.proxy.ProxyUrls;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SubtitleServlet extends HttpServlet
{
	
	private static final String TAG = SubtitleServlet.class.getName();

	private static SecretKey secretKey = null;
	private static byte[] keyBytes = null;


	public static String getSubtitleUrl(String oldUrl)
	{
		return ProxyServer.getServerUrl() + getSubtitlePath(oldUrl);

	}


	/**
	 * The five random characters make each call return a different path even for the same input
	 * URL; only the extension of the old URL is kept.
	 */
	public static String getSubtitlePath(String oldUrl)
	{
		String oldExtension = FileUtils.getExtension(oldUrl);
		
		return "/subtitle/" + HashUtils.randomString(5) + "/gensubtitle." + oldExtension;
	}

	/**
	 * The generated URL is the proxy URL for path under the subtitle base, with "subtitle." and
	 * the given extension appended directly to it.
	 */
	public static String buildGeneratedSubtitleUrl(String path, String extension) {
		String generatedBase = getSubtitleBaseUrl();
		String url = ProxyUrls.createProxyUrl(path, generatedBase, false, false, null);
		url = url + "subtitle." + extension;
		return url;
	}

	@NonNull
	public static String getSubtitleBaseUrl() {
		return ProxyServer.getServerUrl() + "/subtitle/";
	}

	@NonNull
	public static String getSubtitleExtension(String subtitle, CastSessionManager media) {
		String oldExtension = FileUtils.getExtension(subtitle);
		if (TextUtils.isEmpty(oldExtension)) {
			if (media.supportsWebVtt()){
				oldExtension = "vtt";
			} else {
				oldExtension = "srt";
			}
		}
		return oldExtension;
	}

	/**
	 * InputStream over a RandomAccessFile that can start at any offset via seek(); all three read
	 * variants delegate straight to the file.
	 */
	public static class FileRangeInputStream extends InputStream
	{

		private final RandomAccessFile file;
		/**
		 * Exclusive end offset used by available(); -1 means the whole file length counts.
		 */
		private long limit = -1;

		public FileRangeInputStream(final RandomAccessFile pFile)
		{
			file = pFile;
		}

		public FileRangeInputStream(final File pFile) throws FileNotFoundException
		{
			this(new RandomAccessFile(pFile, "r"));
		}

		@Override
		public int read() throws IOException
		{
			return file.read();
		}

		@Override
		public int read(final byte[] pBuffer) throws IOException
		{
			return file.read(pBuffer);
		}

		@Override
		public int read(final byte[] pBuffer, final int pOffset, final int pLength)
						throws IOException
		{
			return file.read(pBuffer, pOffset, pLength);
		}

		@Override
		public int available() throws IOException
		{
			// Example: file length 100, limit 20, pointer at 10 gives 20 - 10 = 10; a pointer past
			// the end is clamped to 0 and huge files to Integer.MAX_VALUE.
			long length = limit >= 0 ? Math.min(limit, file.length()) : file.length();
			return (int)Math.min(Integer.MAX_VALUE, Math.max(length - file.getFilePointer(), 0));
		}

		@Override
		public synchronized void reset() throws IOException
		{
			// Rewinds to the start and drops the limit without needing a prior mark().
			limit = -1;
			file.seek(0);
		}

		@Override
		public void close() throws IOException
		{
			file.close();
		}

		public void seek(long start)
						throws IOException
		{
			file.seek(start);
		}

		public void setLimit(final long pLimit)
		{
			limit = pLimit;
		}
	}


	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{

		AppLogger.log("Got subtitle request " + req.getRequestURI());

		if (AppConfig.isDebug())
		{
			Enumeration headerNames = req.getHeaderNames();
			while (headerNames.hasMoreElements())
			{
				String header = (String) headerNames.nextElement();
				Log.i(TAG, "Header " + header + ":" + req.getHeader(header));
			}
		}

		boolean serveContent = true;

		// The container sets these attributes on forwarded and included requests, so those pass
		// whatever their method; a direct HEAD only suppresses the body, and any other direct
		// method gets 501.
		if (!req.getMethod().equalsIgnoreCase("get") && req.getAttribute("javax.servlet.forward.request_uri") == null && req.getAttribute("javax.servlet.include.request_uri") == null)
		{
			if (req.getMethod().equalsIgnoreCase("head"))
			{
				serveContent = false;
			}
			else
			{
				AppLogger.log("Not implemented " + req.getMethod());
				resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
				return;
			}
		}

		String pageURL = req.getRequestURL().toString();
		if (pageURL.contains("/gensubtitle.")) {
			pageURL = AppLogger.getApp().getVersionName();
		}

		Uri parsed = Uri.parse(pageURL);
		List<String> segments = parsed.getPathSegments();
		// For a path like "/subtitle/KEY/subtitle.vtt" the segments are "subtitle", "KEY",
		// "subtitle.vtt", so get(1) is the UrlCache key "KEY".
		if (segments.size() > 1) {
			String encodedFilePath = segments.get(1);
			String decodedFilePath = UrlCache.getUrl(encodedFilePath);
			if (!TextUtils.isEmpty(decodedFilePath)) {
				try {
					serveSubtitle(req, resp, serveContent, decodedFilePath);
				} catch (IOException e) {
					Log.w(TAG, "Unable to get read file " + decodedFilePath, e);
					ContentServer.sendError(resp, HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				// An unknown or empty cache key yields 503, as does a path with fewer than two
				// segments below.
				AppLogger.reportException(new Throwable("Got no url for " + pageURL + " for part " + encodedFilePath + " from " + req.getHeader("User-Agent")));
				ContentServer.sendError(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			}
		} else {
			AppLogger.reportException(new Throwable("Got invalid request " + pageURL + " from " + req.getHeader("User-Agent")));
			ContentServer.sendError(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	private void serveSubtitle(HttpServletRequest req, HttpServletResponse response, boolean serveContent, String decodedFilePath) throws IOException{
		AppLogger.log("subtitle request " + req.getRequestURI());
		String fileName = decodedFilePath;
		String lowerFileName = fileName.toLowerCase();
		boolean vtt = lowerFileName.endsWith(".vtt");
		// Any other extension is only reported; the file is still served.
		if (!lowerFileName.endsWith(".srt") && !vtt) {
			AppLogger.reportException(new Exception("Unexpected extension for subtitle: " + fileName));
		}
		String timing = req.getParameter("t");
		// Shift the cue times of a WebVTT file by the requested offset and rewrite it in place
		if (!TextUtils.isEmpty(timing) && vtt) {
			try {
				AppLogger.log("Apply timing " + timing);
				// The offset must be a whole number; a non-numeric value is logged and reported,
				// and the file is then served unchanged.
				long timingAmount = Long.parseLong(timing.trim());
				WebvttParser parser = new WebvttParser(false);
				AppLogger.log("Parsed for timing " + timing);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The whole file is read into memory first because the FileWriter opened below
				// truncates the same file before the parsed cues are written back.
				InputStream in = new FileInputStream(fileName);
				byte[] buf = new byte[4096];
				int len;
				try {
					while ((len = in.read(buf)) >= 0) {
						baos.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
				byte[] result = baos.toByteArray();
				InputStream bais = new ByteArrayInputStream(result);
				// ICU guesses the encoding from the raw bytes; with no match or an empty name the
				// parser falls back to UTF-8.
				com.ibm.icu.text.CharsetDetector cdet = new com.ibm.icu.text.CharsetDetector();
				cdet.setText(result);

				com.ibm.icu.text.CharsetMatch m = cdet.detect();
				String charSet = m != null ? m.getName() : null;

				if (TextUtils.isEmpty(charSet)){
					charSet = "UTF-8";
				}
				WebvttSubtitle sub = parser.parse(bais, charSet, 0);
				BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
				sub.writeTo(bw, timingAmount);
				bw.close();
				AppLogger.log("Wrote with timing " + timing);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Unable to parse timing " + timing, e);
				AppLogger.reportException(new Exception("Unable to parse timing " + timing, e));
			}
		}
		File subtitleFile = new File(fileName);


		long fileLength = subtitleFile.length();
		Log.i(TAG, "Going to serve subtitle of size " + fileLength);

		// Support (simple) skipping:
		InputStream inputStream = null;
		// Parsed before the HEAD check so the range is still passed to serveStream when no stream
		// is opened.
		ContentServer.ByteRange rangeParam = ContentServer.parseRange(req, fileLength);
		if (serveContent) {
			if (rangeParam != null) {
				FileRangeInputStream input = new FileRangeInputStream(subtitleFile);
				// Example: a range of bytes 10 to 19 seeks to 10 and sets the limit to 20, because
				// the range end is inclusive; with a negative end no limit is set.
				input.seek(rangeParam.getStart());
				final long end = rangeParam.getEnd();
				if (end >= 0) {
					input.setLimit(end + 1);
				}
				inputStream = input;
			} else {
				// For HEAD requests inputStream stays null and serveStream is told to send headers
				// only.
				inputStream = new FileInputStream(subtitleFile);
			}
		}



		CastSessionManager media = CastSessionManager.getInstance((CastPlayerListener) null);

		// SRT responses get a Windows-1252 charset only while the app utils report active; WebVTT
		// output never does.
		if (media.getAppUtils().isActive() && !vtt) {
			response.setCharacterEncoding("Windows-1252");
		}

		String mimeType = req.getServletContext().getMimeType(fileName);

		// The container's MIME mapping is tried first; otherwise "srt" and "vtt" get text types
		// and any other extension becomes "video/<ext>", so a file with no extension is served as
		// "video/mp4".
		if (TextUtils.isEmpty(mimeType)) {
			String ext = FileUtils.getExtension(fileName);
			if (TextUtils.isEmpty(ext)) {
				ext = "mp4";
			}

			mimeType = null;

			if (ext != null) {
				if (ext.toLowerCase().equals("srt")) {
					mimeType = "text/srt";
				} else if (ext.toLowerCase().equals("vtt")) {
					mimeType = "text/vtt";
				}
			}

			if (mimeType == null) {
				mimeType = "video/" + ext;
			}
		}


		ContentServer.serveStream(req, response, !serveContent, inputStream, fileLength, rangeParam, mimeType,  ContentServer.formatHttpDate(subtitleFile.lastModified()), null, -1, fileLength, false);


	}

}
