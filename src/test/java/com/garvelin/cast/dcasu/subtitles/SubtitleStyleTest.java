/*
 * Checks that subtitle style choices reach the Cast receiver's TextTrackStyle. The file is first
 * played with no subtitles, because the style entry is checked only while playback is running. It
 * is then tapped again to reopen the subtitles dialog and open the style dialog. Swatches and
 * checkboxes are clicked, and spinners are set through choose. The style is read back from
 * CastManager's remote media information without any extra wait.
 */
package com.garvelin.cast.dcasu.subtitles;

import static com.garvelin.cast.dcasu.subtitles.SubtitleScreens.*;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.util.connectsdkhelper.castcompanion.CastManager;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.google.android.gms.cast.TextTrackStyle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Subtitle style: while a file plays on the Cast device, the subtitles dialog offers the
 * style; the colours, edge, background style, font, scale and bold chosen there reach the
 * receiver's text track style.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleStyleTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
        // Names the single Cast device that connect then taps.
        System.setProperty("cast.devices", "Kitchen");
    }

    @AfterClass
    public static void leave() throws Exception {
        SubtitleScreens.leave();
    }

    /**
     * Selects a spinner position, then lays the spinner out and idles the main looper so the
     * change of selection is reported before the next step.
     */
    private static void choose(Dialog dialog, int spinnerId, int position) {
        Spinner spinner = dialog.findViewById(spinnerId);
        spinner.setSelection(position);
        layout(spinner);
        idle(100);
    }

    @Test
    public void chosenStyleReachesTheCastReceiver() throws Exception {
        // The pref_dt_cast key turns on the Cast device type for this run.
        DirectoryActivity activity = openDownloads("pref_dt_cast");
        SubtitleScreens.connect(activity, "Kitchen");
        // The first tap plays the file with no subtitles, so the second tap finds playback
        // running.
        tapVideo(activity).findViewById(R.id.no_subtitles).performClick();
        waitFor("playing", () -> CastSessionManager.getInstance(null).isPlaying());

        Dialog subtitles = tapVideo(activity);
        View style = subtitles.findViewById(R.id.subtitle_style);
        // The style entry is expected to be visible only now that the file is playing.
        assertEquals(View.VISIBLE, style.getVisibility());
        style.performClick();
        Dialog dialog = nextDialog(subtitles);
        dialog.findViewById(R.id.background_color_yellow).performClick();
        dialog.findViewById(R.id.text_color_red).performClick();
        dialog.findViewById(R.id.text_edge_color_teal).performClick();
        dialog.findViewById(R.id.text_scale_larger).performClick();
        dialog.findViewById(R.id.bold_text).performClick();
        // Position 2 of each spinner maps to drop shadow, serif and rounded, as the assertions
        // below expect.
        choose(dialog, R.id.text_edge_spinner, 2);
        choose(dialog, R.id.font_family_spinner, 2);
        choose(dialog, R.id.background_style_spinner, 2);

        // Read straight away, so every choice must already have been applied through its click or
        // through choose's idle.
        TextTrackStyle received = CastManager.peekInstance().getRemoteMediaInformation().getTextTrackStyle();
        assertEquals(0xFFFFEB3B, received.getBackgroundColor());
        assertEquals(0xFFF44336, received.getForegroundColor());
        assertEquals(0xFF009688, received.getEdgeColor());
        // "Larger" maps to a font scale of exactly 1.25, compared with a delta of 0.
        assertEquals(1.25f, received.getFontScale(), 0);
        assertEquals(TextTrackStyle.FONT_STYLE_BOLD, received.getFontStyle());
        assertEquals(TextTrackStyle.EDGE_TYPE_DROP_SHADOW, received.getEdgeType());
        assertEquals(TextTrackStyle.FONT_FAMILY_SERIF, received.getFontGenericFamily());
        assertEquals(TextTrackStyle.WINDOW_TYPE_ROUNDED, received.getWindowType());
    }
}
