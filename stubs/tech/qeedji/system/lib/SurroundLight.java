// Stands in for Qeedji's SurroundLight (the LED frame of a TAB10s): records each colour asked for
// in COLORS (the player uses 0 off, 1 red, 2 green, 3 yellow) instead of driving hardware.
package tech.qeedji.system.lib;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurroundLight {

    public static final List<Integer> COLORS = new CopyOnWriteArrayList<>();

    public SurroundLight(Context context) {
    }

    public void setColor(int color) {
        COLORS.add(color);
    }
}
