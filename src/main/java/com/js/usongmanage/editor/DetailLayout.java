/*
 * Builds the styled JavaFX pieces that the editor workspaces share: page headers, footers, detail
 * cards and rows, search fields, column toggles, and buttons that collapse or resize panels. Every
 * helper is static and either returns a new node or rewires controls passed in. cardHeaderActions
 * expects the card shape that card produces, whose first child is the heading label. Column
 * visibility is kept in per-package user preferences, and TreeSearch compares names through the
 * normalization in searchKey.
 */
package com.js.usongmanage.editor;

import com.js.usongmanage.library.LibraryIcons;

import java.util.Locale;
import java.util.prefs.Preferences;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Shared layout helpers for the editor workspaces. */
public final class DetailLayout {
  private DetailLayout() {}

  public static HBox pageHeader(String title, Node... controls) {
    Label heading = new Label(title);
    heading.getStyleClass().add("library-title");
    HBox header = new HBox(10, heading);
    header.getChildren().addAll(controls);
    header.setAlignment(Pos.CENTER_LEFT);
    header.getStyleClass().add("workspace-header");
    return header;
  }

  public static HBox footer(Node status, Button... buttons) {
    HBox actionBar = new HBox();
    actionBar.getStyleClass().addAll("status-bar", "workspace-footer");
    actionBar.setAlignment(Pos.CENTER_LEFT);
    // Letting the status shrink to zero and grow without bound makes it absorb the leftover width,
    // so long status text is squeezed before any button is.
    if (status instanceof Region region) {
      region.setMinWidth(0);
      region.setMaxWidth(Double.MAX_VALUE);
    }
    actionBar.getChildren().add(status);
    HBox.setHgrow(status, Priority.ALWAYS);
    for (Button button : buttons) {
      // Buttons keep at least their preferred width so their captions are not truncated when the
      // bar narrows.
      button.setMinWidth(Region.USE_PREF_SIZE);
      actionBar.getChildren().add(button);
    }
    return actionBar;
  }

  public static void footerText(Label label) {
    // The label stays on one line and may shrink to nothing; the tooltip is bound to the label
    // text, so it still shows the full message when the label is clipped.
    label.setWrapText(false);
    label.setMinWidth(0);
    Tooltip tooltip = new Tooltip();
    tooltip.textProperty().bind(label.textProperty());
    label.setTooltip(tooltip);
  }

  public static Label key(String text) {
    Label label = new Label(text);
    label.getStyleClass().add("detail-key");
    return label;
  }

  public static TextField listSearch(String id, String prompt) {
    TextField search = new TextField();
    search.setId(id);
    search.setPromptText(prompt);
    search.setAccessibleText(prompt);
    search.setPrefColumnCount(15);
    search.setMaxWidth(180);
    // Escape clears a non-empty query and consumes the event; on an empty field the key passes
    // through to other handlers, such as one that closes a dialog.
    search.setOnKeyPressed(event -> {
      if (event.getCode() == KeyCode.ESCAPE && !search.getText().isEmpty()) {
        search.clear();
        event.consume();
      }
    });
    return search;
  }

  public static VBox searchableCard(String title, TextField search, Node... nodes) {
    VBox card = card(title, nodes);
    cardHeaderActions(card, search);
    return card;
  }

  public static void cardHeaderActions(VBox card, Node... actions) {
    // Assumes the card's first child is its heading, as card creates it; the heading moves into a
    // row with a growing spacer that pushes the actions to the right edge.
    Node heading = card.getChildren().removeFirst();
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox header = new HBox(8, heading, spacer);
    header.getChildren().addAll(actions);
    header.getStyleClass().add("card-heading-actions");
    header.setAlignment(Pos.CENTER_LEFT);
    card.getChildren().addFirst(header);
  }

  /**
   * Starts visible and falls back to true when nothing is stored; each later change is written
   * back under the given name in the preferences node of the owner's package.
   */
  public static BooleanProperty columnVisibility(Class<?> owner, String name) {
    SimpleBooleanProperty visible = new SimpleBooleanProperty(true);
    try {
      Preferences preferences = Preferences.userNodeForPackage(owner);
      visible.set(preferences.getBoolean(name, true));
      visible.addListener((obs, oldValue, newValue) -> {
        try {
          preferences.putBoolean(name, newValue);
        } catch (SecurityException _) {
          // A failed display preference must not affect library management.
        }
      });
    } catch (SecurityException _) {
      // Columns remain visible if preference access is denied.
    }
    return visible;
  }

