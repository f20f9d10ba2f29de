package com.js.usongmanage.mixer;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.layout.Region;

/** Vertical peak meter of one channel strip, scaled in dBFS from −90 dB (empty) to 0 dB (full). */
final class MixerMeter extends Region {
  private static final double FLOOR = -90;
  private final Region bar = new Region();
  private final int channel;
  private double fill;

  MixerMeter(int channel) {
    this.channel = channel;
    setMinWidth(8);
    setPrefWidth(8);
    setMaxWidth(8);
    setPrefHeight(120);
    setMaxHeight(Double.MAX_VALUE);
    setStyle("-fx-background-color: -fx-control-inner-background; -fx-border-color: -fx-box-border;");
    bar.setStyle("-fx-background-color: #3f9f52;");
    getChildren().add(bar);
    setPeak(0);
  }

  /** Shows a linear sample peak (1.0 = full scale) as 20·log10(peak); 0 or less empties it. */
  void setPeak(double peak) {
    double db = peak > 0 ? Math.max(FLOOR, 20 * Math.log10(peak)) : FLOOR;
    fill = Math.clamp((db - FLOOR) / -FLOOR, 0, 1);
    setAccessibleText(db <= FLOOR ? "Channel " + channel + " peak −∞ dBFS"
        : String.format(Locale.ROOT, "Channel %d peak %.1f dBFS", channel, db));
    requestLayout();
  }

  @Override
  protected void layoutChildren() {
    Insets insets = getInsets();
    double width = getWidth() - insets.getLeft() - insets.getRight();
    double height = (getHeight() - insets.getTop() - insets.getBottom()) * fill;
    bar.resizeRelocate(insets.getLeft(), getHeight() - insets.getBottom() - height, width, height);
  }
}
