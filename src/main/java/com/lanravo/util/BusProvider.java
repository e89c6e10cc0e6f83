package com.lanravo.util;

import com.squareup.otto.Bus;

/**
 * The one Otto bus of the home screen's fragments. Posting and registering happen on the main
 * thread, which Otto's default bus enforces.
 */
public final class BusProvider {

    /**
     * Created when the class loads; every caller shares this one bus.
     */
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
