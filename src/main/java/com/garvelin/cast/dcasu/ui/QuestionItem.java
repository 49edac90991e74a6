/*
 * Holds a question text with its fixed answer strings, plus a mutable flag for whether the item
 * starts expanded.
 */
package com.garvelin.cast.dcasu.ui;

import java.util.Arrays;
import java.util.List;

public class QuestionItem {

    public boolean isAutoExpanded() {
        return autoExpanded;
    }

    public void setAutoExpanded(boolean autoExpanded) {
        this.autoExpanded = autoExpanded;
    }

    private boolean autoExpanded = false;

    public enum PlaybackState {
        NONE,
        BUFFERING,
        MISSING_STREAMING_DEVICE
    }

    public List<String> getAnswers() {
        return answers;
    }

    public String getQuestion() {
        return question;
    }

    private final String question;
    private final List<String> answers;

    /**
     * Arrays.asList wraps the varargs array, so the answers list has a fixed size and cannot be
     * added to.
     */
    public QuestionItem(String question, String ...answers) {
        this.question = question;
        this.answers = Arrays.asList(answers);
    }
}
