/*
 * Supplies tree-table rows whose skin runs the standard layout first and then moves the disclosure
 * triangle so that it sits vertically centered in the row's height.
 */
package com.js.usongmanage.library;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.skin.TreeTableRowSkin;

/** Keeps a disclosure triangle vertically centered in its tree row. */
class AlignedTreeTableRow extends TreeTableRow<LibraryNode> {
    AlignedTreeTableRow(ProjectLibraryPane pane) {}

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TreeTableRowSkin<>(this) {
            @Override
            protected void layoutChildren(double x, double y, double width, double height) {
                super.layoutChildren(x, y, width, height);
                Node disclosure = getSkinnable().getDisclosureNode();
                // Skips the step when there is no disclosure node, when it is hidden, or when it
                // is not a direct child of the row, because its layoutY would then be measured
                // against another parent.
                if (disclosure == null || !disclosure.isVisible() || disclosure.getParent() != getSkinnable()) return;

                Bounds bounds = disclosure.getLayoutBounds();
                double centeredY = snapPositionY(y + (height - bounds.getHeight()) / 2);
                // Subtracting minY puts the visible top, not the origin, at centeredY: with height
                // 30, bounds height 10 and minY -2, centeredY is 10 and layoutY becomes 12.
                disclosure.setLayoutY(centeredY - bounds.getMinY());
            }
        };
    }
}
