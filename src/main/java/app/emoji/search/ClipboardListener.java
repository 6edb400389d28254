/*
 * Forwards each primary-clip change reported by the system clipboard to the history, which then
 * captures the current clip.
 */
package app.emoji.search;

import android.content.ClipboardManager;

public final class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
   public final ClipboardHistory history;

   public ClipboardListener(ClipboardHistory history) {
      this.history = history;
   }

   @Override
   public final void onPrimaryClipChanged() {
      this.history.captureCurrentClip();
   }
}
