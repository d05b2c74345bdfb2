package com.prirarix.jfxcef.jni;

import com.prirarix.jfxcef.jni.handler.ContextMenuHandler;
import com.prirarix.jfxcef.jni.handler.DisplayHandler;
import com.prirarix.jfxcef.jni.handler.DownloadHandler;
import com.prirarix.jfxcef.jni.handler.LifeSpanHandler;
import com.prirarix.jfxcef.jni.handler.LoadHandler;
import com.prirarix.jfxcef.jni.handler.MessageRouterHandler;
import com.prirarix.jfxcef.jni.handler.RenderHandler;
import com.prirarix.jfxcef.jni.handler.RequestHandler;
import com.prirarix.jfxcef.jni.handler.ResourceHandler;

/**
 * CefLib JAVA JNI接口定义
 */
public class CefLib {

    /**
     * Every member is a static native method, so the class is never instantiated. The only
     * constructor throws, which also blocks reflective construction.
     */
    private CefLib() {
        // This line only runs if something forces construction, for example through reflection.
        // Normal code cannot reach it because the constructor is private.
        throw new IllegalStateException("Utility class");
    }

    /**
     * cef进程初始化
     *
     * @param cefSetting 设置项
     */
    public static native void init(CefSetting cefSetting);

    /**
     * 终止CEF进程
     */
    public static native void shutdown();

    /**
     * 创建浏览器窗口
     *
     * @return 返回浏览器句柄
     */
    public static native long createBrowser();

    /**
     * 创建浏览器窗口
     *
     * @param parent 父窗口
     * @param x      左侧坐标
     * @param y      上方坐标
     * @param width  宽度
     * @param height 高度
     * @return 返回浏览器句柄
     */
    public static native long createBrowserAsChild(final long parent, final int x, final int y, final int width, final int height);

    /**
     * 关闭浏览器窗口
     *
     * @param browserId 浏览器句柄
     * @param async     是否异步执行
     */
    public static native void closeBrowser(final long browserId, final boolean async);

    /**
     * 获取原生窗口句柄（HWND）
     *
     * @param browserId 浏览器窗口句柄
     * @return 返回Native窗口句柄
     */
    public static native long getWindowHandle(final long browserId);

    /**
     * 获取opener窗口句柄（HWND）
     *
     * @param browserId 浏览器窗口句柄
     * @return 返回opener窗口句柄
     */
    public static native long getOpenerWindowHandle(final long browserId);

    /**
     * 获取窗口的创建方式
     *
     * @param browserId 浏览器句柄
     * @return 返回 true 为js的 window.open 方式
     */
    public static native boolean isNoManaged(final long browserId);

    /**
     * 返回当前窗口的document对象是否存在
     *
     * @param browserId 浏览器句柄
     * @return 是否存在document对象
     */
    public static native boolean hasDocument(final long browserId);

    /**
     * 是否是弹出窗口
     *
     * @param browserId 浏览器句柄
     * @return 返回true 为弹出窗口
     */
    public static native boolean isPopup(final long browserId);

    /**
     * 打开开发者工具
     *
     * @param browserId 浏览器句柄
     */
    public static native void showDevTools(final long browserId);

    /**
     * 消息迭代，用于非阻塞任务执行
     */
    public static native void doMessageLoopWork();

    /**
     * 阻塞方式运行消息
     */
    public static native void runMessageLoop();

    /**
     * 获取cef版本信息
     *
     * @return CefVersion对象
     */
    public static native CefVersion getVersion();

    /**
     * 设置窗口加载句柄
     *
     * @param loadHandler 加载句柄
     */
    public static native void setLoadHandler(LoadHandler loadHandler);

    /**
     * 设置图形渲染句柄
     *
     * @param renderHandler 渲染句柄
     */
    public static native void setRenderHandler(RenderHandler renderHandler);

    /**
     * 设置js查询句柄
     *
     * @param messageRouterHandler 路由句柄
     */
    public static native void setMessageRouterHandler(MessageRouterHandler messageRouterHandler);

    /**
     * 设置显示句柄
     *
     * @param displayHandler 显示句柄
     */
    public static native void setDisplayHandler(DisplayHandler displayHandler);

    /**
     * 设置请求句柄
     *
     * @param resourceHandler 资源请求句柄
     */
    public static native void setResourceHandler(ResourceHandler resourceHandler);

    /**
     * 设置右键菜单句柄
     *
     * @param contextMenuHandler 右键菜单句柄
     */
    public static native void setContextMenuHandler(ContextMenuHandler contextMenuHandler);

    /**
     * 设置下载句柄
     *
     * @param downloadHandler 下载句柄
     */
    public static native void setDownloadHandler(DownloadHandler downloadHandler);

    /**
     * 设置生命周期句柄
     *
     * @param lifeSpanHandler 生命周期句柄
     */
    public static native void setLifeSpanHandler(LifeSpanHandler lifeSpanHandler);

    /**
     * 设置url请求句柄
     *
     * @param requestHandler url请求句柄
     */
    public static native void setRequestHandler(RequestHandler requestHandler);

