/*
 * Writes page images into a small PDF with one full-page image per page. encode emits objects in a
 * fixed order: the catalog as object 1, the page tree as object 2, then for each page a page
 * object, a content stream and an image. Page k, counting from 0, therefore owns objects 3+3k to
 * 5+3k, which lets the Kids list name them before they are written. begin records each object's
 * byte offset for the cross-reference table written at the end. Each instance holds the buffer for
 * one document.
 */
package com.js.usongmanage.setlist;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

final class SetlistPdf {
  private final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
  /**
   * The byte offset of object n is stored at index n − 1, because begin numbers each object from
   * the list size after adding to it.
   */
  private final List<Integer> offsets = new ArrayList<>();

  static void save(Path destination, List<BufferedImage> pages) throws IOException {
    // The temporary file is created in the destination's own directory so the atomic move stays on
    // one file system. After a successful move, deleteIfExists finds nothing; after a failure, it
    // removes the partial file.
    Path temporary = Files.createTempFile(destination.toAbsolutePath().getParent(), ".setlist-", ".pdf");
    try {
      Files.write(temporary, new SetlistPdf().encode(pages));
      Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }

  private byte[] encode(List<BufferedImage> pages) throws IOException {
    text("%PDF-1.4\n%âãÏÓ\n");
    object("<< /Type /Catalog /Pages 2 0 R >>");
    StringBuilder kids = new StringBuilder();
    for (int page = 0; page < pages.size(); page++) {
      // With two pages the list reads "3 0 R 6 0 R ".
      kids.append(3 + page * 3).append(" 0 R ");
    }
    object("<< /Type /Pages /Count " + pages.size() + " /Kids [" + kids + "] >>");

    int width = SetlistPages.WIDTH;
    int height = SetlistPages.HEIGHT;
    for (BufferedImage image : pages) {
      // This is the number begin will assign next, so the content stream and image become
      // pageObject + 1 and pageObject + 2.
      int pageObject = offsets.size() + 1;
      object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
          + "] /Resources << /XObject << /PageImage " + (pageObject + 2) + " 0 R >> >> /Contents "
          + (pageObject + 1) + " 0 R >>");
      // The cm operator stretches the unit image square to the full page, so the larger pixel
      // image is shown at page size.
      byte[] content = ("q\n" + width + " 0 0 " + height + " 0 0 cm\n/PageImage Do\nQ\n")
          .getBytes(StandardCharsets.US_ASCII);
      stream("", content);
      stream("/Type /XObject /Subtype /Image /Width " + image.getWidth()
          + " /Height " + image.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
          + " /Filter /FlateDecode", pixels(image));
    }

    int xrefOffset = pdf.size();
    // The count includes the free entry 0, which every xref table starts with.
    int objectCount = offsets.size() + 1;
    text("xref\n0 " + objectCount + "\n0000000000 65535 f \n");
    for (int offset : offsets) {
      text(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
    }
    text("trailer\n<< /Size " + objectCount + " /Root 1 0 R >>\nstartxref\n"
        + xrefOffset + "\n%%EOF\n");
    return pdf.toByteArray();
  }

  /**
   * Packs rows top to bottom as 8-bit RGB triples and drops the top byte. Closing the deflater in
   * try-with-resources finishes the zlib stream before its bytes are read.
   */
  private static byte[] pixels(BufferedImage image) throws IOException {
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    int[] row = new int[image.getWidth()];
    byte[] rgb = new byte[image.getWidth() * 3];
    try (DeflaterOutputStream compressed = new DeflaterOutputStream(encoded)) {
      for (int y = 0; y < image.getHeight(); y++) {
        image.getRGB(0, y, row.length, 1, row, 0, row.length);
        for (int x = 0; x < row.length; x++) {
          rgb[x * 3] = (byte) (row[x] >> 16);
          rgb[x * 3 + 1] = (byte) (row[x] >> 8);
          rgb[x * 3 + 2] = (byte) row[x];
        }
        compressed.write(rgb);
      }
    }
    return encoded.toByteArray();
  }

  private void begin() {
    offsets.add(pdf.size());
    text(offsets.size() + " 0 obj\n");
  }

  private void object(String value) {
    begin();
    text(value + "\nendobj\n");
  }

  private void stream(String dictionary, byte[] value) {
    begin();
    text("<< " + dictionary + " /Length " + value.length + " >>\nstream\n");
    pdf.writeBytes(value);
    text("\nendstream\nendobj\n");
  }

  /**
   * ISO-8859-1 turns each character into one byte, so buffer sizes are byte offsets, as the xref
   * table and startxref need.
   */
  private void text(String value) {
    pdf.writeBytes(value.getBytes(StandardCharsets.ISO_8859_1));
  }
}
