package com.lorvolor.engine;

import android.view.KeyEvent;

import java.util.Arrays;

/**
 * The DS button to gamepad button mapping.
 * <p>
 * Stored as twelve slots in DS order (A B X Y L R START SELECT up down left right),
 * starting as the Xbox layout.
 */
final class PadMap {

    static final String PREF = "pad_map";

    static final String[] DS_NAMES = {"A", "B", "X", "Y", "L", "R", "Start", "Select", "Up", "Down", "Left", "Right"};

    static final String[] NINTENDO = {"east", "south", "north", "west", "lb", "rb", "start", "back", "up", "down", "left", "right"};
    static final String[] XBOX     = {"south", "east", "west", "north", "lb", "rb", "start", "back", "up", "down", "left", "right"};

    /**
     * Each slot holds an id from IDS or "none", indexed in DS order.
     */
    final String[] pad = XBOX.clone();

    /** Unknown or missing entries keep the Xbox default. */
    static PadMap parse(String text) {
        PadMap m = new PadMap();
        if (text == null) return m;
        String[] items = text.split(",");
        for (int i = 0; i < items.length && i < DS_NAMES.length; i++) {
            // Entries past twelve are ignored, a short list leaves the later slots at their
            // default, and null or "" gives the Xbox layout.
            if (items[i].equals("none") || index(items[i]) >= 0) m.pad[i] = items[i];
        }
        return m;
    }

    @Override
    public String toString() {
        return String.join(",", pad);
    }

    /** 0 Nintendo, 1 Xbox, 2 custom. */
    int layout() {
        if (Arrays.equals(pad, NINTENDO)) return 0;
        if (Arrays.equals(pad, XBOX)) return 1;
        return 2;
    }

    /** Rebind: the key keeps one job, and the slot that owned it takes the old one. */
    void bind(int ds, String id) {
        for (int i = 0; i < pad.length; i++) {
            // On the Xbox layout, bind(0, "east") moves "south" to B, which swaps A and B. If the
            // old value was "none", the other slot becomes "none".
            if (i != ds && pad[i].equals(id)) pad[i] = pad[ds];
        }
        pad[ds] = id;
    }

    static String label(String id) {
        int i = index(id);
        // LABELS runs parallel to IDS, not to DS order. "none" gets "(none)".
        return i >= 0 ? LABELS[i] : "(none)";
    }

    private static final String[] IDS =
            {"south", "east", "west", "north", "back", "start", "lb", "rb", "up", "down", "left", "right"};

    private static final String[] LABELS = {"Bottom face button", "Right face button", "Left face button",
            "Top face button", "Select / Back", "Start / Menu", "L / L1 / LB", "R / R1 / RB",
            "D-pad up", "D-pad down", "D-pad left", "D-pad right"};

    private static int index(String id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) return i;
        }
        return -1;
    }

    /** Null for keys the mapping has no job for. */
    static String fromKeyCode(int keyCode) {
        // Ids name a position: A is the bottom face button, and B is the right one.
        return switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A -> "south";
            case KeyEvent.KEYCODE_BUTTON_B -> "east";
            case KeyEvent.KEYCODE_BUTTON_X -> "west";
            case KeyEvent.KEYCODE_BUTTON_Y -> "north";
            case KeyEvent.KEYCODE_BUTTON_START -> "start";
            case KeyEvent.KEYCODE_BUTTON_SELECT -> "back";
            case KeyEvent.KEYCODE_BUTTON_L1 -> "lb";
            case KeyEvent.KEYCODE_BUTTON_R1 -> "rb";
            case KeyEvent.KEYCODE_DPAD_UP -> "up";
            case KeyEvent.KEYCODE_DPAD_DOWN -> "down";
            case KeyEvent.KEYCODE_DPAD_LEFT -> "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT -> "right";
            default -> null;
        };
    }

}
