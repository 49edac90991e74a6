package com.garvelin.android.subtitle.tree;

import com.garvelin.android.subtitle.core.Cue;
import com.garvelin.android.subtitle.core.Subtitle;

import java.util.Collections;
import java.util.List;

/**
 * A subtitle backed by a tree of timed nodes.
 */
public final class TreeSubtitle implements Subtitle {

  /**
   * The tree root node.
   */
   private final TreeNode root;
  private final long startTimeUs;
  private final long[] cueTimesUs;

  /**
   * @param root     The tree root node.
   * @param startTimeUs The start time of the subtitle.
   */
  public TreeSubtitle(TreeNode root, long startTimeUs) {
    // Cue times from root are relative; startTimeUs converts them to absolute time in both
    // directions.
    this.root = root;
    this.startTimeUs = startTimeUs;
    cueTimesUs = root.getCueTimesUs();
  }

  public int getCueCount() {
    return cueTimesUs.length;
  }

  public long getCueTimeUs(int i) {
    return cueTimesUs[i] + startTimeUs;
  }

  /**
   * At most one cue; empty when the root has no text at that time.
   */
  public List<Cue> getCuesAt(long timeUs) {
    CharSequence text = root.getCueText(timeUs - startTimeUs);
    if (text == null) {
      return Collections.emptyList();
    }
    Cue cue = new Cue(text);
    return Collections.singletonList(cue);
  }

    @Override
    public List<? extends Cue> getCues() {
        // Always throws; use getCuesAt instead.
        throw new UnsupportedOperationException("Method not implemented");
    }
}
