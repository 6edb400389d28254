/*
 * Enumerates three keyboard layout modes: letters, symbols and more symbols.
 */
package app.emoji.search;

public enum LayoutMode {
   LETTERS,
   SYMBOLS,
   SYMBOLS_MORE;
}
