package app.emoji.search;

import android.content.Context;
import android.os.Build;
import app.correction.Palette;
import app.correction.ThemeResolver;
import strings.StringMatch;
import theme.AppTheme;

public final class KeyboardThemeFactory {
   /**
    * Style follows the device maker. Darkness follows the resolved theme mode, with the system
    * dark setting as input. GBOARD gets 9f key text, hints and rounded keys; SAMSUNG gets 7f, no
    * hints and square keys.
    */
   public static KeyboardStyle2 create(KeyboardThemeFactory factory, Context context, String themeMode, int mask) {
      // bit 2 marks a missing theme mode
      if ((mask & 2) != 0) {
         themeMode = "auto";
      }

      boolean dark = false;
      factory.getClass();
      KeyboardStyle style;
      if (StringMatch.matches(Build.MANUFACTURER, "samsung")) {
         style = KeyboardStyle.SAMSUNG;
      } else {
         style = KeyboardStyle.GBOARD;
      }

      factory.getClass();
      ThemeResolver resolver = Palette.Companion;
      boolean systemDark = AppTheme.isSystemDark(context);
      resolver.getClass();
      if (!ThemeResolver.resolveTheme(themeMode, systemDark).isLight) {
         dark = true;
      }

      float keyTextSize;
      if (style == KeyboardStyle.GBOARD) {
         keyTextSize = 9.0F;
      } else {
         keyTextSize = 7.0F;
      }

      boolean showHints;
      if (style == KeyboardStyle.GBOARD) {
         showHints = true;
      } else {
         showHints = false;
      }

      boolean roundedKeys;
      if (style == KeyboardStyle.GBOARD) {
         roundedKeys = true;
      } else {
         roundedKeys = false;
      }

      return new KeyboardStyle2(style, dark, dark ? KeyboardStyle2.DARK_COLORS : KeyboardStyle2.LIGHT_COLORS, keyTextSize, showHints, roundedKeys);
   }
}
