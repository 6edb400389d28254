/*
 * One click listener class serves three targets, chosen by kind. Kind 0 runs a callback payload,
 * kind 1 sends a string payload to the panel's onAction, and any other kind fires a search view's
 * searchListener. View and payload are stored untyped and cast in each branch, so a mismatched
 * pair fails with ClassCastException on click rather than at construction.
 */
package app.emoji.search;

import android.view.View;
import functions.Callback;

public final class DispatchClickListener implements View.OnClickListener {
   public final int kind;
   public final Object payload;
   public final View view;

   public DispatchClickListener(View view, Object payload, int kind) {
      this.kind = kind;
      this.view = view;
      this.payload = payload;
   }

   @Override
   public final void onClick(View clicked) {
      Object payload = this.payload;
      // Haptic feedback comes from the view stored at construction, not from the view passed to
      // onClick.
      Object source = this.view;
      switch (this.kind) {
         case 0:
            EmojiPanel panel = (EmojiPanel)source;
            Callback callback = (Callback)payload;
            panel.performHapticFeedback(3);
            callback.invoke();
            break;
         case 1:
            EmojiPanel actionPanel = (EmojiPanel)source;
            String action = (String)payload;
            EmojiPanelCompanion companion = EmojiPanel.Companion;
            actionPanel.performHapticFeedback(3);
            actionPanel.onAction.invoke(action);
            break;
         default:
            BackButtonView backButton = (BackButtonView)source;
            EmojiSearchView searchView = (EmojiSearchView)payload;
            backButton.performHapticFeedback(3);
            searchView.searchListener.invoke();
      }
   }
}
