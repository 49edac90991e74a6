/*
 * Turns SubRip text from a byte stream into a SubripSubtitle of TimedCue objects, with times in
 * microseconds. detectEncoding runs on the raw bytes, and its result is meant to be passed as the
 * encoding to parse. For the byte-order-mark marker it returns, parse skips three bytes before
 * decoding. parse then reads blocks made of an optional index line, a timing line and text lines,
 * and uses isTextContinuation to peek ahead so that a blank line inside cue text does not end the
 * cue.
 */
package com.garvelin.android.subtitle.subrip;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.garvelin.android.subtitle.SubtitleParseException;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.RandomUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubripParser {

	private final static Pattern timingLinePattern = Pattern.compile("(.*)\\s*-->\\s*(.*)");
	@SuppressWarnings("SpellCheckingInspection")
	private final static Pattern timestampCommaPattern = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+),(\\d+)");
	@SuppressWarnings("SpellCheckingInspection")
	private final static Pattern timestampSpacePattern = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+) (\\d+)");
	@SuppressWarnings("SpellCheckingInspection")
	private final static Pattern timestampDotPattern = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+).(\\d+)");
	private static final String TAG = SubripParser.class.getSimpleName();
	/**
	 * Reused for every cue and every parse call on this instance; parse clears it before
	 * collecting each cue's text, so concurrent parse calls on one instance would share it.
	 */
	private final StringBuilder textBuilder;

	public SubripParser() {
		textBuilder = new StringBuilder();
	}

	/**
	 * Tries the comma, space and dot forms in that order and uses the first that matches. Group 4
	 * is added as milliseconds, then the total is scaled to microseconds: "01:02:03,456" gives
	 * 3600000 + 120000 + 3000 + 456 = 3723456 ms, returned as 3723456000.
	 */
	private static long parseTimestamp(String timestamp) throws NumberFormatException {
		timestamp = timestamp.trim();
		Matcher matcher = timestampCommaPattern.matcher(timestamp);
		if (!matcher.find()) {
			matcher = timestampSpacePattern.matcher(timestamp);
			if (!matcher.find()) {
				matcher = timestampDotPattern.matcher(timestamp);
				if (!matcher.find())
					throw new NumberFormatException("has invalid format: " + timestamp);
			}
		}

		// The hours part is optional
		String hours = matcher.group(1);
		long timestampMs = hours == null ? 0 : Long.parseLong(hours) * 60 * 60 * 1000;
		timestampMs += Long.parseLong(matcher.group(2)) * 60 * 1000;
		timestampMs += Long.parseLong(matcher.group(3)) * 1000;
		timestampMs += Long.parseLong(matcher.group(4));
		timestampMs *= 1000;
		return timestampMs;
	}

	/**
	 * Returns the marker "SUBRIP_UTF-8" when the data starts with the UTF-8 byte order mark and is
	 * longer than three bytes, so parse knows to skip the mark. Otherwise it returns the ICU
	 * detector's best guess, or windows-1252 when the detector gives no name or an empty one.
	 */
	public static String detectEncoding(byte[] allBytes) {
		String encoding = "windows-1252";
		// UTF-8 byte order mark
		if (allBytes.length > 3 && RandomUtils.toUnsignedInt(allBytes[0]) == 239
				&& RandomUtils.toUnsignedInt(allBytes[1]) == 187 && RandomUtils.toUnsignedInt(allBytes[2]) == 191) {
			encoding = "SUBRIP_UTF-8";
		} else {
			CharsetDetector detector = new CharsetDetector();
			detector.setText(allBytes);
			CharsetMatch detectedCharset = detector.detect();
			String encodingDet = detectedCharset != null ? detectedCharset.getName() : null;
			if (!TextUtils.isEmpty(encodingDet)) {

				encoding = encodingDet;
				if (encodingDet.toLowerCase().equals("utf-8")) {
					AppLogger.log("Got utf-8 encoding but not the first 3 bytes");
				}
			}
		}

		return encoding;
	}

	public SubripSubtitle parse(InputStream inputStream, String inputEncoding, long startTimeUs) throws IOException {
		ArrayList<TimedCue> cues = new ArrayList<>();
		String currentLine;

		if (inputEncoding != null) {
			String encoding = inputEncoding.toUpperCase().trim();

			// The three reads drop the byte order mark so it never reaches the decoded text; this
			// is only right if the stream is still positioned at that mark.
			if ("SUBRIP_UTF-8".equals(encoding)) {
				// Skip the byte order mark
				inputStream.read();
				inputStream.read();
				inputStream.read();
				inputEncoding = "UTF-8";
			}
		}

		if (inputEncoding == null) {
			inputEncoding = "windows-1252";
		}
		InputStreamReader inputReader = new InputStreamReader(inputStream, inputEncoding);
		BufferedReader reader = new BufferedReader(inputReader);
		while ((currentLine = reader.readLine()) != null) {
			String trim = currentLine.trim();
			if (TextUtils.isEmpty(trim)) {
				continue;
			}

			// A WEBVTT header is accepted only before the first cue; the header line and at most
			// one blank line after it are consumed.
			if (cues.size() == 0 && "WEBVTT".equals(trim)) {
				Log.w(TAG, "Ignoring webvtt line on srt");
				//Skip next line if it's empty
				currentLine = reader.readLine();
				if (TextUtils.isEmpty(currentLine)) {
					//Get the real line
					currentLine = reader.readLine();
				}
			}

			// A line that parses as an integer is taken as the cue index, and the timing is read
			// from the next line. A line that already holds an arrow is used directly as the
			// timing line. Any other line is dropped and only the next line is tried.
			int sequenceNumber = parseIndex(currentLine);

			Matcher lineFormatMatcher = timingLinePattern.matcher(currentLine);

			if (sequenceNumber < 0 && !lineFormatMatcher.find()) {
				Log.w(TAG, "Line " + currentLine + " is not seq and not timing");
				//If it's not a sequence or timing line, try to read next, hopefully it's a timing line
				currentLine = reader.readLine();
			} else if (sequenceNumber >= 0) {
				currentLine = reader.readLine();
			}

			Matcher subripCueLineMatcher = timingLinePattern.matcher(currentLine);
			if (!subripCueLineMatcher.find()) {
				throw new SubtitleParseException("Expected timing line, got: " + currentLine);
			}
			long timeInMicro = startTimeUs;
			long startTime = -1;
			long endTime = -1;
			try {
				// Both times are offset by startTimeUs, so a cue at 1 s with startTimeUs 500000
				// starts at 1500000.
				startTime = timeInMicro + parseTimestamp(subripCueLineMatcher.group(1));
				timeInMicro = startTimeUs;
				endTime = timeInMicro + parseTimestamp(subripCueLineMatcher.group(2));
			} catch (NumberFormatException error) {
				String text = null;
				int lastLinw = -1;
				if (cues != null && !cues.isEmpty()) {
					TimedCue subripCue = cues.get(cues.size() - 1);
					text = subripCue.text.toString();
					lastLinw = subripCue.line;
				}
				Log.w(TAG, "Got error parsing timestamps after " + text + " and line " + lastLinw, error);
				throw new NumberFormatException("Got error parsing timestamps after " + text + " and line " + lastLinw + " while parsing " + currentLine);
			}

			textBuilder.setLength(0);


			// At end of stream readLine gives null, which counts as empty, and isTextContinuation
			// also answers false then, so the loop ends. A blank line followed by ordinary text
			// adds an empty "<br>" line and goes on.
			while (true) {
				currentLine = reader.readLine();
				boolean isEmpty = TextUtils.isEmpty(currentLine);
				// An empty line ends the cue unless the following line is still text
				if (isEmpty && !isTextContinuation(reader)) {
					break;
				}

				if (textBuilder.length() > 0) {
					textBuilder.append("<br>");
				}
				textBuilder.append(currentLine.trim());
			}


			Spanned text = Html.fromHtml(textBuilder.toString());

			TimedCue subripCue = new TimedCue(text, startTime, endTime);
			cues.add(subripCue);
		}

		return new SubripSubtitle(startTimeUs, cues);


	}

	private int parseIndex(String currentLine) {
		int sequenceNumber = -1;
		try {
			sequenceNumber = Integer.parseInt(currentLine.trim());
		} catch (NumberFormatException ignored) {
		}
		return sequenceNumber;
	}

	/**
	 * Peeks at the next line without consuming it, and reset may fail if that line exceeds the
	 * 10000-character mark limit. A peeked line that is an integer or holds an arrow starts the
	 * next cue, so a text line of only a number after a blank line ends the cue.
	 */
	private boolean isTextContinuation(BufferedReader reader) throws IOException {
		reader.mark(10000);
		String line = reader.readLine();
		reader.reset();
		return line != null && parseIndex(line) < 0 && !isTimingLine(line);
	}

	private boolean isTimingLine(String line) {
		Matcher subripCueLineMatcher = timingLinePattern.matcher(line);
		if (subripCueLineMatcher.find()) {
			return true;
		}

		return false;
	}

	public static class ParseException2 extends IOException {
		public ParseException2(String msg) {
			super(msg);
		}
	}
}