    /**
     * 设置缩放级别
     *
     * @param browserId 浏览器句柄
     * @param factor    缩放级别
     */
    public static native void setZoomLevel(final long browserId, final double factor);

    /**
     * 导航到一个URL，适用于加载一般资源
     *
     * @param browserId 浏览器句柄
     * @param url       目标url
     */
    public static native void loadUrl(final long browserId, final String url);

    /**
     * 执行JavaScript脚本，可在强制在浏览器引擎中执行js脚本
     *
     * @param browserId 浏览器句柄
     * @param code      javascript代码
     */
    public static native void executeJavaScript(final long browserId, final String code);

    /**
     * 注入CSS样式
     *
     * @param browserId 浏览器句柄
     * @param code      css代码
     */
    public static native void addCss(final long browserId, final String code);

    /**
     * 加载一段html文本，使用该接口时，load handlers 的 old_url 为空
     *
     * @param browserId 浏览器句柄
     * @param code      html代码
     * @param url       页面地址
     */
    public static native void loadString(final long browserId, final String code, final String url);

    /**
     * 重新加载页面
     *
     * @param browserId 浏览器句柄
     */
    public static native void reload(final long browserId);

    /**
     * 忽略缓存重新加载页面
     *
     * @param browserId 浏览器句柄
     */
    public static native void reloadIgnoreCache(final long browserId);

    /**
     * 页面前进
     *
     * @param browserId 浏览器句柄
     */
    public static native void goForward(final long browserId);

    /**
     * 页面回退
     *
     * @param browserId 浏览器句柄
     */
    public static native void goBack(final long browserId);

    /**
     * 停止页面加载
     *
     * @param browserId 浏览器句柄
     */
    public static native void stopLoad(final long browserId);

    /**
     * Get the main frame object.
     *
     * @param browserId 浏览器句柄
     * @return 主窗口
     */
    public static native long getMainFrame(final long browserId);

    /**
     * Get the URL currently being displayed in the main frame.
     *
     * @param browserId 浏览器句柄
     * @return 主窗口的url
     */
    public static native String getMainFrameUrl(final long browserId);

    /**
     * 调整浏览器窗口大小
     *
     * @param browserId 浏览器句柄
     * @param width     宽度
     * @param height    高度
     */
    public static native void resize(final long browserId, final int width, final int height);

    /**
     * 发送点击事件
     *
     * @param browserId 浏览器句柄
     * @param x         x
     * @param y         y
     * @param button    按钮 none : 0 left : 1 middle : 2 right :3
     * @param isUp      是否弹起
     */
    public static native void sendMouseClickEvent(final long browserId, final int x, final int y, final int button, final boolean isUp);

    /**
     * 发送鼠标移动事件
     *
     * @param browserId 浏览器句柄
     * @param x         x
     * @param y         y
     * @param button    按钮 none : 0 left : 1 middle : 2 right :3
     * @param isUp      是否弹起
     */
    public static native void sendMouseMoveEvent(final long browserId, final int x, final int y, final int button, final boolean isUp);

    /**
     * 发送鼠标滚轮事件
     *
     * @param browserId   浏览器句柄
     * @param x           x
     * @param y           y
     * @param deltaX      水平移动距离
     * @param deltaY      垂直移动距离
     */
    public static native void sendMouseWheelEvent(final long browserId, final int x, final int y, final int deltaX, final int deltaY);

    /**
     * 进入拖拽区域
     * @param browserId 浏览器句柄
     * @param x x 坐标
     * @param y y 坐标
     * @param files 文件列表
     */
    public static native void dragTargetDragEnter(final long browserId, final int x, final int y, String files);

    /**
     * 拖拽中
     * @param browserId 浏览器句柄
     * @param x x 坐标
     * @param y y 坐标
     */
    public static native void dragTargetDragOver(final long browserId, final int x, final int y);

    /**
     * 拖拽释放
     * @param browserId 浏览器句柄
     * @param x x 坐标
     * @param y y 坐标
     */
    public static native void dragTargetDrop(final long browserId, final int x, final int y);

    /**
     * 发送键盘事件
     *
     * @param browserId      浏览器句柄
     * @param type           0:键盘按键, 1:键盘字符
     * @param modifiers      按键事件修饰符, 如左键 右键 shift alt ctrl command
     * @param windowsKeyCode 键值
     * @param nativeKeyCode  本地键值
     * @param isSystem       是内部事件或者系统事件
     */
    public static native void sendKeyEvent(final long browserId, final int type, final int modifiers, final int windowsKeyCode, final int nativeKeyCode, final boolean isSystem);

    /**
     * java调用查询回调接口
     * @param queryId   查询id
     * @param value     查询结果
     */
    public static native void javaQuerySuccess(final long queryId, final String value);

    /**
     * java调用查询回调接口
     * @param queryId   查询id
     * @param errCode   错误码
     * @param errMsg    错误信息
     */
    public static native void javaQueryFailure(final long queryId, final int errCode, final String errMsg);

}