  public static void addColumnOption(
      MenuButton menu, TableColumnBase<?, ?> column, BooleanProperty visible) {
    CheckMenuItem item = new CheckMenuItem(column.getText());
    // Either the menu item or the property can drive the state, but the column only follows the
    // property, so its visibility must not be set directly afterwards.
    item.selectedProperty().bindBidirectional(visible);
    column.visibleProperty().bind(visible);
    menu.getItems().add(item);
  }

  public static void collapsibleSide(
      SplitPane split, Node side, ToggleButton toggle, String sideName) {
    // Captured once so that a hidden side is reinserted at its old slot; side must already be an
    // item of split when this is called.
    final int sideIndex = split.getItems().indexOf(side);
    Tooltip tooltip = new Tooltip("Hide " + sideName);
    toggle.setTooltip(tooltip);
    toggle.accessibleTextProperty().bind(tooltip.textProperty());
    toggle.getStyleClass().add("library-toolbar-icon");
    var icon = Bindings.createObjectBinding(() -> {
      Node node = LibraryIcons.details(toggle.isSelected());
      // A side in the first slot gets a mirrored icon so that it points toward the left panel.
      if (sideIndex == 0) {
        node.setScaleX(-1);
      }
      return node;
    }, toggle.selectedProperty());
    toggle.graphicProperty().bind(icon);
    toggle.setOnAction(new EventHandler<>() {
      // Divider fraction saved when hiding, held per handler, so showing the side again restores
      // the user's split instead of a default.
      private double previousPosition;

      @Override
      public void handle(ActionEvent event) {
        if (toggle.isSelected()) {
          // Read before removal, because a split with a single item has no divider left to read.
          previousPosition = split.getDividerPositions()[0];
          split.getItems().remove(side);
          tooltip.setText("Show " + sideName);
        } else {
          split.getItems().add(sideIndex, side);
          split.setDividerPosition(0, previousPosition);
          tooltip.setText("Hide " + sideName);
        }
      }
    });
  }

  public static ToggleButton panelSizeToggle(String id, String panelName) {
    ToggleButton toggle = new ToggleButton();
    toggle.setId(id);
    toggle.getStyleClass().add("panel-size-toggle");
    toggle.graphicProperty()
        .bind(Bindings.createObjectBinding(
            () -> LibraryIcons.panelSize(toggle.isSelected()), toggle.selectedProperty()));
    Tooltip tooltip = new Tooltip();
    tooltip
        .textProperty()
        .bind(Bindings.when(toggle.selectedProperty())
            .then("Minimize " + panelName)
            .otherwise("Maximize " + panelName));
    toggle.setTooltip(tooltip);
    toggle.accessibleTextProperty().bind(tooltip.textProperty());
    return toggle;
  }

  public static String searchKey(String value) {
    // Example: "  Intro " becomes "intro"; Locale.ROOT keeps the result independent of the user's
    // language.
    return value.strip().toLowerCase(Locale.ROOT);
  }

  public static VBox card(String title, Node... nodes) {
    Label heading = new Label(title);
    heading.getStyleClass().add("library-section");
    VBox card = new VBox(8, heading);
    card.getChildren().addAll(nodes);
    card.getStyleClass().add("detail-card");
    return card;
  }

  public static HBox row(String title, Node value) {
    Label label = key(title);
    // A fixed 115-pixel key column makes rows stacked in a card line up their values; long keys
    // wrap instead of widening the column.
    label.setMinWidth(115);
    label.setPrefWidth(115);
    label.setWrapText(true);
    HBox row = new HBox(10, label, value);
    HBox.setHgrow(value, Priority.ALWAYS);
    return row;
  }

  /** Applies the key style to the labels in the grid's first row. */
  public static void boldHeaders(GridPane fields) {
    fields.getChildren().stream()
        .filter(Label.class::isInstance)
        .map(Label.class::cast)
        .filter(label -> GridPane.getRowIndex(label) == null || GridPane.getRowIndex(label) == 0)
        .forEach(label -> label.getStyleClass().add("detail-key"));
  }
}
