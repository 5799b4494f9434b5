/*
 * Writes a minimal ESRI shapefile with one polygon record of a single ring, which RoutingTest uses
 * as land around the target.
 */
package com.renrerix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes an ESRI shapefile holding one polygon record (x = longitude, y = latitude). */
public final class ShapefileWriter {

    public static void polygon(File file, double[][] ring) throws IOException {
        // Record content: shape type 4, bounding box 32, part and point counts 4 each, one part
        // index 4, then 16 per point.
        int content = 4 + 32 + 4 + 4 + 4 + ring.length * 16;
        ByteBuffer out = ByteBuffer.allocate(100 + 8 + content);
        // Main header: file code 9994 and total length in 16-bit words, both big-endian; the
        // version 1000 and shape type 5 (polygon) are little-endian.
        out.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, (100 + 8 + content) / 2);
        out.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
        out.position(100);
        // Record header: number 1 and content length in 16-bit words, big-endian.
        out.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(content / 2);
        out.order(ByteOrder.LITTLE_ENDIAN).putInt(5);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] p : ring) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        // Box, one part, the point count, then that part's start index 0.
        out.putDouble(minX).putDouble(minY).putDouble(maxX).putDouble(maxY).putInt(1).putInt(ring.length).putInt(0);
        for (double[] p : ring) {
            out.putDouble(p[0]).putDouble(p[1]);
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.array());
        }
    }
}
