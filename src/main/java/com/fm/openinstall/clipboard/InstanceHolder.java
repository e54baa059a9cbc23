/*
 * Holds the single controller, created when this class first loads.
 */
package com.fm.openinstall.clipboard;

final class InstanceHolder {
    static final InstallController instance = new InstallController();
}
