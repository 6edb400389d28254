package app.emoji.search;

import android.content.Context;
import android.os.Build;
import app.correction.ThemeResolver;
import ui.SystemTheme;

public final class KeyboardThemeFactory {
   /**
    * Style follows the device maker. Darkness follows the resolved theme mode, with the system
    * dark setting as input. GBOARD gets 9f key text, hints and rounded keys; SAMSUNG gets 7f, no
    * hints and square keys.
    */
   public static KeyboardStyle create(KeyboardThemeFactory factory, Context context, String themeMode, int mask) {
      // bit 2 marks a missing theme mode
      if ((mask & 2) != 0) {
         themeMode = "auto";
      }

      boolean dark = false;
      KeyboardHost style;
      if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
         style = KeyboardHost.SAMSUNG;
      } else {
         style = KeyboardHost.GBOARD;
      }

      ThemeResolver resolver = ThemeResolver.INSTANCE;
      boolean systemDark = SystemTheme.isDark(context);
      if (!resolver.resolveTheme(themeMode, systemDark).isLight()) {
         dark = true;
      }

      float keyTextSize;
      if (style == KeyboardHost.GBOARD) {
         keyTextSize = 9.0F;
      } else {
         keyTextSize = 7.0F;
      }

      boolean showHints;
      if (style == KeyboardHost.GBOARD) {
         showHints = true;
      } else {
         showHints = false;
      }

      boolean roundedKeys;
      if (style == KeyboardHost.GBOARD) {
         roundedKeys = true;
      } else {
         roundedKeys = false;
      }

      return new KeyboardStyle(style, dark, dark ? KeyboardStyle.Companion.getDARK_COLORS() : KeyboardStyle.Companion.getLIGHT_COLORS(), keyTextSize, showHints, roundedKeys);
   }
}
