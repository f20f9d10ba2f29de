/*
 * A list/details split pane whose details side can be collapsed with a toggle. The divider
 * position is restored from user preferences when the pane is built and saved whenever the user
 * releases a divider drag. A stored position outside the open range 0 to 1 falls back to an even
 * split.
 */
package com.js.usongmanage.editor;

import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;

/** Persists the user-resized list/details proportion under the given key. */
public final class DetailsSplitPane extends SplitPane {
  public DetailsSplitPane(String key, Node list, Node details, ToggleButton toggle) {
    super(list, details);
    setDividerPosition(0, readPosition(key));
    DetailLayout.collapsibleSide(this, details, toggle, "Details");
    // Saving on mouse release stores only the final position of a drag and ignores position
    // changes caused by layout.
    addEventFilter(
        MouseEvent.MOUSE_RELEASED,
        event -> {
          // No divider exists while the details side is collapsed.
          if (getDividers().isEmpty()) {
            return;
          }
          Node node = event.getTarget() instanceof Node target ? target : null;
          // Walks up from the released node to see whether the release happened on a divider,
          // stopping at this pane so releases elsewhere are ignored.
          while (node != null && node != this) {
            if (node.getStyleClass().contains("split-pane-divider")) {
              double position = getDividerPositions()[0];
              try {
                Preferences.userNodeForPackage(DetailsSplitPane.class)
                    .putDouble(key, position);
              } catch (SecurityException _) {
                // A failed preference write must not interrupt resizing.
              }
              break;
            }
            node = node.getParent();
          }
        });
  }

  private static double readPosition(String key) {
    try {
      double position =
          Preferences.userNodeForPackage(DetailsSplitPane.class).getDouble(key, 0.5);
      // Example: a stored 0.0 or 1.3 gives 0.5, which keeps both sides visible.
      return position > 0 && position < 1 ? position : 0.5;
    } catch (SecurityException _) {
      return 0.5;
    }
  }
}
