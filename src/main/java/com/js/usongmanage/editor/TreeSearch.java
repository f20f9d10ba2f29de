/*
 * Filters a tree view by a text query. setRoot stores the full tree, and each change to the search
 * field rebuilds a filtered copy of it. Matching items and their ancestors are copied into new,
 * expanded tree items, while a blank query shows the full tree unchanged. Check-box items are
 * copied with their state bound both ways to the originals, so ticking a box in the filtered view
 * updates the full tree.
 */
package com.js.usongmanage.editor;

import java.util.function.Function;

import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/** Shows only tree paths whose names contain the current query, preserving ancestors for context. */
public final class TreeSearch<T> {
  private final TreeView<T> tree;
  private final TextField search;
  private final Function<T, String> name;
  /**
   * Full unfiltered tree; the view may instead show a filtered copy built from it.
   */
  private TreeItem<T> root;

  public TreeSearch(TreeView<T> tree, TextField search, Function<T, String> name) {
    this.tree = tree;
    this.search = search;
    this.name = name;
    search.textProperty().addListener((_, _, _) -> refresh());
  }

  public TreeItem<T> root() {
    return root;
  }

  public void setRoot(TreeItem<T> root) {
    this.root = root;
    refresh();
  }

  /** Applies the current query to the tree and reselects the previously selected value if it is still shown. */
  public void refresh() {
    TreeItem<T> selected = tree.getSelectionModel().getSelectedItem();
    String query = DetailLayout.searchKey(search.getText());
    TreeItem<T> displayed =
        root == null || query.isEmpty() ? root : matching(root, query, true);
    // With a blank query the same root stays shown and the selection is left alone; a query always
    // produces a fresh copy, so the tree is replaced on every such refresh.
    if (tree.getRoot() != displayed) {
      tree.getSelectionModel().clearSelection();
      tree.setRoot(displayed);
      // Reselects by value because the old tree item belongs to the replaced tree; its ancestors
      // are expanded so the match is visible.
      if (selected != null && selected.getValue() != null) {
        TreeItem<T> match = visibleItem(selected.getValue());
        if (match != null) {
          TreeItem<T> parent = match.getParent();
          while (parent != null) {
            parent.setExpanded(true);
            parent = parent.getParent();
          }
          tree.getSelectionModel().select(match);
        }
      }
    }
  }

  public TreeItem<T> visibleItem(T value) {
    return find(tree.getRoot(), value);
  }

  private TreeItem<T> matching(TreeItem<T> item, String query, boolean root) {
    TreeItem<T> match = null;
    // The root is always copied, so the filtered view keeps a root even when nothing matches.
    if (root
        || item.getValue() != null
            && DetailLayout.searchKey(name.apply(item.getValue())).contains(query)) {
      match = copy(item);
    }
    for (TreeItem<T> child : item.getChildren()) {
      TreeItem<T> childMatch = matching(child, query, false);
      if (childMatch != null) {
        // An ancestor of a match is copied even if its own name does not match, which keeps the
        // path to the match for context.
        if (match == null) {
          match = copy(item);
        }
        match.getChildren().add(childMatch);
      }
    }
    if (match != null) {
      match.setExpanded(true);
    }
    return match;
  }

  private TreeItem<T> copy(TreeItem<T> source) {
    if (source instanceof CheckBoxTreeItem<T> check) {
      CheckBoxTreeItem<T> copy =
          new CheckBoxTreeItem<>(
              source.getValue(), source.getGraphic(), check.isSelected(), true);
      copy.setIndeterminate(check.isIndeterminate());
      copy.selectedProperty().bindBidirectional(check.selectedProperty());
      copy.indeterminateProperty().bindBidirectional(check.indeterminateProperty());
      return copy;
    }
    return new TreeItem<>(source.getValue());
  }

  private TreeItem<T> find(TreeItem<T> item, T value) {
    // Compares by identity, not equals, so only the same value object is found; the search is
    // depth-first and returns the first hit.
    if (item == null || item.getValue() == value) {
      return item;
    }
    for (TreeItem<T> child : item.getChildren()) {
      TreeItem<T> found = find(child, value);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
