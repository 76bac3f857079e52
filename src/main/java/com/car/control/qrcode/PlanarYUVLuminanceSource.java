/*
 * Exposes the first width×height bytes of a YUV frame, taken to be the luma plane, to zxing.
 * getRow and getMatrix copy rows or the whole plane out of yuvData, and toBitmap renders the same
 * bytes as a grey image.
 */
package com.car.control.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/** The luma (Y) plane of a YUV preview frame as a zxing LuminanceSource. */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

    private final byte[] yuvData;

    public PlanarYUVLuminanceSource(byte[] yuvData, int width, int height) {
        super(width, height);
        this.yuvData = yuvData;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Row y starts at y*width because the rows are read as lying back to back with no padding;
        // exactly width bytes are copied.
        System.arraycopy(yuvData, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int area = getWidth() * getHeight();
        byte[] matrix = new byte[area];
        System.arraycopy(yuvData, 0, matrix, 0, area);
        return matrix;
    }

    /** The frame as a grey picture. */
    public Bitmap toBitmap() {
        int width = getWidth();
        int height = getHeight();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = yuvData[i] & 0xff;
            // Copies the unsigned grey byte into red, green and blue and sets alpha to 0xFF, so
            // grey 0x80 becomes 0xFF808080.
            pixels[i] = 0xFF000000 | (grey * 0x00010101);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
