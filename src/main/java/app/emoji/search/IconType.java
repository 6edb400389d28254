/*
 * Enumerates thirteen icon kinds; ordinals follow declaration order.
 */
package app.emoji.search;

public enum IconType {
   BACK,
   SEARCH,
   CLOCK,
   SMILEY,
   PERSON,
   PAW,
   CUP,
   CITY,
   TROPHY,
   BULB,
   SYMBOLS,
   FLAG,
   BACKSPACE;
}
