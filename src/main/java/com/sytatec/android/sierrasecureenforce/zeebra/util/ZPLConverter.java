package com.sytatec.android.sierrasecureenforce.zeebra.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into a ZPL ^GFA graphic field: a pixel, laid on white paper, prints black when
 * its luminance is below the blackness limit. The hex data can use ZPL's ASCII compression.
 */
public class ZPLConverter {
    private boolean compressHex = false;
    private int blacknessLimitPercentage = 50;

    public boolean getCompressHex() {
        return compressHex;
    }

    public void setCompressHex(boolean compressHex) {
        this.compressHex = compressHex;
    }

    public int getBlacknessLimitPercentage() {
        return blacknessLimitPercentage;
    }

    public void setBlacknessLimitPercentage(int blacknessLimitPercentage) {
        this.blacknessLimitPercentage = blacknessLimitPercentage;
    }

    /**
     * With addHeaderFooter the field is a whole label; without, it is the bare ^GFA command that
     * replaces [[GFA]] after a ^FO of the template, which closes it with ^FS.
     */
    public String convertFromImage(Bitmap image, boolean addHeaderFooter) {
        int width = image.getWidth();
        int height = image.getHeight();
        int bytesPerRow = (width + 7) / 8;
        int total = bytesPerRow * height;
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        StringBuilder data = new StringBuilder();
        String previousRow = null;
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder(bytesPerRow * 2);
            for (int b = 0; b < bytesPerRow; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    bits <<= 1;
                    if (x < width && isBlack(pixels[y * width + x])) {
                        bits |= 1;
                    }
                }
                row.append(Character.forDigit(bits >> 4, 16)).append(Character.forDigit(bits & 0xF, 16));
            }
            String hex = row.toString().toUpperCase();
            if (!compressHex) {
                data.append(hex);
            } else if (hex.equals(previousRow)) {
                data.append(':');
            } else {
                data.append(compressRow(hex));
            }
            previousRow = hex;
        }

        String field = "^GFA," + total + "," + total + "," + bytesPerRow + "," + data;
        return addHeaderFooter ? "^XA^FO0,0" + field + "^FS^XZ" : field;
    }

    private boolean isBlack(int color) {
        int alpha = Color.alpha(color);
        // composited over white, so transparent pixels print as paper
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        luminance = (luminance * alpha + 255 * (255 - alpha)) / 255;
        return luminance * 100 < 255 * blacknessLimitPercentage;
    }

    /**
     * ZPL ASCII compression of one row: a trailing run of 0 becomes ',' and of F '!'; other runs
     * become count letters (G..Y = 1..19, g..z = 20..400) before the repeated character.
     */
    private static String compressRow(String hex) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < hex.length()) {
            char c = hex.charAt(i);
            int run = 1;
            while (i + run < hex.length() && hex.charAt(i + run) == c) {
                run++;
            }
            if (i + run == hex.length() && (c == '0' || c == 'F')) {
                out.append(c == '0' ? ',' : '!');
            } else if (run == 1) {
                out.append(c);
            } else {
                for (int left = run; left > 0; ) {
                    int n = Math.min(left, 419);
                    left -= n;
                    if (n >= 20) {
                        out.append((char) ('g' + n / 20 - 1));
                    }
                    if (n % 20 > 0) {
                        out.append((char) ('G' + n % 20 - 1));
                    }
                    out.append(c);
                }
            }
            i += run;
        }
        return out.toString();
    }
}
