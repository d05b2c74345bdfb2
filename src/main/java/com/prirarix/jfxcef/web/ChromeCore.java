/*
 * Loads the CEF native libraries and initializes CEF once per process, registering one shared
 * instance of each handler with CefLib. It then drives CEF's message loop from a dedicated thread:
 * that thread posts doMessageLoopWork onto the JavaFX application thread, waits for it to finish,
 * then sleeps for Constants.MAX_FRAME_INTERVAL. The no-argument init() works out a binary
 * directory from system properties and the OS architecture, builds a CefSetting, and hands both to
 * init(File, CefSetting). dispose() stops the loop thread, shuts CEF down, clears listeners and
 * nulls the handler fields.
 */
package com.prirarix.jfxcef.web;

import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.jni.CefSetting;
import com.prirarix.jfxcef.jni.handler.ContextMenuHandler;
import com.prirarix.jfxcef.jni.handler.DisplayHandler;
import com.prirarix.jfxcef.jni.handler.DownloadHandler;
import com.prirarix.jfxcef.jni.handler.LifeSpanHandler;
import com.prirarix.jfxcef.jni.handler.LoadHandler;
import com.prirarix.jfxcef.jni.handler.MessageRouterHandler;
import com.prirarix.jfxcef.jni.handler.RenderHandler;
import com.prirarix.jfxcef.jni.handler.RequestHandler;
import com.prirarix.jfxcef.jni.handler.ResourceHandler;
import com.prirarix.jfxcef.util.BinaryFileUtils;
import com.prirarix.jfxcef.util.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chrome内核
 *
 */
public class ChromeCore {

