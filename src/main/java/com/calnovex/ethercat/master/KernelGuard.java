package com.calnovex.ethercat.master;

import com.sun.jna.Pointer;

import java.awt.Desktop;
import java.net.URI;

/**
 * High-level kernel-driver availability helper.
 *
 * Wraps the kernel-probe surface exported by CalnovexCore.dll (CalnovexEcat_KernelProbe / KernelStatusMessage /
 * KernelInstallerUrl) so host code can decide kernel-driver availability in one place without reaching for the native
 * entry point directly.
 *
 * Thread-safe: all calls delegate straight to the synchronous native helper. No internal state.
 */
public final class KernelGuard {

    /**
     * Fallback used when the native call returns null or empty, or throws.
     */
    private static final String InstallerUrl = "https://www.driver-vendor.example/downloads/drivers";

    private static final String UnknownStatusMessage = "EtherCAT 内核驱动状态未知";

    private KernelGuard() {}

    /** Synchronous kernel availability probe; calls into the native helper exactly once. */
    public static CalnovexKernelStatus probe() {
        try {
            // Any Throwable, including a missing export, becomes UnknownError, so probe never
            // throws.
            return CalnovexKernelStatus.fromCode(CalnovexCore.INSTANCE.CalnovexEcat_KernelProbe());
        } catch (Throwable t) {
            // Native helper threw / not found -> surface as UnknownError.
            return CalnovexKernelStatus.UnknownError;
        }
    }

    /** Message for a given status (null treated as UnknownError), with a fixed fallback when the DLL gives none. */
    public static String getStatusMessage(CalnovexKernelStatus status) {
        // A null status is looked up as UnknownError's code.
        CalnovexKernelStatus resolved = status != null ? status : CalnovexKernelStatus.UnknownError;
        try {
            Pointer p = CalnovexCore.INSTANCE.CalnovexEcat_KernelStatusMessage(resolved.getCode());
            if (p == null) {
                return UnknownStatusMessage;
            }
            // Reads a NUL-terminated UTF-8 string from native memory. An empty result falls back
            // to the fixed message.
            String s = p.getString(0, "UTF-8");
            return s != null && !s.isEmpty() ? s : UnknownStatusMessage;
        } catch (Throwable t) {
            return UnknownStatusMessage;
        }
    }

    /** URL of the driver installer download page, with a fixed fallback when the DLL gives none. */
    public static String getInstallerUrl() {
        try {
            Pointer p = CalnovexCore.INSTANCE.CalnovexEcat_KernelInstallerUrl();
            if (p == null) {
                return InstallerUrl;
            }
            String s = p.getString(0, "UTF-8");
            return s != null && !s.isEmpty() ? s : InstallerUrl;
        } catch (Throwable t) {
            return InstallerUrl;
        }
    }

    /**
     * Fail-fast guard: throws {@link CalnovexKernelNotAvailableException} unless the kernel driver reports Ok.
     *
     * <p>No-op on healthy systems; on any non-Ok status throws with the DLL-supplied message and installer URL so
     * launchers can surface actionable UI without re-querying.
     *
     * @throws CalnovexKernelNotAvailableException if the kernel driver reports any non-Ok status.
     */
    public static void assertAvailable() {
        // The status is captured once, so the exception carries the same status that was probed,
        // even though the message and URL need separate native calls.
        CalnovexKernelStatus status = probe();
        if (status == CalnovexKernelStatus.Ok) {
            return;
        }
        String message = getStatusMessage(status);
        String url = getInstallerUrl();
        throw new CalnovexKernelNotAvailableException(status, message, url);
    }

    /**
     * Open {@link #getInstallerUrl()} in the host's default browser via {@link java.awt.Desktop#browse(URI)}.
     *
     * @return {@code true} when the OS accepted the launch; {@code false} when the platform doesn't support
     *     Desktop/Browse, the URL is empty / cannot be parsed into a {@link URI}, or the launch fails.
     */
    public static boolean openInstallerWebsite() {
        try {
            String target = getInstallerUrl();
            // The shown fallback is non-empty, so this guard only catches an empty native string
            // slipping through.
            if (target == null || target.isEmpty()) {
                return false;
            }
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            // URI.create throws IllegalArgumentException on bad syntax; the catch below turns that
            // into false.
            desktop.browse(URI.create(target));
            return true;
        } catch (Throwable t) {
            // Headless JVM, IllegalArgumentException on the URL, IOException from the OS launcher, etc.
            return false;
        }
    }
}
