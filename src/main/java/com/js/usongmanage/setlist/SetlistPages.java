/*
 * Renders a setlist as page images, 595 by 842 units each. render first looks up the field
 * definitions and loads each icon a column needs. It then turns every song that is not excluded
 * into a row of cells, each holding text or an icon. Finally it paints the rows onto pixel images
 * drawn at three times that size, and starts a new page when the next row would cross the bottom
 * margin. Only the first page carries the logo, the show title and the date. widths sizes the
 * columns, drawText shortens text with an ellipsis, and drawImage fits an image centred in a box.
 */
package com.js.usongmanage.setlist;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class SetlistPages {
  /**
   * SetlistPdf uses WIDTH and HEIGHT as the PDF MediaBox, so one layout unit becomes one PDF
   * point.
   */
  static final int WIDTH = 595;
  static final int HEIGHT = 842;
  /**
   * Pixels per layout unit, so each page image is 1785 by 2526 pixels.
   */
  private static final int SCALE = 3;
  /**
   * Vertical space a dashed divider takes above its row; the line sits at y + 5 because of integer
   * division.
   */
  private static final int DIVIDER_HEIGHT = 11;

  /**
   * key is matched against the show's divider and its excluded songs; start asks for a START label
   * in the title cell.
   */
  record Song(String title, Path path, boolean start, String key) {
  }

  /**
   * When image is non-null it is drawn and text is ignored.
   */
  private record Cell(String text, BufferedImage image, boolean start) {
  }

  /**
   * divider asks for a dashed line above this row.
   */
  private record Row(List<Cell> cells, boolean divider) {
  }

  private SetlistPages() {
  }

  /**
   * The do-while loop always returns at least one page, so an empty or fully excluded song list
   * still gives a header-only page.
   */
  static List<BufferedImage> render(SetlistLibrary library, SetlistLibrary.Profile profile,
                                    List<SetlistLibrary.Field> fields, List<Song> songs,
                                    String title, SetlistLibrary.Show show) throws IOException {
    Map<String, SetlistLibrary.Field> fieldById = new HashMap<>();
    fields.forEach(field -> fieldById.put(field.id(), field));

    // Icons are keyed by field id, so a field shown in several icon columns is loaded once; fields
    // with a blank icon are skipped.
    Map<String, BufferedImage> icons = new HashMap<>();
    for (SetlistLibrary.Column column : profile.columns()) {
      SetlistLibrary.Field field = fieldById.get(column.field());
      if (!column.icon() || field == null || field.icon().isBlank() || icons.containsKey(field.id())) {
        continue;
      }
      icons.put(field.id(), SetlistIcons.image(library, field.icon()));
    }
    SetlistLibrary.Field titleField = fieldById.get(profile.titleSuffixField());
    // The title suffix is stripped only when the suffix field exists and is not a checkbox.
    boolean stripTitleSuffix = titleField != null && titleField.type() != SetlistLibrary.Type.Checkbox;

    List<Row> rows = new ArrayList<>();
    boolean sectionDivider = false;
    for (Song song : songs) {
      // The flag is set before the exclusion check, so an excluded divider song still places the
      // line above the next row that is kept.
      if (song.key().equals(show.divider())) {
        sectionDivider = true;
      }
      if (show.excludedSongs().contains(song.key())) {
        continue;
      }
      Properties values = library.values(song.path());
      List<Cell> cells = new ArrayList<>();
      for (SetlistLibrary.Column column : profile.columns()) {
        if (column.field().equals("song")) {
          String titleText = stripTitleSuffix ? withoutMatchingSuffix(song.title(),
              values.getProperty(titleField.id(), "")) : song.title();
          cells.add(new Cell(titleText, null, profile.start() && song.start()));
          continue;
        }
        SetlistLibrary.Field field = fieldById.get(column.field());
        String text = "";
        BufferedImage image = null;
        if (field != null) {
          String stored = values.getProperty(field.id(), "");
          // Other field types show their stored text. A checkbox shows its icon or its name only
          // when the stored value parses as true; otherwise the cell stays empty.
          if (field.type() != SetlistLibrary.Type.Checkbox) {
            text = stored;
          } else if (Boolean.parseBoolean(stored)) {
            if (column.icon()) {
              image = icons.get(field.id());
            }
            // The field name is the fallback when the column is not an icon column or no icon was
            // loaded.
            if (image == null) {
              text = field.name();
            }
          }
        }
        cells.add(new Cell(text, image, false));
      }
      rows.add(new Row(cells, sectionDivider));
      // The flag is reset so that only the first kept row after the divider song gets the line.
      sectionDivider = false;
    }

    BufferedImage logo = library.image(profile.logo());
    List<BufferedImage> pages = new ArrayList<>();
    Font rowFont = new Font(profile.font(), Font.BOLD, profile.size());
    Font startFont = rowFont.deriveFont(Font.BOLD | Font.ITALIC, profile.size() * 0.7f);
    int innerLeft = profile.margin();
    int innerWidth = WIDTH - 2 * innerLeft;
    // row carries over between loop passes, so each page resumes at the first row that did not fit
    // on the page before.
    int row = 0;

    do {
      BufferedImage page = new BufferedImage(WIDTH * SCALE, HEIGHT * SCALE, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = page.createGraphics();
      try {
        // All coordinates, font sizes and stroke widths below are in page units and come out SCALE
        // times larger in pixels.
        g.scale(SCALE, SCALE);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.BLACK);
        // The top margin equals the side margin.
        int y = innerLeft;

        if (pages.isEmpty()) {
          if (logo != null) {
            // The logo is fitted into a 52-unit-high box, and the extra 13 units of the 65-unit
            // advance leave a gap below it.
            drawImage(g, logo, innerLeft, y, innerWidth, 52);
            y += 65;
          }
          g.setFont(rowFont.deriveFont(12f));
          String date = show.date() == null ? ""
              : show.date().format(DateTimeFormatter.ofPattern("dd-MM-uuuu"));
          int dateWidth = g.getFontMetrics().stringWidth(date);
          // The title gets the width left after the date plus a 14-unit gap; a blank show title
          // falls back to the title argument.
          drawText(g, show.title().isBlank() ? title : show.title(), innerLeft, y + 12,
              innerWidth - (dateWidth == 0 ? 0 : dateWidth + 14));
          g.drawString(date, WIDTH - innerLeft - dateWidth, y + 12);
          y += 34;
        }

        // Widths are measured over all rows, not just this page's, so the columns line up on every
        // page.
        int[] columnWidths = widths(g, rows, profile, rowFont, innerWidth);
        g.setFont(rowFont);
        FontMetrics metrics = g.getFontMetrics();
        int lineHeight = metrics.getHeight() + profile.spacing();
        while (row < rows.size()) {
          Row entry = rows.get(row);
          int divider = entry.divider() ? DIVIDER_HEIGHT : 0;
          // A row is placed only if its divider and line end at or above the bottom margin;
          // otherwise the loop breaks and the do-while starts a new page.
          if (y + lineHeight + divider > HEIGHT - innerLeft) {
            break;
          }
          if (entry.divider()) {
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                10f, new float[] {5f, 3f}, 0f));
            g.drawLine(innerLeft, y + DIVIDER_HEIGHT / 2, WIDTH - innerLeft, y + DIVIDER_HEIGHT / 2);
            y += divider;
          }
          // Shading follows the index across the whole list, so the alternation continues unbroken
          // over page breaks.
          if (profile.rowStyle() == SetlistLibrary.RowStyle.ALTERNATING && row % 2 == 0) {
            g.setColor(new Color(239, 239, 239));
            g.fillRect(innerLeft, y, innerWidth, lineHeight);
            g.setColor(Color.BLACK);
          }
          int x = innerLeft;
          // The baseline puts half of the extra spacing above the text, centring it vertically in
          // its line.
          int baseline = y + profile.spacing() / 2 + metrics.getAscent();
          for (int column = 0; column < columnWidths.length; column++) {
            Cell cell = entry.cells().get(column);
            if (cell.image() != null) {
              drawImage(g, cell.image(), x + 5, y, columnWidths[column] - 10, lineHeight);
            } else {
              g.setFont(startFont);
              // Room is reserved for the label: the width of "START" in the smaller italic font
              // plus an 8-unit gap.
              int startWidth = cell.start() ? g.getFontMetrics().stringWidth("START") + 8 : 0;
              g.setFont(rowFont);
              int drawn = drawText(g, cell.text(), x + 5, baseline,
                  columnWidths[column] - 10 - startWidth);
              if (startWidth != 0) {
                g.setFont(startFont);
                // The label starts 8 units after the text actually drawn, so it stays close to
                // short titles.
                drawText(g, "START", x + 5 + drawn + 8, baseline,
                    columnWidths[column] - 18 - drawn);
                g.setFont(rowFont);
              }
            }
            x += columnWidths[column];
          }
          y += lineHeight;
          row++;
          // No rule under a row when a divider line follows it on this page.
          boolean dividerNext = row < rows.size() && rows.get(row).divider()
              && y + lineHeight + DIVIDER_HEIGHT <= HEIGHT - innerLeft;
          if (profile.lines() && !dividerNext) {
            g.setStroke(new BasicStroke(0.5f));
            g.drawLine(innerLeft, y, WIDTH - innerLeft, y);
          }
        }
      } finally {
        g.dispose();
      }
      pages.add(page);
    } while (row < rows.size());
    return pages;
  }

  /**
   * Removes a trailing "(value)" and any whitespace before it. A blank value or a title that does
   * not end with the suffix is returned unchanged, and a title that would become blank, such as
   * "(G)" with value G, is kept whole.
   */
  static String withoutMatchingSuffix(String title, String value) {
    if (value.isBlank()) {
      return title;
    }
    String suffix = "(" + value + ")";
    if (!title.endsWith(suffix)) {
      return title;
    }
    String cleanTitle = title.substring(0, title.length() - suffix.length()).stripTrailing();
    return cleanTitle.isBlank() ? title : cleanTitle;
  }

  /**
   * Each non-title column gets its widest cell plus 12 units of padding, with an icon counting as
   * the font size. The width is at least the font size plus 12 and at most innerWidth / (2 × the
   * number of other columns); for example, 515 units with three columns caps each at 128. The
   * title column takes whatever width remains.
   */
  private static int[] widths(Graphics2D g, List<Row> rows, SetlistLibrary.Profile profile, Font rowFont,
                              int innerWidth) {
    g.setFont(rowFont);
    int[] widths = new int[profile.columns().size()];
    int fixed = 0;
    int titleIndex = 0;
    for (int column = 0; column < widths.length; column++) {
      if (profile.columns().get(column).field().equals("song")) {
        titleIndex = column;
        continue;
      }
      int width = 0;
      for (Row row : rows) {
        Cell cell = row.cells().get(column);
        width = Math.max(width,
            cell.image() == null ? g.getFontMetrics().stringWidth(cell.text()) : rowFont.getSize());
      }
      widths[column] = Math.min(Math.max(rowFont.getSize() + 12, width + 12),
          innerWidth / (2 * Math.max(1, widths.length - 1)));
      fixed += widths[column];
    }
    widths[titleIndex] = innerWidth - fixed;
    return widths;
  }

  /**
   * Returns the width actually drawn. A width of zero or less draws nothing, and if even "…" alone
   * does not fit, an empty string is drawn.
   */
  private static int drawText(Graphics2D g, String text, int x, int baseline, int width) {
    if (width <= 0) {
      return 0;
    }
    FontMetrics metrics = g.getFontMetrics();
    String value = text;
    if (metrics.stringWidth(value) > width) {
      int index = value.length();
      while (index > 0 && metrics.stringWidth(value.substring(0, index) + '…') > width) {
        // Stepping back by code points keeps surrogate pairs whole when trimming.
        index = value.offsetByCodePoints(index, -1);
      }
      value = index == 0 && metrics.stringWidth("…") > width ? "" : value.substring(0, index) + '…';
    }
    g.drawString(value, x, baseline);
    return metrics.stringWidth(value);
  }

  /**
   * Scales while keeping the aspect ratio and centres the result; for example, a 100×50 image in
   * an 80×80 box is drawn 80×40, 20 units down.
   */
  private static void drawImage(Graphics2D g, BufferedImage image, int x, int y, int width, int height) {
    if (width <= 0 || height <= 0) {
      return;
    }
    double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
    int drawnWidth = (int) (image.getWidth() * scale);
    int drawnHeight = (int) (image.getHeight() * scale);
    g.drawImage(image, x + (width - drawnWidth) / 2, y + (height - drawnHeight) / 2,
        drawnWidth, drawnHeight, null);
  }
}