    /**
     * Used both to name the versioned binary directory and as the argument to
     * BinaryFileUtils.unZip.
     */
    private static final String VERSION = "76.0.5";

    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeCore.class);

    /**
     * Handlers are created when the class loads, so callers can add listeners before init();
     * CefLib then receives these same objects.
     */
    private static ContextMenuHandler contextMenuHandler = new ContextMenuHandler();

    private static DisplayHandler displayHandler = new DisplayHandler();

    private static DownloadHandler downloadHandler = new DownloadHandler();

    private static LifeSpanHandler lifeSpanHandler = new LifeSpanHandler();

    private static LoadHandler loadHandler = new LoadHandler();

    private static MessageRouterHandler messageRouterHandler = new MessageRouterHandler();

    private static RenderHandler renderHandler = new RenderHandler();

    private static RequestHandler requestHandler = new RequestHandler();

    private static ResourceHandler resourceHandler = new ResourceHandler();

    /**
     * Set only after all three DLLs load, so a failed attempt makes a later call retry every
     * library.
     */
    private static boolean isNativeLibraryLoaded = false;

    /**
     * Set at the end of the task queued on the FX thread, not when init returns; until then
     * dispose() does nothing.
     */
    private static boolean isInitialized = false;


    /**
     * The thread is named so it can be told apart in thread dumps; the executor runs the
     * message-pacing loop.
     */
    private static ExecutorService cefLoopThread = Executors.newSingleThreadExecutor((Runnable runnable) -> {
        Thread thread = new Thread(runnable);
        thread.setName("cef-ui-message");
        return thread;
    });

    private ChromeCore() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }
    /**
     * These getters return the shared handler; after dispose() every field except resourceHandler
     * is null.
     */
    public static RenderHandler getRenderHandler() {
        return renderHandler;
    }

    public static LoadHandler getLoadHandler() {
        return loadHandler;
    }

    public static MessageRouterHandler getMessageRouterHandler() {
        return messageRouterHandler;
    }

    public static DisplayHandler getDisplayHandler() {
        return displayHandler;
    }

    public static ResourceHandler getResourceHandler() {
        return resourceHandler;
    }

    public static ContextMenuHandler getContextMenuHandler() {
        return contextMenuHandler;
    }

    public static DownloadHandler getDownloadHandler() {
        return downloadHandler;
    }

    public static LifeSpanHandler getLifeSpanHandler() {
        return lifeSpanHandler;
    }

    public static RequestHandler getRequestHandler() {
        return requestHandler;
    }

    /**
     * 从指定路径初始化Chrome内核
     * <p>
     * 内核路径（jfxcef.library.path未设置时为bin）：
     * <p>
     * jfxcef.library.path/jfxcef-76.0.5/win32
     * jfxcef.library.path/jfxcef-76.0.5/win64
     * </p>
     */
    public static void init() throws IOException {

        //设置需要加载的chrome内核路径
        String libraryPath = System.getProperty("jfxcef.library.path");
        // An unset or empty property both fall back to "bin", which is resolved against the
        // working directory.
        if(libraryPath == null || libraryPath.isEmpty()) {
            libraryPath = "bin";
        }

        String arch = System.getProperty("os.arch");

        String versionDir = "jfxcef-" + VERSION;

        File binDir;
        // Only the exact value "x86" selects win32; any other, such as "amd64", selects win64,
        // giving for example bin/jfxcef-76.0.5/win64.
        if ("x86".equals(arch)) {
            binDir = Paths.get(libraryPath, versionDir,
                    "win32").toFile();
        } else {
            binDir = Paths.get(libraryPath, versionDir,
                    "win64").toFile();
        }

        CefSetting setting = new CefSetting();

        // Joined with a Windows separator because the subprocess is a Windows executable in the
        // chosen directory.
        String subProcessPath = binDir.getAbsolutePath() + "\\jfxcef-sub.exe";
        setting.setBrowserSubProcessPath(subProcessPath);
        setting.setLogSeverity(CefSetting.LOG_SEVERITY_ERROR);

        // Set log file path

        File logFile = new File("workspace\\jfxcef\\cef.log");
        // Log and cache paths are relative to the working directory under workspace\jfxcef and are
        // passed to CEF as absolute paths.
        setting.setLogFilePath(logFile.getAbsolutePath());

        // Set cache path
        File cachePathDir = new File("workspace\\jfxcef\\cache");
        setting.setCachePath(cachePathDir.getAbsolutePath());

        Map<String, String> commandLines = setting.getCommandLines();

        //remote debug setting
        String strPort = System.getProperty("jfxcef.debug.port");
        // The property value is passed through unchanged, so -Djfxcef.debug.port=9222 adds
        // remote-debugging-port=9222.
        if (strPort != null) {
            commandLines.put("remote-debugging-port", strPort);
        }

        init(binDir, setting);
    }


    /**
     * 初始化Chrome内核。
     *
     * @param binDir            Chrome内核dll文件所在链接库路径。
     * @param setting           Chrome内核相关配置。
     * @throws IOException 引发IO异常。
     */
    public static void init(File binDir, CefSetting setting) throws IOException {

        // Runs before the isInitialized check, so every call unzips.
        BinaryFileUtils.unZip(VERSION);

        if (isInitialized) {
            return;
        }

        // The DLLs must be loaded before the task below calls any CefLib native method.
        loadNativeLibrary(binDir);

        // Native init and handler registration run later on the JavaFX thread, so this method
        // returns before CEF is ready.
        Platform.runLater(() -> {
            CefLib.init(setting);
            CefLib.setLoadHandler(loadHandler);
            CefLib.setRenderHandler(renderHandler);
            CefLib.setMessageRouterHandler(messageRouterHandler);
            CefLib.setDisplayHandler(displayHandler);
            CefLib.setResourceHandler(resourceHandler);
            CefLib.setContextMenuHandler(contextMenuHandler);
            CefLib.setDownloadHandler(downloadHandler);
            CefLib.setLifeSpanHandler(lifeSpanHandler);
            CefLib.setRequestHandler(requestHandler);

            // MessageLoop
            cefLoopThread.execute(() -> {
                // Each pass posts one doMessageLoopWork task and blocks until it finishes, so at
                // most one task is queued on the FX thread at a time.
                Thread thread = Thread.currentThread();
                Object locker = new Object();
                // done and locker are shared with the posted task; setting them in finally keeps
                // the loop from hanging if doMessageLoopWork throws.
                AtomicBoolean done = new AtomicBoolean(false);
                while (!thread.isInterrupted()) {
                    Platform.runLater(() -> {
                        try {
                            // A task still queued when dispose() stopped the loop does no work.
                            if (cefLoopThread != null) {
                                CefLib.doMessageLoopWork();
                            }
                        } finally {
                            synchronized (locker) {
                                done.set(true);
                                locker.notifyAll();
                            }
                        }
                    });
                    try {
                        synchronized (locker) {
                            // Checking the flag in a loop covers spurious wakeups and a task that
                            // finished before wait was reached.
                            while (!done.get()) {
                                locker.wait();
                            }
                            // Cleared so the next pass waits for its own task.
                            done.set(false);
                        }
                        Thread.sleep(Constants.MAX_FRAME_INTERVAL);
                    } catch (InterruptedException e) {
                        // shutdownNow interrupts the wait or the sleep; the interrupt flag is
                        // restored and the loop exits.
                        thread.interrupt();
                        break;
                    }
                }
            });
            isInitialized = true;
        });

    }

    private static void loadNativeLibrary(File binDir) throws IOException {
        if (isNativeLibraryLoaded) {
            return;
        }

        try {
            // Loaded in array order; if any load throws, the remaining libraries are skipped.
            String[] binNames = {"chrome_elf.dll", "libcef.dll", "jfxcef.dll"};
            for (String binName : binNames) {
                String path = new File(binDir, binName).getAbsolutePath();
                LOGGER.debug("load dll:{}", path);
                System.load(path);
            }
            isNativeLibraryLoaded = true;
        } catch (Exception exp) {
            // Wraps the failure so callers only handle IOException.
            throw new IOException("加载本地库失败", exp);
        }
    }

    public static void dispose() {
        if (!isInitialized) {
            return;
        }

        if (cefLoopThread != null) {
            try {
                // shutdownNow interrupts the loop thread, and awaitTermination waits with an
                // effectively unbounded timeout; its result is logged.
                cefLoopThread.shutdownNow();
                LOGGER.info("等待CEF消息循环终止:{}", cefLoopThread.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cefLoopThread = null;
        }

        // Called only after the loop thread has terminated, so the loop posts no new message-loop
        // work while CEF shuts down.
        CefLib.shutdown();

        // Listeners are removed before each field is nulled, so the handler objects no longer
        // reach listener code.
        contextMenuHandler.removeAllListeners();
        contextMenuHandler = null;

        displayHandler.removeAllListeners();
        displayHandler = null;

        downloadHandler.removeAllListeners();
        downloadHandler = null;

        loadHandler.removeAllListeners();
        loadHandler = null;

        messageRouterHandler.removeAllListeners();
        messageRouterHandler = null;

        renderHandler.removeAllListeners();
        renderHandler = null;

        lifeSpanHandler.removeAllListeners();
        lifeSpanHandler = null;

        requestHandler.removeAllListeners();
        requestHandler = null;
    }

}
