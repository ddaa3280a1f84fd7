/*
 * Converts route run modes to and from their names: 1 is "once" and 2 is "loop".
 */
package com.dortaren.anywhere.route;

import unnamed.StringUtils;

public abstract class RouteMode {
    /**
     * Only the first two StringUtils.modeValues are checked; a name matching neither, including
     * null, gives 1.
     */
    public static int modeFromName(String name) {
        int[] modes = new int[2];
        System.arraycopy(StringUtils.modeValues, 0, modes, 0, 2);
        for (int mode : modes) {
            if (modeToName(mode).equals(name)) {
                return mode;
            }
        }
        return 1;
    }

    public static String modeToName(int mode) {
        if (mode == 1) {
            return "once";
        }
        if (mode == 2) {
            return "loop";
        }
        throw null;
    }

    public static void init() {
    }
}
