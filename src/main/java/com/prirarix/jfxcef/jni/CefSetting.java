/*
 * Holds the startup options handed to CefLib.init: a sub-process path, a cache path, a log level
 * with its log file, and a map of extra command-line switches. The path fields start out null, the
 * constructor fills the log settings, and the switch map starts empty and is edited through the
 * map that getCommandLines returns.
 */
package com.prirarix.jfxcef.jni;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * cef初始化参数
 */
public class CefSetting {

    /**
     * Log levels meant for setLogSeverity; the setter stores any int without checking it against
     * these values.
     */
    public static final int LOG_SEVERITY_DEFAULT = 0;
    public static final int LOG_SEVERITY_VERBOSE = 1;
    public static final int LOG_SEVERITY_INFO = 2;
    public static final int LOG_SEVERITY_WARNING = 3;
    public static final int LOG_SEVERITY_ERROR = 4;
    public static final int LOG_SEVERITY_DISABLE = 99;

    private String browserSubProcessPath;
    private String cachePath;
    private int logSeverity;
    private String logFilePath;

    private HashMap<String, String> commandLines = new HashMap<>();

    public CefSetting() {
        // The default is verbose logging, not the LOG_SEVERITY_DEFAULT constant.
        this.logSeverity = LOG_SEVERITY_VERBOSE;
        // The relative name is resolved against the process working directory at the moment this
        // object is built.
        File log = new File("cef.log");
        this.logFilePath = log.getAbsolutePath();
    }

    /**
     * 获取子进程程序路径
     *
     * @return 子进程路径
     */
    public String getBrowserSubProcessPath() {
        return browserSubProcessPath;
    }

    public void setBrowserSubProcessPath(String browserSubProcessPath) {
        this.browserSubProcessPath = browserSubProcessPath;
    }

    /**
     * 获取cef日志级别
     *
     * @return 日志级别
     */
    public int getLogSeverity() {
        return logSeverity;
    }

    public void setLogSeverity(int logSeverity) {
        this.logSeverity = logSeverity;
    }

    /**
     * 获取cef日志文件路径
     *
     * @return 日志文件路径
     */
    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    /**
     * 获取cef缓存路径
     *
     * @return 获取cef缓存路径
     */
    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * 获取chrome命令参数
     *
     * @return 命令表
     */
    public Map<String, String> getCommandLines() {
        // Returns the live map rather than a copy, so switches put into it are kept by this
        // object.
        return commandLines;
    }
}
