package com.garvelin.android.subtitle.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A node of a timed-text tree (TTML style): an element with the times it is shown between, or a
 * run of text. Times are in microseconds and already resolved against the parent, so a child that
 * sets none carries its parent's.
 */
public final class TreeNode {

  private final String tag;
  private final String text;
  private final long startTimeUs;
  private final long endTimeUs;
  private final List<TreeNode> children = new ArrayList<>();

  /**
   * @param tag         The element name without prefix, such as "p", "span" or "br".
   * @param startTimeUs When the element starts showing.
   * @param endTimeUs   When it stops showing, Long.MAX_VALUE when open.
   */
  public TreeNode(String tag, long startTimeUs, long endTimeUs) {
    this(tag, null, startTimeUs, endTimeUs);
  }

  private TreeNode(String tag, String text, long startTimeUs, long endTimeUs) {
    this.tag = tag;
    this.text = text;
    this.startTimeUs = startTimeUs;
    this.endTimeUs = endTimeUs;
  }

  /**
   * A run of text, shown while its parent is.
   */
  public static TreeNode text(String text, TreeNode parent) {
    return new TreeNode(null, text, parent.startTimeUs, parent.endTimeUs);
  }

  public void addChild(TreeNode child) {
    children.add(child);
  }

  public long getStartTimeUs() {
    return startTimeUs;
  }

  public long getEndTimeUs() {
    return endTimeUs;
  }

  /**
   * Every distinct time at which the shown text can change, ascending.
   */
  public long[] getCueTimesUs() {
    TreeSet<Long> times = new TreeSet<>();
    collectTimes(times);
    long[] result = new long[times.size()];
    int i = 0;
    for (Long time : times) {
      result[i++] = time;
    }
    return result;
  }

  private void collectTimes(TreeSet<Long> times) {
    if (startTimeUs >= 0) {
      times.add(startTimeUs);
    }
    if (endTimeUs != Long.MAX_VALUE) {
      times.add(endTimeUs);
    }
    for (TreeNode child : children) {
      child.collectTimes(times);
    }
  }

  /**
   * The text shown at timeUs, one line per paragraph or line break; null when nothing is shown.
   */
  public CharSequence getCueText(long timeUs) {
    StringBuilder builder = new StringBuilder();
    appendText(timeUs, builder);
    String result = builder.toString().replaceAll(" *\n *", "\n").trim();
    return result.isEmpty() ? null : result;
  }

  private void appendText(long timeUs, StringBuilder builder) {
    if (timeUs < startTimeUs || timeUs >= endTimeUs) {
      return;
    }
    if (text != null) {
      builder.append(text.replaceAll("\\s+", " "));
      return;
    }
    boolean block = "p".equals(tag) || "div".equals(tag);
    if ("br".equals(tag) || (block && builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n')) {
      builder.append('\n');
    }
    for (TreeNode child : children) {
      child.appendText(timeUs, builder);
    }
  }
}
