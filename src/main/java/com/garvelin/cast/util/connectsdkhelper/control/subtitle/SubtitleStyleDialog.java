/*
 * Shows a dialog where the user edits subtitle styling: text size, bold, font family, edge type
 * and colour, background style, colour and opacity. Each control is first set from the value
 * stored through CastPreferences. When a control changes, the new value is written back under its
 * "subs_" key and SubtitleManager.getInstance().applySubtitleStyle is called, so the style takes
 * effect while the dialog stays open. Colour choices are swatch views whose ColorDrawable
 * background colour is itself the stored value, and the chosen swatch is marked by inflating an
 * indicator into it. showSubtitleStyleDialog wires everything up, and the other methods work on
 * the view tree it inflates.
 */
package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-dialog state in fields; each showSubtitleStyleDialog call inflates its own view
 * tree, and the listeners capture that tree and the Context.
 */
public class SubtitleStyleDialog {
    /**
     * Ids of the background-colour swatches in the subtitle_style layout. Each id must name a
     * LinearLayout whose background is a ColorDrawable, since binding and selection cast it to
     * read the colour that gets stored.
     */
    private static int[] backgroundColors = new int[]{
            R.id.background_color_yellow,
            R.id.background_color_black,
            R.id.background_color_blue_grey,
            R.id.background_color_brown,
            R.id.background_color_cyan,
            R.id.background_color_green,
            R.id.background_color_indigo,
            R.id.background_color_light_blue,
            R.id.background_color_orange,
            R.id.background_color_pink,
            R.id.background_color_purple,
            R.id.background_color_red,
            R.id.background_color_teal,
            R.id.background_color_white
    };

    /**
     * Text-colour swatch ids, bound and selected the same way as backgroundColors but stored under
     * "subs_fg_color".
     */
    private static int[] textColors = new int[]{
            R.id.text_color_yellow,
            R.id.text_color_black,
            R.id.text_color_blue_grey,
            R.id.text_color_brown,
            R.id.text_color_cyan,
            R.id.text_color_green,
            R.id.text_color_indigo,
            R.id.text_color_light_blue,
            R.id.text_color_orange,
            R.id.text_color_pink,
            R.id.text_color_purple,
            R.id.text_color_red,
            R.id.text_color_teal,
            R.id.text_color_white
    };
    /**
     * Edge-colour swatch ids, stored under "subs_text_edge_color" when picked.
     */
    private static int[] textEdgeColors = new int[]{
            R.id.text_edge_color_yellow,
            R.id.text_edge_color_black,
            R.id.text_edge_color_blue_grey,
            R.id.text_edge_color_brown,
            R.id.text_edge_color_cyan,
            R.id.text_edge_color_green,
            R.id.text_edge_color_indigo,
            R.id.text_edge_color_light_blue,
            R.id.text_edge_color_orange,
            R.id.text_edge_color_pink,
            R.id.text_edge_color_purple,
            R.id.text_edge_color_red,
            R.id.text_edge_color_teal,
            R.id.text_edge_color_white
    };

