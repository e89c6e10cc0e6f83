package com.lanravo.util;

/**
 * A visible fragment that wants the back button first. HomeActivity asks each visible one, newest
 * first, before its own back handling.
 */
public interface BackStackMonitor {

    /**
     * @return true when the fragment handled the back press, so nothing else should
     */
    boolean onBackPressed();
}
