/*
 * Tracks whether the Ctrl key is held. Loading the class registers a static dispatcher with the
 * current KeyboardFocusManager, which records each Ctrl press and release in a shared map that
 * isKeyPressed reads; onClose unregisters it.
 */
package de.dalredor.EVAClient.module.rechnung.util;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Verfolgt, ob die Strg-Taste gedrückt ist
 */
public class Keyboard implements KeyEventDispatcher {

    /**
     * Only VK_CONTROL is ever stored, so for any other key code isKeyPressed returns false.
     */
    private static final Map<Integer, Boolean> pressedKeys = new HashMap<>();

    /**
     * Returning false in every case lets each event continue to its normal target, so watching
     * Ctrl never swallows input.
     */
    static private final KeyEventDispatcher dispatcher = (KeyEvent event) -> {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_CONTROL -> {
                synchronized (Keyboard.class) {
                    if (event.getID() == KeyEvent.KEY_PRESSED) {
                        pressedKeys.put(event.getKeyCode(), true);
                    } else if (event.getID() == KeyEvent.KEY_RELEASED) {
                        pressedKeys.put(event.getKeyCode(), false);
                    }
                }
                return false;
            }
            default -> {
            }
        }
        return false;
    };

    static {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
    }

    public static boolean isKeyPressed(int keyCode) {
        return pressedKeys.getOrDefault(keyCode, false);
    }

    /**
     * After this call the map is no longer updated, so isKeyPressed keeps returning the last
     * recorded Ctrl state.
     */
    public static void onClose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
