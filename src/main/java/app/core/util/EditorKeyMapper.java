/*
 * Turns an Android KeyEvent into a KeyCommand for a text editor, or null when no binding applies.
 * Mode 0 is a base table split by modifier state, tested in this order: Ctrl+Shift, then Ctrl,
 * then Shift, then unmodified keys. Any other mode first tries its own Alt, Ctrl and Shift
 * bindings for lines, words and paragraphs. When none of those matches, it delegates to the
 * EditorKeyMapper that KeyMapperHolder builds with mode 0, so an extended mapper inherits every
 * base binding it does not override.
 */
package app.core.util;

import android.view.KeyEvent;

import app.live.LiveDispatcher;
import keycodes.KeyCodeMapper;
import keyinput.KeyCode;
import keyinput.KeyEvents;

public final class EditorKeyMapper {
    /**
     * 0 picks the base table, and every other value picks the extended table that falls back to
     * the base one; the value is fixed at construction.
     */
    public final int mode;

    public EditorKeyMapper(int mode) {
        this.mode = mode;
    }

    /**
     * Each branch returns as soon as its modifier group is decided, so a key with no binding in
     * the matched group yields null rather than trying a looser group; e.g. in mode 0, Ctrl+Left
     * returns null instead of LEFT_CHAR.
     */
    public final KeyCommand toAction(KeyEvent keyEvent) {
        int mode = this.mode;
        switch (mode) {
            case 0: {
                // Reading the field makes sure KeyMappingInit is initialized first.
                int token = KeyMappingInit.token;
                KeyCommand command = null;
                // Ctrl+Shift must be tested before Ctrl alone, otherwise Ctrl+Shift+Z would fall
                // into the Ctrl branch and map to UNDO instead of REDO.
                if (keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
                    long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                    if (KeyCode.matches(key, MappedKeys.keyZ)) {
                        command = KeyCommand.REDO;
                    }
                    return command;
                }
                if (keyEvent.isCtrlPressed()) {
                    // This branch reads the key through KeyEvents.keyOf, while the other branches
                    // convert the raw key code with KeyCodeMapper.fromKeyCode.
                    long key = KeyEvents.keyOf(keyEvent);
                    if (KeyCode.matches(key, MappedKeys.keyC) || KeyCode.matches(key, MappedKeys.insert)) {
                        command = KeyCommand.COPY;
                    } else if (KeyCode.matches(key, MappedKeys.keyV)) {
                        command = KeyCommand.PASTE;
                    } else if (KeyCode.matches(key, MappedKeys.keyX)) {
                        command = KeyCommand.CUT;
                    } else if (KeyCode.matches(key, MappedKeys.keyA)) {
                        command = KeyCommand.SELECT_ALL;
                    } else if (KeyCode.matches(key, MappedKeys.keyY)) {
                        command = KeyCommand.REDO;
                    } else if (KeyCode.matches(key, MappedKeys.keyZ)) {
                        command = KeyCommand.UNDO;
                    }
                    return command;
                }
                if (keyEvent.isCtrlPressed()) {
                    return command;
                }
                // Shift without Ctrl turns the navigation keys into their selecting variants; Alt
                // is not checked, so Shift+Alt lands here too.
                if (keyEvent.isShiftPressed()) {
                    long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                    if (KeyCode.matches(key, MappedKeys.left)) {
                        command = KeyCommand.SELECT_LEFT_CHAR;
                    } else if (KeyCode.matches(key, MappedKeys.right)) {
                        command = KeyCommand.SELECT_RIGHT_CHAR;
                    } else if (KeyCode.matches(key, MappedKeys.up)) {
                        command = KeyCommand.SELECT_UP;
                    } else if (KeyCode.matches(key, MappedKeys.down)) {
                        command = KeyCommand.SELECT_DOWN;
                    } else if (KeyCode.matches(key, MappedKeys.pageUp)) {
                        command = KeyCommand.SELECT_PAGE_UP;
                    } else if (KeyCode.matches(key, MappedKeys.pageDown)) {
                        command = KeyCommand.SELECT_PAGE_DOWN;
                    } else if (KeyCode.matches(key, MappedKeys.home)) {
                        command = KeyCommand.SELECT_LINE_START;
                    } else if (KeyCode.matches(key, MappedKeys.end)) {
                        command = KeyCommand.SELECT_LINE_END;
                    } else if (KeyCode.matches(key, MappedKeys.insert)) {
                        // Shift+Insert pastes, pairing with Ctrl+Insert, which copies in the Ctrl
                        // branch.
                        command = KeyCommand.PASTE;
                    }
                    return command;
                }
                // Reached with neither Ctrl nor Shift held; Alt and other modifiers are ignored,
                // so Alt+Enter still maps to NEW_LINE.
                long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                if (KeyCode.matches(key, MappedKeys.left)) {
                    command = KeyCommand.LEFT_CHAR;
                } else if (KeyCode.matches(key, MappedKeys.right)) {
                    command = KeyCommand.RIGHT_CHAR;
                } else if (KeyCode.matches(key, MappedKeys.up)) {
                    command = KeyCommand.UP;
                } else if (KeyCode.matches(key, MappedKeys.down)) {
                    command = KeyCommand.DOWN;
                } else if (KeyCode.matches(key, MappedKeys.center)) {
                    command = KeyCommand.CENTER;
                } else if (KeyCode.matches(key, MappedKeys.pageUp)) {
                    command = KeyCommand.PAGE_UP;
                } else if (KeyCode.matches(key, MappedKeys.pageDown)) {
                    command = KeyCommand.PAGE_DOWN;
                } else if (KeyCode.matches(key, MappedKeys.home)) {
                    command = KeyCommand.LINE_START;
                } else if (KeyCode.matches(key, MappedKeys.end)) {
                    command = KeyCommand.LINE_END;
                } else if (KeyCode.matches(key, MappedKeys.enter) || KeyCode.matches(key, MappedKeys.numPadEnter)) {
                    command = KeyCommand.NEW_LINE;
                } else if (KeyCode.matches(key, MappedKeys.backspace)) {
                    command = KeyCommand.DELETE_PREV_CHAR;
                } else if (KeyCode.matches(key, MappedKeys.delete)) {
                    command = KeyCommand.DELETE_NEXT_CHAR;
                } else if (KeyCode.matches(key, MappedKeys.paste)) {
                    command = KeyCommand.PASTE;
                } else if (KeyCode.matches(key, MappedKeys.cut)) {
                    command = KeyCommand.CUT;
                } else if (KeyCode.matches(key, MappedKeys.copy)) {
                    command = KeyCommand.COPY;
                } else if (KeyCode.matches(key, MappedKeys.tab)) {
                    command = KeyCommand.TAB;
                }
                return command;
            }
            // Extended table: its own bindings are collected first in command (the Alt layer),
            // then in fallback (the Ctrl/Shift/Alt layer), before deferring to the base mapper.
            default: {
                KeyCommand command = null;
                // Shift+Alt is tested before Alt alone, since the Alt test is also true for
                // Shift+Alt and would turn a selecting move into a plain one.
                if (keyEvent.isShiftPressed() && keyEvent.isAltPressed()) {
                    long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                    if (KeyCode.matches(key, MappedKeys.left)) {
                        command = KeyCommand.SELECT_LINE_LEFT;
                    } else if (KeyCode.matches(key, MappedKeys.right)) {
                        command = KeyCommand.SELECT_LINE_RIGHT;
                    } else if (KeyCode.matches(key, MappedKeys.up)) {
                        command = KeyCommand.SELECT_HOME;
                    } else if (KeyCode.matches(key, MappedKeys.down)) {
                        command = KeyCommand.SELECT_END;
                    }
                } else if (keyEvent.isAltPressed()) {
                    long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                    if (KeyCode.matches(key, MappedKeys.left)) {
                        command = KeyCommand.LINE_LEFT;
                    } else if (KeyCode.matches(key, MappedKeys.right)) {
                        command = KeyCommand.LINE_RIGHT;
                    } else if (KeyCode.matches(key, MappedKeys.up)) {
                        command = KeyCommand.HOME;
                    } else if (KeyCode.matches(key, MappedKeys.down)) {
                        command = KeyCommand.END;
                    }
                }
                // The second layer is tried only when the Alt layer produced nothing; e.g.
                // Alt+Left has already produced LINE_LEFT, while Alt+Backspace reaches the Alt
                // branch below and gets DELETE_FROM_LINE_START.
                if (command == null) {
                    // Read up front; its target is used only if no fallback matches below.
                    LiveDispatcher keyMapper = KeyMapperHolder.keyMapper;
                    KeyCommand fallback = null;
                    // Ctrl+Shift is again checked before Ctrl alone, so Ctrl+Shift+Left selects a
                    // word (SELECT_LEFT_WORD) instead of moving by one (LEFT_WORD).
                    if (keyEvent.isShiftPressed() && keyEvent.isCtrlPressed()) {
                        long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                        if (KeyCode.matches(key, MappedKeys.left)) {
                            fallback = KeyCommand.SELECT_LEFT_WORD;
                        } else if (KeyCode.matches(key, MappedKeys.right)) {
                            fallback = KeyCommand.SELECT_RIGHT_WORD;
                        } else if (KeyCode.matches(key, MappedKeys.up)) {
                            fallback = KeyCommand.SELECT_PREV_PARAGRAPH;
                        } else if (KeyCode.matches(key, MappedKeys.down)) {
                            fallback = KeyCommand.SELECT_NEXT_PARAGRAPH;
                        }
                    } else if (keyEvent.isCtrlPressed()) {
                        long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                        if (KeyCode.matches(key, MappedKeys.left)) {
                            fallback = KeyCommand.LEFT_WORD;
                        } else if (KeyCode.matches(key, MappedKeys.right)) {
                            fallback = KeyCommand.RIGHT_WORD;
                        } else if (KeyCode.matches(key, MappedKeys.up)) {
                            fallback = KeyCommand.PREV_PARAGRAPH;
                        } else if (KeyCode.matches(key, MappedKeys.down)) {
                            fallback = KeyCommand.NEXT_PARAGRAPH;
                        } else if (KeyCode.matches(key, MappedKeys.keyH)) {
                            fallback = KeyCommand.DELETE_PREV_CHAR;
                        } else if (KeyCode.matches(key, MappedKeys.delete)) {
                            fallback = KeyCommand.DELETE_NEXT_WORD;
                        } else if (KeyCode.matches(key, MappedKeys.backspace)) {
                            fallback = KeyCommand.DELETE_PREV_WORD;
                        } else if (KeyCode.matches(key, MappedKeys.deselectKey)) {
                            fallback = KeyCommand.DESELECT;
                        }
                    } else if (keyEvent.isShiftPressed()) {
                        long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                        // Shift+Home/End are repeated here; other Shift keys such as Shift+Left
                        // match nothing here and still reach the base table's selecting bindings
                        // through delegation.
                        if (KeyCode.matches(key, MappedKeys.home)) {
                            fallback = KeyCommand.SELECT_LINE_START;
                        } else if (KeyCode.matches(key, MappedKeys.end)) {
                            fallback = KeyCommand.SELECT_LINE_END;
                        }
                    } else if (keyEvent.isAltPressed()) {
                        long key = KeyCodeMapper.fromKeyCode(keyEvent.getKeyCode());
                        if (KeyCode.matches(key, MappedKeys.backspace)) {
                            fallback = KeyCommand.DELETE_FROM_LINE_START;
                        } else if (KeyCode.matches(key, MappedKeys.delete)) {
                            fallback = KeyCommand.DELETE_TO_LINE_END;
                        }
                    }
                    // Without a match here, the shared default mapper decides.
                    command = fallback == null ? ((EditorKeyMapper) keyMapper.target).toAction(keyEvent) : fallback;
                }
                // Worked cases: Ctrl+C in an extended mapper matches none of the Ctrl fallbacks,
                // so the base mapper answers COPY; Shift+Alt+Backspace matches nothing in either
                // table and returns null.
                return command;
            }
        }
    }
}
