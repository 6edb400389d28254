package app.core.util;

import app.live.LiveDispatcher;

/**
 * Holds the shared mode-0 EditorKeyMapper that all other modes fall back to.
 */
public abstract class KeyMapperHolder {
    public static final LiveDispatcher keyMapper;

    static {
        // Reading the field makes sure KeyMappingInit is initialized first.
        int token = KeyMappingInit.token;
        EditorKeyMapper editorKeyMapper = new EditorKeyMapper(0);
        keyMapper = new LiveDispatcher(2, editorKeyMapper);
    }
}
