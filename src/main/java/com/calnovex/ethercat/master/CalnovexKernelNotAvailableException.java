/*
 * Unchecked exception for an unavailable kernel driver; it keeps the status and installer URL
 * unchanged and builds its message once, before the fields are set, through buildMessage.
 */
package com.calnovex.ethercat.master;

/**
 * CalnovexKernel 驱动不可用时抛出。携带 {@link CalnovexKernelStatus} 和驱动安装包下载 URL；
 * URL 非空时附加到异常消息中。
 */
public class CalnovexKernelNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final CalnovexKernelStatus status;
    private final String installerUrl;

    public CalnovexKernelNotAvailableException(CalnovexKernelStatus status, String humanMessage, String installerUrl) {
        super(buildMessage(humanMessage, installerUrl));
        this.status = status;
        this.installerUrl = installerUrl;
    }

    public CalnovexKernelStatus getStatus() { return status; }

    /** 驱动安装包下载 URL（可能为 null）。 */
    public String getInstallerUrl() { return installerUrl; }

    /**
     * A null message becomes empty, and the URL is appended on a new line only if it is non-null
     * and non-empty, so (null, null) gives an empty message.
     */
    private static String buildMessage(String humanMessage, String installerUrl) {
        String base = humanMessage == null ? "" : humanMessage;
        if (installerUrl != null && !installerUrl.isEmpty()) {
            return base + "\n安装链接: " + installerUrl;
        }
        return base;
    }
}
