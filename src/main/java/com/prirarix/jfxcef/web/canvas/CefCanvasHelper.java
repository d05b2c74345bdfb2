package com.prirarix.jfxcef.web.canvas;

import com.sun.javafx.scene.canvas.CanvasHelper;
import com.sun.javafx.sg.prism.NGNode;

import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.canvas.Canvas;

/**
 * JavaFX 9 and later create and update a node's peer through its helper instead of the node's
 * impl_createPeer/impl_updatePeer overrides; this helper hands both on to the canvas's own
 * methods, after Canvas's own peer update.
 */
public class CefCanvasHelper extends CanvasHelper {

  private final Supplier<NGNode> peerFactory;

  private final Runnable peerUpdater;

  public CefCanvasHelper(Canvas canvas, Supplier<NGNode> peerFactory, Runnable peerUpdater) {
    this.peerFactory = peerFactory;
    this.peerUpdater = peerUpdater;
    // The fields are assigned before the helper is registered for the canvas, so the peer calls
    // that now route here find them set.
    setHelper(canvas, this);
  }

  @Override
  protected NGNode createPeerImpl(Node node) {
    // The factory's node becomes the canvas peer in place of the one Canvas builds; super is not
    // called here.
    return peerFactory.get();
  }

  @Override
  protected void updatePeerImpl(Node node) {
    super.updatePeerImpl(node);
    peerUpdater.run();
  }
}
