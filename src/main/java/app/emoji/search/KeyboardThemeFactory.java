package app.emoji.search;

import android.content.Context;
import android.os.Build;
import app.correction.ThemeResolver;
import ui.SystemTheme;

public final class KeyboardThemeFactory {
   /**
    * Style follows the device maker. Darkness follows the resolved theme mode, with the system
    * dark setting as input. GBOARD gets 9 dp key corners, pill-shaped keys and an accented period;
    * SAMSUNG gets 7 dp corners and neither.
    */
   public static KeyboardStyle create(KeyboardThemeFactory factory, Context context, String themeMode, int mask) {
      // bit 2 marks a missing theme mode
      if ((mask & 2) != 0) {
         themeMode = "auto";
      }

      boolean dark = false;
      KeyboardHost host;
      if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
         host = KeyboardHost.SAMSUNG;
      } else {
         host = KeyboardHost.GBOARD;
      }

      ThemeResolver resolver = ThemeResolver.INSTANCE;
      boolean systemDark = SystemTheme.isDark(context);
      if (!resolver.resolveTheme(themeMode, systemDark).isLight()) {
         dark = true;
      }

      float keyCornerDp;
      if (host == KeyboardHost.GBOARD) {
         keyCornerDp = 9.0F;
      } else {
         keyCornerDp = 7.0F;
      }

      boolean pillKeys;
      if (host == KeyboardHost.GBOARD) {
         pillKeys = true;
      } else {
         pillKeys = false;
      }

      boolean accentPeriod;
      if (host == KeyboardHost.GBOARD) {
         accentPeriod = true;
      } else {
         accentPeriod = false;
      }

      return new KeyboardStyle(host, dark, dark ? KeyboardStyle.Companion.getDARK_COLORS() : KeyboardStyle.Companion.getLIGHT_COLORS(), keyCornerDp, pillKeys, accentPeriod);
   }
}
