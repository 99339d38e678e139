/* Stand-in for JIDE's DialFrame: the ring around a dial, filled with a paint. */
package com.jidesoft.gauge;

import java.awt.Color;
import java.awt.Paint;

public class DialFrame {
    private Paint fill = Color.DARK_GRAY;

    public Paint getFill() {
        return fill;
    }

    public void setFill(Paint fill) {
        this.fill = fill;
    }
}
