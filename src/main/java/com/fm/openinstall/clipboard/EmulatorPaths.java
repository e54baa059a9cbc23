package com.fm.openinstall.clipboard;

/**
 * Files whose presence marks an emulator, read by InstallController.buildEnvironmentInfo.
 */
final class EmulatorPaths {
    private EmulatorPaths() {
    }

    /** Any one of these marks an emulator. */
    static String[] primaryFiles() {
        // Builds a new array on each call, so a caller that changes it does not affect later
        // calls.
        return new String[]{
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace",
                "/system/bin/qemu-props",
                "/vendor/bin/qemu-props",
                "/dev/qemu_pipe",
                "/system/lib/egl/libEGL_emulation.so"
        };
    }

    static String secondaryFile() {
        return "/system/bin/nox-prop";
    }

    /** Its presence cancels the paired and fallback checks. */
    static String clueFile() {
        return "/system/lib/libril-qc-qmi-1.so";
    }

    /** The qemu and goldfish sockets, counted only when both exist. */
    static String[] pairedFiles() {
        return new String[]{"/dev/socket/qemud", "/dev/goldfish_pipe"};
    }

    /** A virtual-machine emulator's service files. */
    static String[] fallbackFiles() {
        // Also a new array on each call.
        return new String[]{"/dev/socket/genyd", "/dev/socket/baseband_genyd", "/system/bin/androVM-prop"};
    }
}
