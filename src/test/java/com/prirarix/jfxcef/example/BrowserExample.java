package com.prirarix.jfxcef.example;

import com.prirarix.jfxcef.web.ChromeCore;
import com.prirarix.jfxcef.web.ChromeWebView;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Shows one page in a window: {@code BrowserExample [url]} (default jfxcef://blank).
 */
public class BrowserExample extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        ChromeCore.init();
        // Only the first raw argument is used; any further ones are ignored.
        String url = getParameters().getRaw().isEmpty() ? "jfxcef://blank" : getParameters().getRaw().get(0);
        // ChromeCore.init() starts the engine in a Platform.runLater of its own, which runs first.
        Platform.runLater(() -> {
            ChromeWebView view = new ChromeWebView();
            // The binding keeps the window title in step with the page title.
            stage.titleProperty().bind(view.getEngine().titleProperty());
            stage.setScene(new Scene(view, 800, 600));
            // Closing the window disposes the view first, then ChromeCore, and only then exits the
            // platform.
            stage.setOnHidden(event -> {
                view.dispose();
                ChromeCore.dispose();
                Platform.exit();
            });
            stage.show();
            view.getEngine().load(url);
        });
    }
}
