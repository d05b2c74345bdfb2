/*
 * Wraps one native browser, reached through its view's browser id, in a JavaFX-style engine API
 * that loads pages, runs scripts and exposes title, location and load state as observable
 * properties. The constructor registers adapters on handlers obtained from ChromeCore; each
 * adapter is tagged with the view's browser id and updates this engine's properties, its
 * LoadWorker state or its navigation flags. Navigation calls pass the browser id to CefLib and
 * most of them check for the JavaFX thread. evaluateScript pairs with the internal javaQuery
 * adapter through a random id map to get values back. dispose clears the view and removes every
 * adapter this engine holds.
 */
package com.prirarix.jfxcef.web;

import com.google.gson.Gson;
import com.prirarix.jfxcef.jni.CefLib;
import com.prirarix.jfxcef.jni.handler.DisplayHandler;
import com.prirarix.jfxcef.jni.handler.DownloadHandler;
import com.prirarix.jfxcef.jni.handler.LifeSpanHandler;
import com.prirarix.jfxcef.jni.handler.LoadHandler;
import com.prirarix.jfxcef.jni.handler.MessageRouterHandler;
import com.prirarix.jfxcef.jni.handler.RequestHandler;
import com.prirarix.jfxcef.util.JavaFxUtils;
import com.prirarix.jfxcef.web.event.display.AddressChangeEvent;
import com.prirarix.jfxcef.web.event.display.AddressChangeEventAdapter;
import com.prirarix.jfxcef.web.event.display.ConsoleEventAdapter;
import com.prirarix.jfxcef.web.event.display.FullScreenEventAdapter;
import com.prirarix.jfxcef.web.event.display.TitleChangeEvent;
import com.prirarix.jfxcef.web.event.display.TitleChangeEventAdapter;
import com.prirarix.jfxcef.web.event.downlaad.DownloadEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryCanceledEventAdapter;
import com.prirarix.jfxcef.web.event.js.JavaQueryEvent;
import com.prirarix.jfxcef.web.event.js.JavaQueryEventAdapter;
import com.prirarix.jfxcef.web.event.js.JsReturnValueListener;
import com.prirarix.jfxcef.web.event.lifespan.PopupEventAdapter;
import com.prirarix.jfxcef.web.event.load.LoadEvent;
import com.prirarix.jfxcef.web.event.load.LoadEventAdapter;
import com.prirarix.jfxcef.web.event.load.LoadingStateChangeEvent;
import com.prirarix.jfxcef.web.event.load.LoadingStateChangeEventAdapter;
import com.prirarix.jfxcef.web.event.request.BrowserEventAdapter;
import com.prirarix.jfxcef.web.interfaces.IChromeWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Worker;
import javafx.scene.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeWebEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeWebEngine.class);
    /**
     * Source of the ids that link an evaluateScript call to its reply; nextInt can return negative
     * ids, and the reply parser accepts them through Integer.parseInt.
     */
    private static final Random RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();
    /**
     * Its state is driven only by the load adapter, so observers of getLoadWorker see the native
     * load events as Worker states.
     */
    private final LoadWorker loadWorker = new LoadWorker();
    /**
     * These three flags hold the last values reported by the loading-state adapter and are not
     * changed anywhere else in this class.
     */
    protected boolean isLoading;
    protected boolean canGoBack;
    protected boolean canGoForward;
    /**
     * Every native call reads its browser id from here, so it must be set before any adapter is
     * created or any call is made.
     */
    protected IChromeWebView webView;
    private LoadingStateChangeEventAdapter loadingStateChangeEventAdapter;
    private LoadEventAdapter loadEventAdapter;
    private JavaQueryEventAdapter javaQueryEventAdapter;
    private JavaQueryCanceledEventAdapter javaQueryCanceledEventAdapter;
    private ConsoleEventAdapter consoleEventAdapter;
    private TitleChangeEventAdapter titleChangeEventAdapter;
    private AddressChangeEventAdapter addressChangeEventAdapter;
    private FullScreenEventAdapter fullScreenEventAdapter;
    private DownloadEventAdapter downloadEventAdapter;
    private BrowserEventAdapter browserEventAdapter;
    private PopupEventAdapter popupEventAdapter;
    /**
     * Internal adapter that answers the setReturnValue requests sent by evaluateScript; it is kept
     * apart from javaQueryEventAdapter so a user listener can be replaced without losing return
     * values.
     */
    private JavaQueryEventAdapter queryEventAdapter;
    /**
     * Pending evaluateScript listeners keyed by their reply id; an entry is removed when its reply
     * arrives, and a reply with no entry is only logged.
     */
    private final Map<Integer, JsReturnValueListener<?>> jsReturnValueListenerMap =
            new HashMap<Integer, JsReturnValueListener<?>>();
    /**
     * Written by the address-change adapter and exposed read-only through locationProperty; the
     * title wrapper below works the same way with title-change events.
     */
    private final ReadOnlyStringWrapper location = new ReadOnlyStringWrapper(this, "location");
    private final ReadOnlyStringWrapper title = new ReadOnlyStringWrapper(this, "title");

    /**
     * Registration runs after webView is assigned because each add method reads the browser id to
     * tag its adapter.
     */
    public ChromeWebEngine(IChromeWebView webView) {
        this.webView = webView;
        addLoadListener();
        addLoadingStateChangeListener();
        addDisplayListeners();
        addJsReturnValueListener();
    }

    /**
     * Only the state and cancel members of the returned worker carry behavior; the other members
     * return zero, false or null.
     */
    public Worker<Void> getLoadWorker() {
        return loadWorker;
    }

    public void load(String url) {
        load(url, false);
    }

    /**
     * jar: and platform: prefixes are rewritten to http or https hosts by adjustUrl; the cursor is
     * reset after the native call is issued.
     */
    public void load(String url, boolean isSecure) {
        JavaFxUtils.checkFxUserThread();
        String newURL = adjustUrl(url, isSecure);
        CefLib.loadUrl(webView.getBrowserId(), newURL);
        webView.setCursor(Cursor.DEFAULT);
    }

    public void loadContent(String html) {
        JavaFxUtils.checkFxUserThread();
        // UTF-8 bytes are Base64-encoded so the HTML can travel inside a data URL without escaping
        // its quotes, spaces or markup.
        String base64Str = Base64.getMimeEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
        String dataUrl = "data:text/html;charset=utf-8;base64," + base64Str;
        CefLib.loadUrl(webView.getBrowserId(), dataUrl);
        webView.setCursor(Cursor.DEFAULT);
    }

    public void reload() {
        JavaFxUtils.checkFxUserThread();
        CefLib.reload(webView.getBrowserId());
        webView.setCursor(Cursor.DEFAULT);
    }

    /**
     * Whether a step is possible can be read from canGoForward and canGoBack, which the
     * loading-state adapter keeps current.
     */
    public void goForward() {
        JavaFxUtils.checkFxUserThread();
        CefLib.goForward(webView.getBrowserId());
    }

    public void goBack() {
        JavaFxUtils.checkFxUserThread();
        CefLib.goBack(webView.getBrowserId());
    }

    /**
     * Fire-and-forget: no value comes back, and unlike the navigation methods there is no FX
     * thread check.
     */
    public void executeScript(final String script) {
        CefLib.executeJavaScript(webView.getBrowserId(), script);
    }

    /**
     * The listener is stored before the script runs so the reply handled by
     * addJsReturnValueListener can find it by id; the value is later converted to the listener's
     * type argument by handleReturnValue.
     */
    public void evaluateScript(final String script, JsReturnValueListener<?> returnValueListener) {
        Integer returnId = RANDOM.nextInt();
        jsReturnValueListenerMap.put(returnId, returnValueListener);

        // The built script evaluates the given code, wraps the result with its id, and sends it
        // back through window.javaQuery as method setReturnValue. That reply is what the adapter
        // of addJsReturnValueListener handles. The code goes to eval as a JSON string literal, so
        // its quotes, backslashes and line breaks stay as they are.
        String newScript = new StringBuilder().append("var return_value = eval(")
                .append(GSON.toJson(script)).append(");")
                .append("data = {")
                .append("id: ").append(returnId).append(",\n")
                .append("value: ").append("return_value").append("\n")
                .append("};\n")
                .append("var request = 'method=setReturnValue,params=' + JSON.stringify(data);\n")
                .append("window.javaQuery({\n")
                .append("request: request,\n")
                .append("onSuccess: function (message) {}\n")
                .append("});").toString();

        executeScript(newScript);
    }

    /**
     * Completes a pending javaQuery request so the page's onSuccess callback runs with the given
     * response.
     */
    public void javaQuerySuccess(long queryId, String response) {
        JavaFxUtils.checkFxUserThread();
        CefLib.javaQuerySuccess(queryId, response);
    }

    public void javaQueryFailure(long queryId, int errorCode, String errorMessage) {
        JavaFxUtils.checkFxUserThread();
        CefLib.javaQueryFailure(queryId, errorCode, errorMessage);
    }

    /**
     * Replaces any earlier listener on the shared router handler, tags the new one with this
     * browser id and keeps it so removeListeners can unregister it; the other set methods follow
     * the same pattern.
     */
    public void setJavaQueryListener(JavaQueryEventAdapter listener) {
        MessageRouterHandler routerHandler = ChromeCore.getMessageRouterHandler();
        if (javaQueryEventAdapter != null) {
            routerHandler.removeJavaQueryEventListener(javaQueryEventAdapter);
        }
        listener.setBrowserId(webView.getBrowserId());
        routerHandler.addJavaQueryEventListener(listener);
        javaQueryEventAdapter = listener;
    }

    public void setJavaQueryCanceledListener(JavaQueryCanceledEventAdapter listener) {
        MessageRouterHandler routerHandler = ChromeCore.getMessageRouterHandler();
        if (javaQueryCanceledEventAdapter != null) {
            routerHandler.removeJavaQueryCanceledEventListener(javaQueryCanceledEventAdapter);
        }
        listener.setBrowserId(webView.getBrowserId());
        routerHandler.addJaveQueryCanceledEventListener(listener);
        javaQueryCanceledEventAdapter = listener;
    }

    public void setConsoleListener(ConsoleEventAdapter listener) {
        DisplayHandler displayHandler = ChromeCore.getDisplayHandler();
        if (consoleEventAdapter != null) {
            displayHandler.removeConsoleEventListener(consoleEventAdapter);
        }
        listener.setBrowserId(webView.getBrowserId());
        displayHandler.addConsoleEventListener(listener);
        consoleEventAdapter = listener;
    }

    public void setFullScreenListener(FullScreenEventAdapter listener) {
        DisplayHandler displayHandler = ChromeCore.getDisplayHandler();
        if (fullScreenEventAdapter != null) {
            displayHandler.removeFullScreenEventListener(fullScreenEventAdapter);
        }
        listener.setBrowserId(webView.getBrowserId());
        displayHandler.addFullScreenEventListener(listener);
        fullScreenEventAdapter = listener;
    }

    /**
     * Here the removal and addition depend on the handler being present rather than on an earlier
     * listener, and the new listener is stored even when the handler is absent.
     */
    public void setDownloadListener(DownloadEventAdapter listener) {
        DownloadHandler downloadHandler = ChromeCore.getDownloadHandler();
        if (downloadHandler != null) {
            downloadHandler.removeDownloadEventListener(downloadEventAdapter);
            downloadHandler.addDownloadEventListener(listener);
        }
        listener.setBrowserId(webView.getBrowserId());
        downloadEventAdapter = listener;
    }

    public void setBrowserListener(BrowserEventAdapter listener) {
        RequestHandler requestHandler = ChromeCore.getRequestHandler();
        if (browserEventAdapter != null) {
            requestHandler.removeBrowserEventListener(browserEventAdapter);
        }
        listener.setBrowserId(webView.getBrowserId());
        requestHandler.addBrowserEventListener(listener);
        browserEventAdapter = listener;
    }

    public void setPopupListener(PopupEventAdapter listener) {
        LifeSpanHandler lifeSpanHandler = ChromeCore.getLifeSpanHandler();
        if (popupEventAdapter != null) {
            lifeSpanHandler.removePopupEventListener(popupEventAdapter);
        }
        listener.setBrowserId(webView.getBrowserId());
        lifeSpanHandler.addPopupEventListener(listener);
        popupEventAdapter = listener;
    }

    public void showDevTools() {
        CefLib.showDevTools(webView.getBrowserId());
    }

    public ReadOnlyStringProperty locationProperty() {
        return location.getReadOnlyProperty();
    }

    public String getLocation() {
        return location.getValue();
    }

    /**
     * Holds whatever the last title-change event reported for this browser.
     */
    public final String  getTitle() {
        return title.getValue();
    }

    public final ReadOnlyStringProperty titleProperty() {
        return title.getReadOnlyProperty();
    }

    /**
     * A data: URL is used as given; any other URL is fetched and turned into a Base64 data URL, so
     * the page does not need to reach the stylesheet's origin.
     */
    public void setUserStyleSheetLocation(String cssUrl) {
        String newUrl = "";
        String dataScheme = "data:";
        if (cssUrl.startsWith(dataScheme)) {
            newUrl = cssUrl;
        } else {
            try {
                newUrl = parseToDataUrl(cssUrl);
            } catch (Exception exp) {
                LOGGER.error("转换错误, url:{}", cssUrl);
            }
        }
        // The script adds a stylesheet link to the page head; CefLib.addCss receives the whole
        // script, not the CSS text.
        String script = String.format("var head = document.getElementsByTagName('head')[0];\n" +
                "        var link = document.createElement('link');\n" +
                "        link.type='text/css';\n" +
                "        link.rel = 'stylesheet';\n" +
                "        link.href = \"%s\";\n" +
                "        head.appendChild(link);\n", newUrl);
        CefLib.addCss(webView.getBrowserId(), script);
    }

    /**
     * removeListeners does not read webView, so clearing the view first does not stop the adapters
     * from being removed.
     */
    protected void dispose() {
        webView = null;
        removeListeners();
    }

    private String adjustUrl(String url, boolean isSecure) {
        String jarPrefix = "jar:";
        String platformPrefix = "platform:";
        String newURL = "";
        if (url.startsWith(jarPrefix)) {
            if (isSecure) {
                newURL = "https://jar/" + url.substring(4);
            } else {
                newURL = "http://jar/" + url.substring(4);
            }
        } else if (url.startsWith(platformPrefix)) {
            if (isSecure) {
                newURL = "https://platform/" + url.substring(10);
            } else {
                newURL = "http://platform/" + url.substring(10);
            }
        } else {
            newURL = url;
        }
        return newURL;
    }

    /**
     * Both adapters write straight into the JavaFX wrappers, which is how titleProperty and
     * locationProperty follow the page.
     */
    private void addDisplayListeners() {
        DisplayHandler displayHandler = ChromeCore.getDisplayHandler();
        titleChangeEventAdapter = new TitleChangeEventAdapter() {
            @Override
            public void handle(TitleChangeEvent event) {
                title.set(event.getTitle());
            }
        };
        titleChangeEventAdapter.setBrowserId(webView.getBrowserId());
        displayHandler.addTitleChangeEventListener(titleChangeEventAdapter);

        addressChangeEventAdapter = new AddressChangeEventAdapter() {
            @Override
            public void handle(AddressChangeEvent event) {
                location.set(event.getUrl());
            }
        };
        addressChangeEventAdapter.setBrowserId(webView.getBrowserId());
        displayHandler.addAddressChangeEventListener(addressChangeEventAdapter);
    }

    /**
     * On each load event the adapter reapplies the view's zoom when a load succeeds, then copies
     * the event's state into the LoadWorker.
     */
    private void addLoadListener() {
        LoadHandler loadHandler = ChromeCore.getLoadHandler();
        loadEventAdapter = new LoadEventAdapter() {
            @Override
            public void handle(LoadEvent event) {
                if (event.getState() == Worker.State.SUCCEEDED) {
                    // The view's zoom factor is turned into a logarithmic level with base 1.2: a
                    // factor of 1.44 gives level 2 and a factor of 1.0 gives level 0.
                    double zoomLevel = Math.log(webView.getZoom())/Math.log(1.2);
                    CefLib.setZoomLevel(webView.getBrowserId(), zoomLevel);
                }
                loadWorker.state.set(event.getState());
            }
        };
        loadEventAdapter.setBrowserId(webView.getBrowserId());
        loadHandler.addLoadEventListener(loadEventAdapter);
    }

    /**
     * The adapter copies the event's three flags into the fields isLoading, canGoBack and
     * canGoForward each time the loading state changes.
     */
    private void addLoadingStateChangeListener() {
        LoadHandler loadHandler = ChromeCore.getLoadHandler();

        loadingStateChangeEventAdapter = new LoadingStateChangeEventAdapter() {
            @Override
            public void handle(LoadingStateChangeEvent event) {
                isLoading = event.isLoading();
                canGoBack = event.isCanGoBack();
                canGoForward = event.isCanGoForward();
            }
        };
        loadingStateChangeEventAdapter.setBrowserId(webView.getBrowserId());
        loadHandler.addLoadingStateChangeEventListener(loadingStateChangeEventAdapter);
    }

    /**
     * Only setReturnValue requests are handled and consumed; any other method is ignored here and
     * left for other listeners on the router handler.
     */
    private void addJsReturnValueListener() {
        queryEventAdapter = new JavaQueryEventAdapter() {
            @Override
            public void handle(JavaQueryEvent event) {
                if (event.getRequestMethod().equals(JavaQueryEvent.METHOD_SET_RETURN_VALUE)) {
                    String data = event.getRequestParams();
                    LOGGER.debug("request data = {}", data);

                    int returnId;
                    String rawValue;
                    try {
                        // The params arrive as the JSON text {"id":<id>,"value":<value>}, with id
                        // first because the script of evaluateScript builds the object in that
                        // order. Only the first comma is used as the separator, so commas inside the
                        // value are kept.
                        int commaIndex = data.indexOf(',');
                        String idPart = data.substring(0, commaIndex);
                        int idColonIndex = idPart.indexOf(':');
                        String id = idPart.substring(idColonIndex + 1);
                        returnId = Integer.parseInt(id);


                        // Example: for {"id":-7,"value":3.5} the id part gives -7 and rawValue is
                        // 3.5 with the closing brace cut off; for a string value such as "abc",
                        // rawValue keeps its JSON quotes.
                        String valuePart = data.substring(commaIndex + 1);
                        int valueColonIndex = valuePart.indexOf(':');
                        rawValue = valuePart.substring(valueColonIndex + 1, valuePart.length() - 1);
                    } catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException exp) {
                        // A malformed reply fails the page's query with code -1 and is consumed,
                        // so no listener is looked up.
                        LOGGER.warn("返回值格式错误, data:{}", data);
                        javaQueryFailure(event.getQueryId(), -1, "invalid params");
                        event.consume();
                        return;
                    }

                    // The page is answered before the listener runs, so a failing conversion in
                    // handleReturnValue does not leave the query pending.
                    javaQuerySuccess(event.getQueryId(), "");


                    // Removing the entry rather than reading it means each id is served at most
                    // once; a repeated reply finds nothing and is logged.
                    JsReturnValueListener<?> returnValueListener = jsReturnValueListenerMap.remove(returnId);
                    if (returnValueListener != null) {
                        handleReturnValue(returnValueListener, rawValue);
                    } else {
                        LOGGER.warn("未找到返回值监听器, id:{}", returnId);
                    }

                    event.consume();
                }
            }
        };
        queryEventAdapter.setBrowserId(webView.getBrowserId());
        ChromeCore.getMessageRouterHandler().addJavaQueryEventListener(queryEventAdapter);
    }

    /**
     * The conversion target is read by reflection from the listener class's first generic
     * interface, so it works when that class directly implements JsReturnValueListener with a
     * concrete type argument.
     */
    @SuppressWarnings("unchecked")
    private void handleReturnValue(JsReturnValueListener returnValueListener, String rawValue) {
        Object result = null;

        try {
            // If the first interface is not parameterized, or the class has none, the cast or
            // index throws; the catch logs it and the listener receives null.
            ParameterizedType type = (ParameterizedType) returnValueListener.getClass().getGenericInterfaces()[0];

            // Boxed number types are matched by their exact class name and parsed from the raw
            // text, so a value of 3.5 sent to an Integer listener fails parsing and yields null.
            String typeName = type.getActualTypeArguments()[0].getTypeName();
            if (Integer.class.getName().equals(typeName)) {
                result = Integer.valueOf(rawValue);
            } else if (Byte.class.getName().equals(typeName)) {
                result = Byte.valueOf(rawValue);
            } else if (Short.class.getName().equals(typeName)) {
                result = Short.valueOf(rawValue);
            } else if (Long.class.getName().equals(typeName)) {
                result = Long.valueOf(rawValue);
            } else if (Float.class.getName().equals(typeName)) {
                result = Float.valueOf(rawValue);
            } else if (Double.class.getName().equals(typeName)) {
                result = Double.valueOf(rawValue);
            } else if (String.class.getName().equals(typeName)) {
                result = rawValue;
            } else {
                // Any other type is loaded by name and built from the raw JSON with Gson.
                Class<?> clazz = Class.forName(typeName);
                result = GSON.fromJson(rawValue, clazz);
            }
        } catch (Exception exp) {
            LOGGER.error("转换返回值失败", exp);
        }

        // Called even after a conversion error, in which case the listener gets null.
        returnValueListener.onReturnValue(result);
    }

    /**
     * Each adapter is unregistered from the handler it was added to; null checks skip listeners
     * that were never set.
     */
    private void removeListeners() {
        LoadHandler loadHandler = ChromeCore.getLoadHandler();
        if (loadEventAdapter != null) {
            loadHandler.removeLoadEventListener(loadEventAdapter);
        }
        if (loadingStateChangeEventAdapter != null) {
            loadHandler.removeLoadingStateChangeEventListener(loadingStateChangeEventAdapter);
        }
        if (javaQueryEventAdapter != null) {
            ChromeCore.getMessageRouterHandler().removeJavaQueryEventListener(javaQueryEventAdapter);
        }
        if (javaQueryCanceledEventAdapter != null) {
            ChromeCore.getMessageRouterHandler().removeJavaQueryCanceledEventListener(javaQueryCanceledEventAdapter);
        }
        if (queryEventAdapter != null) {
            ChromeCore.getMessageRouterHandler().removeJavaQueryEventListener(queryEventAdapter);
        }
        if (consoleEventAdapter != null) {
            ChromeCore.getDisplayHandler().removeConsoleEventListener(consoleEventAdapter);
        }
        if (titleChangeEventAdapter != null) {
            ChromeCore.getDisplayHandler().removeTitleChangeEventListener(titleChangeEventAdapter);
        }
        if (addressChangeEventAdapter != null) {
            ChromeCore.getDisplayHandler().removeAddressChangeEventListener(addressChangeEventAdapter);
        }
        if (fullScreenEventAdapter != null) {
            ChromeCore.getDisplayHandler().removeFullScreenEventListener(fullScreenEventAdapter);
        }
        if (browserEventAdapter != null) {
            ChromeCore.getRequestHandler().removeBrowserEventListener(browserEventAdapter);
        }
        if (popupEventAdapter != null) {
            ChromeCore.getLifeSpanHandler().removePopupEventListener(popupEventAdapter);
        }
        if (downloadEventAdapter != null) {
            ChromeCore.getDownloadHandler().removeDownloadEventListener(downloadEventAdapter);
        }
    }

    /**
     * Reads the whole resource into memory in 1024-byte chunks and returns it as a text/css Base64
     * data URL; any I/O error propagates to setUserStyleSheetLocation.
     */
    private String parseToDataUrl(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        URLConnection urlConnection = url.openConnection();

        byte[] bytes = null;
        try (InputStream inputStream = urlConnection.getInputStream()) {

            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                bytes = outputStream.toByteArray();
            }
        }

        // The basic encoder emits one unbroken line, which can be placed directly inside the href
        // quotes of the injected script.
        String base64Str = Base64.getEncoder().encodeToString(bytes);
        String newUrl = "data:text/css;charset=utf-8;base64," + base64Str;
        LOGGER.debug("parseToDataUrl, oldUrl:{},  newUrl:{}", urlStr, newUrl);
        return newUrl;
    }


    /**
     * Adapts native load events to the JavaFX Worker interface so callers can watch a load the way
     * they would with a JavaFX web engine.
     */
    private class LoadWorker implements Worker<Void> {
        /**
         * Starts as READY and changes only when the load adapter sets a new state.
         */
        private final ReadOnlyObjectWrapper<State> state =
                new ReadOnlyObjectWrapper<Worker.State>(this, "state", State.READY);

        @Override
        public State getState() {
            return state.get();
        }

        @Override
        public ReadOnlyObjectProperty<State> stateProperty() {
            return state.getReadOnlyProperty();
        }

        @Override
        public Void getValue() {
            return null;
        }

        @Override
        public ReadOnlyObjectProperty<Void> valueProperty() {
            return null;
        }

        @Override
        public Throwable getException() {
            return null;
        }

        @Override
        public ReadOnlyObjectProperty<Throwable> exceptionProperty() {
            return null;
        }

        @Override
        public double getWorkDone() {
            return 0;
        }

        @Override
        public ReadOnlyDoubleProperty workDoneProperty() {
            return null;
        }

        @Override
        public double getTotalWork() {
            return 0;
        }

        @Override
        public ReadOnlyDoubleProperty totalWorkProperty() {
            return null;
        }

        @Override
        public double getProgress() {
            return 0;
        }

        @Override
        public ReadOnlyDoubleProperty progressProperty() {
            return null;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public ReadOnlyBooleanProperty runningProperty() {
            return null;
        }

        @Override
        public String getMessage() {
            return null;
        }

        @Override
        public ReadOnlyStringProperty messageProperty() {
            return null;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public ReadOnlyStringProperty titleProperty() {
            return null;
        }

        @Override
        public boolean cancel() {
            // Stops the current native load and always reports success; the state changes only if
            // a later load event arrives.
            JavaFxUtils.checkFxUserThread();
            CefLib.stopLoad(webView.getBrowserId());
            return true;
        }
    }
}
