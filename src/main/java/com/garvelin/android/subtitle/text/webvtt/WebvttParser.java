package com.garvelin.android.subtitle.text.webvtt;

import com.garvelin.android.subtitle.SubtitleParseException;
import com.garvelin.android.subtitle.webvtt.WebvttCue;
import com.garvelin.android.subtitle.webvtt.WebvttSubtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a WebVTT file into a {@link WebvttSubtitle}. Cue text is kept as written, tags included,
 * one line per line of the file; cue settings are not read.
 */
public final class WebvttParser {

	private static final Pattern headerPattern = Pattern.compile("^\uFEFF?WEBVTT((\\s|-).*)?$");
	private static final Pattern timingLinePattern = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+).*$");
	private static final Pattern timestampPattern = Pattern.compile("^(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})$");

	/**
	 * A strict parser throws on a missing header or a bad timing line; a lenient one reads on and
	 * drops the cue whose timing it cannot read.
	 */
	private final boolean strictParsing;

	public WebvttParser() {
		this(false);
	}

	public WebvttParser(boolean strictParsing) {
		this.strictParsing = strictParsing;
	}

	/**
	 * @param startTimeUs Added to every cue time.
	 */
	public WebvttSubtitle parse(InputStream inputStream, String inputEncoding, long startTimeUs) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
				inputEncoding == null ? "UTF-8" : inputEncoding));
		List<WebvttCue> cues = new ArrayList<>();

		String line = reader.readLine();
		if (line == null || !headerPattern.matcher(line).matches()) {
			if (strictParsing) {
				throw new SubtitleParseException("Expected WEBVTT, got: " + line);
			}
		} else {
			// Header lines run up to the first empty line
			while (line != null && !line.trim().isEmpty()) {
				line = reader.readLine();
			}
		}

		while (line != null) {
			// Skip to the first line of the next block
			while (line != null && line.trim().isEmpty()) {
				line = reader.readLine();
			}
			if (line == null) {
				break;
			}
			// An identifier line may stand before the timing line
			if (!line.contains("-->")) {
				line = reader.readLine();
				if (line == null || line.trim().isEmpty()) {
					continue;
				}
				if (!line.contains("-->")) {
					// No timing line: a NOTE, STYLE or REGION block, skipped whole
					while (line != null && !line.trim().isEmpty()) {
						line = reader.readLine();
					}
					continue;
				}
			}
			Matcher timing = timingLinePattern.matcher(line.trim());
			long startTime = -1;
			long endTime = -1;
			if (timing.matches()) {
				startTime = parseTimestamp(timing.group(1));
				endTime = parseTimestamp(timing.group(2));
			}
			if ((startTime < 0 || endTime < 0) && strictParsing) {
				throw new SubtitleParseException("Expected timing line, got: " + line);
			}

			StringBuilder text = new StringBuilder();
			line = reader.readLine();
			while (line != null && !line.trim().isEmpty()) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(line.trim());
				line = reader.readLine();
			}
			// Blocks without a readable timing (NOTE, STYLE, REGION or broken ones) hold no cue
			if (startTime >= 0 && endTime >= 0) {
				cues.add(new WebvttCue(startTime + startTimeUs, endTime + startTimeUs, text.toString()));
			}
		}
		return new WebvttSubtitle(cues, startTimeUs);
	}

	/**
	 * "01:02:03.450" and "62:03.450" both give 3723450000 µs; anything else gives -1.
	 */
	private static long parseTimestamp(String timestamp) {
		Matcher matcher = timestampPattern.matcher(timestamp);
		if (!matcher.matches()) {
			return -1;
		}
		String hours = matcher.group(1);
		long ms = hours == null ? 0 : Long.parseLong(hours) * 3600000L;
		ms += Long.parseLong(matcher.group(2)) * 60000L;
		ms += Long.parseLong(matcher.group(3)) * 1000L;
		ms += Long.parseLong(matcher.group(4));
		return ms * 1000L;
	}
}
