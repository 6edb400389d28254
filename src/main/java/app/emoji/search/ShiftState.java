/*
 * Enumerates the three states the shift key can be in.
 */
package app.emoji.search;

public enum ShiftState {
   OFF,
   ONCE,
   LOCKED;
}
