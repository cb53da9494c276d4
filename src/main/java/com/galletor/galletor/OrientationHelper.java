/*
 * Translates orientation codes in both directions through two fixed lookup tables, returning 0 for
 * any code not in a table.
 */
package com.galletor.galletor;

import java.util.HashMap;
import java.util.Map;

//helper to translate screen and system orientations
public class OrientationHelper {
    /**
     * Double-brace initialization fills each map once, when the class loads.
     */
    private static final Map<Integer, Integer> ScreenOrientationMap = new HashMap<Integer, Integer>() {{
        put(1, 1);
        put(0, 0);
        put(2, 8);
        put(3, 9);
    }};

    /**
     * Not the inverse of ScreenOrientationMap: 1 and 3 swap here, so GetSystemOrientation(1) gives
     * 3.
     */
    private static final Map<Integer, Integer> SystemOrientationMap = new HashMap<Integer, Integer>() {{
        put(0, 0);
        put(1, 3);
        put(2, 2);
        put(3, 1);
    }};

    public static int GetScreenOrientation(int system) {
        Integer screen = ScreenOrientationMap.get(system);
        return (screen != null) ? screen : 0;
    }

    public static int GetSystemOrientation(int screen) {
        Integer system = SystemOrientationMap.get(screen);
        return (system != null) ? system : 0;
    }
}
