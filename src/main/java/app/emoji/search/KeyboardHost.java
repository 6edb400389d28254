/*
 * Names two keyboard styles; the theme factory picks one from the device manufacturer string.
 */
package app.emoji.search;

public enum KeyboardHost {
   GBOARD,
   SAMSUNG;
}
