/*
 * Replaces the default tree cell layout only for the disclosure node. After the normal layout it
 * moves the disclosure node down so it sits vertically centred in the cell, snapped to the pixel
 * grid.
 */
package com.js.usongmanage.library;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.skin.TreeCellSkin;

public final class CenteredTreeCellSkin<T> extends TreeCellSkin<T> {
    public CenteredTreeCellSkin(TreeCell<T> control) { super(control); }
    @Override protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        Node disclosure = getSkinnable().getDisclosureNode();
        // The node is only moved while it is visible and still a direct child of this cell.
        if (disclosure != null && disclosure.isVisible() && disclosure.getParent() == getSkinnable()) {
            Bounds b = disclosure.getLayoutBounds();
            double centred = y + ((h - b.getHeight()) / 2);
            // The node's visual top is layoutY plus its bounds' minY, so minY is subtracted.
            // Example: h 24, arrow height 8 and y 0 give a top edge of 8.
            disclosure.setLayoutY(snapPositionY(centred) - b.getMinY());
        }
    }
}
