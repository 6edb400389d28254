/*
 * Enumerates the eleven kinds a keyboard key can have.
 */
package app.emoji.search;

public enum KeyType {
   CHAR,
   SHIFT,
   BACKSPACE,
   SYMBOLS,
   SYMBOLS_MORE,
   LETTERS,
   SPACE,
   ENTER,
   MIC,
   GLOBE,
   EMOJI;
}