    /**
     * Shared by every swatch so the selected-indicator view fills its wrapper; passing it to
     * addView applies these params to the inflated indicator.
     */
    private static final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Marks the one size label whose Float tag equals selectedTextSize with the accent colour, an
     * underline and full opacity; every other label goes black, loses the underline and drops to
     * 0.54 alpha. The comparison is exact float equality, so a stored size of 1.0 matches the 1f
     * tag on the normal label, while a value not among the six tags leaves no label highlighted.
     */
    private void highlightSelectedSize(Context context, float selectedTextSize, AppCompatTextView... textScales) {
        for (AppCompatTextView t : textScales) {
            // The tag is the boxed Float set in showSubtitleStyleDialog; a label without a tag
            // would throw here on unboxing.
            if ((float) t.getTag() == selectedTextSize) {
                t.setTextColor(ContextCompat.getColor(context, R.color.color_accent));
                t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                t.setAlpha(1.0f);
            } else {
                t.setTextColor(ContextCompat.getColor(context, R.color.black));
                // Clearing only the underline bit keeps any other paint flags the label already
                // had.
                t.setPaintFlags(t.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                t.setAlpha(0.54f);
            }
        }
    }

    /**
     * One shared listener serves all six labels: the clicked label's tag is the new scale, which
     * is stored under "subs_scale", the highlight moves to it, and the subtitle style is
     * reapplied. The varargs array is captured so the highlight can be recomputed over the same
     * labels.
     */
    private void bindTextSizeClicks(final Context context, final AppCompatTextView... textScales) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                float size = (float) v.getTag();

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                CastPreferences.getEditor(context).putFloat("subs_scale", size).apply();
                highlightSelectedSize(context, size, textScales);

                SubtitleManager.getInstance().applySubtitleStyle(context);
            }
        };
        for (AppCompatTextView t : textScales) {
            t.setOnClickListener(listener);
        }
    }

    /**
     * InflateParams is suppressed because the layout is inflated with no parent view; the dialog
     * becomes its host.
     */
    @SuppressLint("InflateParams")
    void showSubtitleStyleDialog(final Context context) {
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(context);

        View customView = LayoutInflater.from(context).
                inflate(R.layout.subtitle_style, null, false);
        builder.setView(customView);

        builder.setTitle(R.string.subtitle_style_dialog_title);

        AppCompatSpinner backgroundStyle = (AppCompatSpinner) customView.findViewById(R.id.background_style_spinner);
        AppCompatSpinner fontFamily = (AppCompatSpinner) customView.findViewById(R.id.font_family_spinner);
        AppCompatSpinner textEdge = (AppCompatSpinner) customView.findViewById(R.id.text_edge_spinner);
        AppCompatTextView textScaleSmallest = (AppCompatTextView) customView.findViewById(R.id.text_scale_smallest);
        // Each size label carries its scale factor as a Float tag: 0.5, 0.75, 1, 1.25, 1.5 and 2.
        // Both highlightSelectedSize and the click listener read the scale only from these tags.
        textScaleSmallest.setTag(0.5f);
        AppCompatTextView textScaleSmaller = (AppCompatTextView) customView.findViewById(R.id.text_scale_smaller);
        textScaleSmaller.setTag(0.75f);
        AppCompatTextView textScaleNormal = (AppCompatTextView) customView.findViewById(R.id.text_scale_normal);
        textScaleNormal.setTag(1f);
        AppCompatTextView textScaleLarger = (AppCompatTextView) customView.findViewById(R.id.text_scale_larger);
        textScaleLarger.setTag(1.25f);
        AppCompatTextView textScaleLargest = (AppCompatTextView) customView.findViewById(R.id.text_scale_largest);
        textScaleLargest.setTag(1.5f);
        AppCompatTextView textScaleLargest2 = (AppCompatTextView) customView.findViewById(R.id.text_scale_largest_2);
        textScaleLargest2.setTag(2f);
        final AppCompatTextView alphaLabel = (AppCompatTextView) customView.findViewById(R.id.background_alpha_label);

        AppCompatCheckBox boldText = (AppCompatCheckBox) customView.findViewById(R.id.bold_text);

        final AppCompatSeekBar alpha = (AppCompatSeekBar) customView.findViewById(R.id.background_alpha);

        // Spinners get their items and their stored selection before their listeners are attached
        // below.
        populateBackgroundStyleSpinner(backgroundStyle);
        populateFontFamilySpinner(fontFamily);
        populateTextEdgeSpinner(textEdge);

        textEdge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // spinner positions map directly to the stored edge type
                int style = -1;
                // Position p stores p for positions 0 to 4, matching the order of items in
                // populateTextEdgeSpinner; any other position would store -1.
                switch (position) {
                    case 0:
                        style = 0;
                        break;
                    case 1:
                        style = 1;
                        break;
                    case 2:
                        style = 2;
                        break;
                    case 3:
                        style = 3;
                        break;
                    case 4:
                        style = 4;
                        break;
                }
                CastPreferences.setIntPref(context, "subs_text_edge_style", style);
                SubtitleManager.getInstance().applySubtitleStyle(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        fontFamily.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0 to 6 follow the order of populateFontFamilySpinner's list, sans
                // serif first and small caps last; other positions store -1.
                int family = -1;
                switch (i) {
                    case 0:
                        family = 0;
                        break;
                    case 1:
                        family = 1;
                        break;
                    case 2:
                        family = 2;
                        break;
                    case 3:
                        family = 3;
                        break;
                    case 4:
                        family = 4;
                        break;
                    case 5:
                        family = 5;
                        break;
                    case 6:
                        family = 6;
                        break;
                }
                CastPreferences.setIntPref(context, "subs_font_family", family);
                SubtitleManager.getInstance().applySubtitleStyle(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        backgroundStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0 to 2 map to none, normal and rounded, in the order
                // populateBackgroundStyleSpinner adds them.
                int style = -1;
                switch (i) {
                    case 0:
                        style = 0;
                        break;
                    case 1:
                        style = 1;
                        break;
                    case 2:
                        style = 2;
                        break;
                }

                CastPreferences.setIntPref(context, "subs_window_style", style);

                SubtitleManager.getInstance().applySubtitleStyle(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A spinner keeps a single item-selected listener, so this registration replaces the one
        // set just above and is the one that handles background-style choices.
        backgroundStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int style = -1;
                switch (i) {
                    case 0:
                        style = 0;
                        break;
                    case 1:
                        style = 1;
                        break;
                    case 2:
                        style = 2;
                        break;
                }

                CastPreferences.setIntPref(context, "subs_window_style", style);

                SubtitleManager.getInstance().applySubtitleStyle(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each bind step attaches click listeners to a swatch row and simulates a click on the
        // swatch matching the stored colour, which draws the indicator and rewrites that colour.
        bindBackgroundColors(customView);
        bindForegroundColors(customView);
        bindTextEdgeColors(customView);

        final SharedPreferences appSettings = CastPreferences.getPrefs(context);

        // Opacity defaults to 100 when nothing is stored; the same integer is both the seek-bar
        // progress and the percentage shown, so 100 shows "100%".
        int subsBackgroundOpacity = appSettings.getInt("subs_bg_alpha", 100);

        alpha.setProgress(subsBackgroundOpacity);

        updateAlphaLabel(alphaLabel, subsBackgroundOpacity);

        alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the final position is saved, when the drag ends, so the style is reapplied
                // once per drag rather than on every step; commit() writes synchronously.
                appSettings.edit().putInt("subs_bg_alpha", alpha.getProgress()).commit();

                SubtitleManager.getInstance().applySubtitleStyle(context);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress,
                                          boolean arg2) {
                // The label follows every progress step, so it stays in step with the bar while
                // dragging even though nothing is saved yet.
                updateAlphaLabel(alphaLabel, progress);
            }
        });

        // The default of 1 matches the normal label's 1f tag, so with no stored value the normal
        // size is highlighted.
        float selectedTextSize = appSettings.getFloat("subs_scale", 1);

        boolean subsBold = appSettings.getBoolean("subs_bold", false);

        // Set before the listener is attached, so initialising the box does not write the
        // preference or reapply the style.
        boldText.setChecked(subsBold);

        highlightSelectedSize(context, selectedTextSize, textScaleSmallest, textScaleSmaller, textScaleNormal, textScaleLarger, textScaleLargest, textScaleLargest2);

        bindTextSizeClicks(context, textScaleSmallest, textScaleSmaller, textScaleNormal, textScaleLarger, textScaleLargest, textScaleLargest2);

        boldText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                CastPreferences.setBooleanPref(context, "subs_bold", checked);

                SubtitleManager.getInstance().applySubtitleStyle(context);
            }
        });
        // The Done button only closes the dialog; every change was saved as it was made, so there
        // is nothing to commit or revert here.
        builder.setNegativeButton(R.string.done_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Item order defines the stored edge-style values 0 to 4 that the listener in
     * showSubtitleStyleDialog writes, so reordering these lines changes what each stored number
     * means.
     */
    private void populateTextEdgeSpinner(AppCompatSpinner textEdge) {
        Context context = textEdge.getContext();
        List<String> textEdgeTypes = new ArrayList<String>();

        textEdgeTypes.add(context.getString(R.string.text_edge_none));
        textEdgeTypes.add(context.getString(R.string.text_edge_outline));
        textEdgeTypes.add(context.getString(R.string.text_edge_drop_shadow));
        textEdgeTypes.add(context.getString(R.string.text_edge_raised));
        textEdgeTypes.add(context.getString(R.string.text_edge_depressed));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                R.layout.subtitle_style_spinner_item, textEdgeTypes);

        textEdge.setAdapter(dataAdapter);

        SharedPreferences prefs = CastPreferences.getPrefs(context);
        int edgeStyle = prefs.getInt("subs_text_edge_style", 0);
        // A stored value at or beyond the item count is ignored and the spinner keeps its first
        // item.
        if (edgeStyle < dataAdapter.getCount()) {
            textEdge.setSelection(edgeStyle);
        }
    }

    /**
     * Seven font names in the order matching stored values 0 to 6; the stored value defaults to 0,
     * the sans-serif entry.
     */
    private void populateFontFamilySpinner(AppCompatSpinner fontFamily) {
        Context context = fontFamily.getContext();
        List<String> fontTypes = new ArrayList<String>();

        fontTypes.add(context.getString(R.string.font_family_sans_serif));
        fontTypes.add(context.getString(R.string.font_family_monospaced_sans_serif));
        fontTypes.add(context.getString(R.string.font_family_serif));
        fontTypes.add(context.getString(R.string.font_family_monospaced_serif));
        fontTypes.add(context.getString(R.string.font_family_casual));
        fontTypes.add(context.getString(R.string.font_family_cursive));
        fontTypes.add(context.getString(R.string.font_family_small_caps));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                R.layout.subtitle_style_spinner_item, fontTypes);

        fontFamily.setAdapter(dataAdapter);

        SharedPreferences prefs = CastPreferences.getPrefs(context);
        int fontFamilyIndex = prefs.getInt("subs_font_family", 0);

        if (fontFamilyIndex < dataAdapter.getCount()) {
            fontFamily.setSelection(fontFamilyIndex);
        }
    }

    /**
     * Three background styles; the stored value defaults to 1, so with nothing stored the normal
     * style is selected.
     */
    private void populateBackgroundStyleSpinner(AppCompatSpinner backgroundStyle) {
        List<String> transitionSpeeds = new ArrayList<String>();

        Context context = backgroundStyle.getContext();

        transitionSpeeds.add(context.getString(R.string.background_style_none));
        transitionSpeeds.add(context.getString(R.string.background_style_normal));
        transitionSpeeds.add(context.getString(R.string.background_style_rounded));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                R.layout.subtitle_style_spinner_item, transitionSpeeds);

        backgroundStyle.setAdapter(dataAdapter);

        SharedPreferences prefs = CastPreferences.getPrefs(context);
        int backgorundStyle = prefs.getInt("subs_window_style", 1);

        if (backgorundStyle < dataAdapter.getCount()) {
            backgroundStyle.setSelection(backgorundStyle);
        }
    }

    /**
     * Shows progress as a whole-number percentage, so 54 becomes "54%".
     */
    public void updateAlphaLabel(final AppCompatTextView alphaLabel, int progress) {
        alphaLabel.setText(progress + "%");
    }

    /**
     * Registers one listener on every background swatch and preselects the stored colour, black by
     * default. The loop reads each swatch's colour from its ColorDrawable and clicks the one equal
     * to the stored int; if none matches, no swatch shows the indicator and nothing is written. If
     * two swatches shared a colour, the later one would end up selected because each click clears
     * all others.
     */
    @SuppressWarnings("deprecation")
    private void bindBackgroundColors(View customView) {
        LayoutInflater localInflater = LayoutInflater.from(customView.getContext());
        final LayoutInflater inflater = localInflater;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackgroundColorSelected(v, customView, inflater);
            }
        };

        SharedPreferences prefs = CastPreferences.getPrefs(customView.getContext());
        int color = prefs.getInt("subs_bg_color", Color.BLACK);

        for (int backgroundColor : backgroundColors) {
            LinearLayout wrapper = (LinearLayout) customView.findViewById(backgroundColor);
            wrapper.setOnClickListener(listener);

            // The comparison uses the full ARGB int, so a stored colour must match a swatch's
            // colour exactly, alpha included, to be preselected.
            ColorDrawable background = (ColorDrawable) wrapper.getBackground();
            int currentColor = background.getColor();
            if (color == currentColor) {
                // callOnClick runs the same path as a tap, so opening the dialog rewrites the
                // stored colour with the same value and triggers applySubtitleStyle for the
                // matched swatch.
                wrapper.callOnClick();
            }
        }
    }

    /**
     * Walks every background swatch: all lose their children, then only the one whose id equals
     * the clicked view's id gets the indicator, and its colour is stored under "subs_bg_color" and
     * applied. Clearing all first keeps at most one indicator visible. A view id not in
     * backgroundColors clears every swatch and stores nothing.
     */
    public void onBackgroundColorSelected(View v, View customView, LayoutInflater inflater) {
        for (int backgroundColor : backgroundColors) {
            LinearLayout wrapper = (LinearLayout) customView.findViewById(backgroundColor);
            wrapper.removeAllViews();

            // Matching is by view id, which works because the listener is set on the wrappers
            // whose ids are the ones listed in the array.
            if (v.getId() == backgroundColor) {
                wrapper.addView(inflater.inflate(R.layout.subtitle_color_selected_indicator, null), fillParams);

                CastPreferences.getEditor(customView.getContext()).putInt("subs_bg_color", ((ColorDrawable) wrapper.getBackground()).getColor()).apply();

                SubtitleManager.getInstance().applySubtitleStyle(customView.getContext());
            }
        }
    }

    /**
     * Same pattern as bindBackgroundColors for edge colours, with white as the default when
     * nothing is stored.
     */
    @SuppressWarnings("deprecation")
    private void bindTextEdgeColors(View customView) {
        LayoutInflater localInflater = LayoutInflater.from(customView.getContext());
        final LayoutInflater inflater = localInflater;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextEdgeColorSelected(v, customView, inflater);
            }
        };

        SharedPreferences prefs = CastPreferences.getPrefs(customView.getContext());
        int color = prefs.getInt("subs_text_edge_color", Color.WHITE);

        for (int edgeColor : textEdgeColors) {
            LinearLayout wrapper = (LinearLayout) customView.findViewById(edgeColor);
            wrapper.setOnClickListener(listener);

            ColorDrawable background = (ColorDrawable) wrapper.getBackground();
            int currentColor = background.getColor();
            if (color == currentColor) {
                wrapper.callOnClick();
            }
        }
    }

    /**
     * Same clear-then-mark loop as onBackgroundColorSelected, over textEdgeColors, storing under
     * "subs_text_edge_color".
     */
    public void onTextEdgeColorSelected(View v, View customView, LayoutInflater inflater) {
        for (int edgeColor : textEdgeColors) {
            LinearLayout wrapper = (LinearLayout) customView.findViewById(edgeColor);
            wrapper.removeAllViews();

            if (v.getId() == edgeColor) {
                wrapper.addView(inflater.inflate(R.layout.subtitle_color_selected_indicator, null), fillParams);

                CastPreferences.getEditor(customView.getContext()).putInt("subs_text_edge_color", ((ColorDrawable) wrapper.getBackground()).getColor()).apply();

                SubtitleManager.getInstance().applySubtitleStyle(customView.getContext());
            }
        }
    }

    /**
     * Same pattern for text colours, defaulting to white and reading "subs_fg_color".
     */
    @SuppressWarnings("deprecation")
    private void bindForegroundColors(View customView) {
        LayoutInflater localInflater = LayoutInflater.from(customView.getContext());
        final LayoutInflater inflater = localInflater;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForegroundColorSelected(v, customView, inflater);
            }
        };

        SharedPreferences prefs = CastPreferences.getPrefs(customView.getContext());
        int color = prefs.getInt("subs_fg_color", Color.WHITE);

        for (int textColor : textColors) {
            LinearLayout wrapper = (LinearLayout) customView.findViewById(textColor);
            wrapper.setOnClickListener(listener);

            ColorDrawable background = (ColorDrawable) wrapper.getBackground();
            int currentColor = background.getColor();
            if (color == currentColor) {
                wrapper.callOnClick();
            }
        }
    }

    /**
     * Same clear-then-mark loop over textColors, storing under "subs_fg_color".
     */
    public void onForegroundColorSelected(View v, View customView, LayoutInflater inflater) {
        for (int textColor : textColors) {
            LinearLayout wrapper = (LinearLayout) customView.findViewById(textColor);
            wrapper.removeAllViews();

            if (v.getId() == textColor) {
                wrapper.addView(inflater.inflate(R.layout.subtitle_color_selected_indicator, null), fillParams);

                CastPreferences.getEditor(customView.getContext()).putInt("subs_fg_color", ((ColorDrawable) wrapper.getBackground()).getColor()).apply();

                SubtitleManager.getInstance().applySubtitleStyle(customView.getContext());
            }
        }
    }
}
