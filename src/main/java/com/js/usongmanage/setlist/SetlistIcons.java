/*
 * Maps free-text names to a fixed set of built-in icon names and draws those icons. suggest
 * normalizes a name and matches its words against the multilingual keyword lists in SUGGESTIONS,
 * checking a few low-fog phrases first. image draws a built-in icon as vector shapes on a
 * transparent canvas, or loads any other name through the library.
 */
package com.js.usongmanage.setlist;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

final class SetlistIcons {
    /**
     * Keys are the built-in icon names that image draws; values are space-separated keywords
     * matched only as whole words, so "fire" hits Flame while "fires" hits nothing.
     */
    static final Map<String, String> SUGGESTIONS = Map.of(
            "Flame", "vuur fire feuer feu fuego fuoco fogo brand ogon",
            "Sparks", "spark sparks vuurwerk firework fireworks vonken funken feuerwerk",
            "Confetti", "confetti konfetti confeti coriandoli",
            "Smoke", "rook rookmachine smoke fog nebel rauch fumee humo",
            "Low Fogger", "lowfog lowfogger grondmist",
            "Spotlight", "licht light lumiere luz luce spotlight",
            "Screen", "video projectie projection screen pantalla bildschirm",
            "Microphone", "zang vocals vocal gesang chant voz microphone microfoon");

    private SetlistIcons() {
    }

    /**
     * NFD followed by removing combining marks strips accents, so "Fumée" becomes "fumee" and
     * matches Smoke. Words are tried in order, and the first word with any match decides: "video
     * and fire" returns Screen. Returns "" when nothing matches.
     */
    static String suggest(String name) {
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).strip();
        String[] words = normalized.split("[^\\p{L}\\p{N}]+");
        // Padding with spaces lets contains match whole words only: "low fog" in " low fog machine
        // " but not in " slow fog ".
        String phrase = " " + String.join(" ", words) + " ";
        // These phrases are checked before single words because "fog" alone is a Smoke keyword, so
        // "low fog" would otherwise be suggested as Smoke.
        for (String alias : new String[] {
                "low fog", "low fogger", "low lying fog", "laaghangende rook", "laaghangende mist"
        }) {
            if (phrase.contains(" " + alias + " ")) return "Low Fogger";
        }
        for (String word : words) {
            for (Map.Entry<String, String> entry : SUGGESTIONS.entrySet()) {
                if ((" " + entry.getValue() + " ").contains(" " + word + " ")) return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Any name outside SUGGESTIONS goes to library.image. Built-in icons are drawn on a 24-unit
     * grid scaled by 4 to fill the 96×96 ARGB image, so the 1.6 stroke becomes about 6.4 pixels
     * wide.
     */
    static BufferedImage image(SetlistLibrary library, String icon) throws IOException {
        if (!SUGGESTIONS.containsKey(icon)) return library.image(icon);
        var image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.scale(4, 4);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (icon) {
            case "Flame" -> {
                var flame = new Path2D.Double();
                flame.moveTo(12, 22);
                flame.curveTo(2, 22, 2, 12, 8, 7);
                flame.curveTo(8, 12, 11, 11, 10, 2);
                flame.curveTo(15, 4, 17, 9, 16, 12);
                flame.curveTo(18, 12, 19, 9, 19, 9);
                flame.curveTo(24, 17, 19, 22, 12, 22);
                g.fill(flame);
                // Painting white over the black flame leaves a light inner core.
                g.setColor(Color.WHITE);
                g.fillOval(10, 15, 5, 6);
            }
            case "Sparks" -> {
                g.drawLine(12, 2, 12, 8);
                g.drawLine(12, 16, 12, 22);
                g.drawLine(2, 12, 8, 12);
                g.drawLine(16, 12, 22, 12);
                g.drawLine(5, 5, 9, 9);
                g.drawLine(15, 15, 19, 19);
                g.drawLine(5, 19, 9, 15);
                g.drawLine(15, 9, 19, 5);
                g.fillOval(11, 11, 2, 2);
            }
            case "Confetti" -> {
                g.fillPolygon(new int[] {3, 7, 15}, new int[] {21, 9, 17}, 3);
                g.drawLine(13, 10, 20, 5);
                g.drawLine(16, 14, 21, 14);
                g.fillOval(9, 3, 3, 3);
                g.fillOval(18, 8, 3, 3);
            }
            case "Smoke" -> {
                g.fillOval(2, 11, 10, 9);
                g.fillOval(7, 5, 10, 15);
                g.fillOval(13, 10, 9, 10);
            }
            case "Low Fogger" -> {
                var fog = new Path2D.Double();
                fog.moveTo(2, 12);
                fog.curveTo(5, 7, 9, 7, 12, 10);
                fog.curveTo(15, 13, 18, 12, 22, 9);
                fog.moveTo(2, 16);
                fog.curveTo(5, 13, 9, 13, 12, 15);
                fog.curveTo(15, 17, 19, 17, 22, 14);
                fog.moveTo(2, 20);
                fog.lineTo(22, 20);
                g.draw(fog);
            }
            case "Spotlight" -> {
                g.fillPolygon(new int[] {3, 9, 13, 9}, new int[] {5, 3, 7, 12}, 4);
                g.drawLine(12, 13, 15, 21);
                g.drawLine(15, 10, 22, 15);
                g.drawLine(14, 12, 19, 19);
            }
            case "Screen" -> {
                g.drawRoundRect(3, 4, 18, 13, 2, 2);
                g.drawLine(12, 17, 12, 21);
                g.drawLine(7, 21, 17, 21);
            }
            case "Microphone" -> {
                g.fillRoundRect(9, 2, 6, 13, 6, 6);
                g.drawArc(6, 6, 12, 12, 180, 180);
                g.drawLine(12, 18, 12, 22);
                g.drawLine(9, 22, 15, 22);
            }
            // Every key of SUGGESTIONS has its own case, so this branch only returns the
            // transparent canvas untouched.
            default -> {
            }
        }
        // Disposing releases the graphics context; the image keeps what was drawn.
        g.dispose();
        return image;
    }
}
