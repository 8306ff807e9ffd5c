import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Per-pixel effects applied to a copy of an image's ARGB pixels. The source image is not changed.
 */
public final class ImageFilter {

    public static Image applyFilter(Image sourceImage, int filterType) {
        int width;
        int height;
        int[] pixels = new int[sourceImage.getWidth() * sourceImage.getHeight()];
        // Pixels are stored row by row, width entries per row.
        sourceImage.getRGB(pixels, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());
        // Types: 0 grey average, 1 invert, 2 darken by 20, 3 brighten by 20, 4 warm tint, 5 blur,
        // 6 smear, 7 black-and-white threshold.
        if (filterType == 5) {
            // 3x3 box blur
             width=sourceImage.getWidth();
            // The first and last rows are skipped so all nine neighbors exist. At row ends, left
            // and right neighbors come from the adjacent row. The blur runs in place, so earlier
            // results feed later pixels.
            for (height = width + 1; height < pixels.length - 1-width; height++) {
                int alpha = pixels[height] >>> 24;
                int aR = pixels[height - 1-width] >> 16 & 0xff;
                int aG = pixels[height - 1-width] >> 8 & 0xff;
                int aB = pixels[height - 1-width] & 0xff;
                int bR = pixels[height - width] >> 16 & 0xff;
                int bG = pixels[height - width] >> 8 & 0xff;
                int bB = pixels[height - width] & 0xff;
                int cR = pixels[height + 1-width] >> 16 & 0xff;
                int cG = pixels[height + 1-width] >> 8 & 0xff;
                int cB = pixels[height + 1-width] & 0xff;
                int dR = pixels[height - 1] >> 16 & 0xff;
                int dG = pixels[height - 1] >> 8 & 0xff;
                int dB = pixels[height - 1] & 0xff;
                int eR = pixels[height] >> 16 & 0xff;
                int eG = pixels[height] >> 8 & 0xff;
                int eB = pixels[height] & 0xff;
                int fR = pixels[height + 1] >> 16 & 0xff;
                int fG = pixels[height + 1] >> 8 & 0xff;
                int fB = pixels[height + 1] & 0xff;
                int gR = pixels[height - 1+width] >> 16 & 0xff;
                int gG = pixels[height - 1+width] >> 8 & 0xff;
                int gB = pixels[height - 1+width] & 0xff;
                int hR = pixels[height + width] >> 16 & 0xff;
                int hG = pixels[height + width] >> 8 & 0xff;
                int hB = pixels[height + width] & 0xff;
                int iR = pixels[height + 1+width] >> 16 & 0xff;
                int iG = pixels[height + 1+width] >> 8 & 0xff;
                int iB = pixels[height + 1+width] & 0xff;
                // Alpha comes from the center pixel only.
                pixels[height] = alpha << 24 | (aR + bR + cR + dR + eR + fR + gR + hR + iR) / 9 << 16 | (aG + bG + cG + dG + eG + fG + gG + hG + iG) / 9 << 8 | (aB + bB + cB + dB + eB + fB + gB + hB + iB) / 9 & 0xff;
            }
            return Image.createRGBImage(pixels, sourceImage.getWidth(), sourceImage.getHeight(), true);
        }
        for (height = 0; height < pixels.length; height++) {
            int alpha = pixels[height] >>> 24;
            int r = pixels[height] >> 16 & 0xff;
            int g = pixels[height] >> 8 & 0xff;
            int b = pixels[height] & 0xff;
            if (filterType == 0) {
                r = g = b = (r + g + b) / 3;
            }
            if (filterType == 1) {
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
            }
            if (filterType == 2) {
                r = (r - 20 < 0) ? 0 : r - 20;
                g = (g - 20 < 0) ? 0 : g - 20;
                b = (b - 20 < 0) ? 0 : b - 20;
            }
            if (filterType == 3) {
                r = (r + 20 > 255) ? 255 : r + 20;
                g = (g + 20 > 255) ? 255 : g + 20;
                b = (b + 20 > 255) ? 255 : b + 20;
            }
            if (filterType == 4) {
                // b holds the grey average. r and g are raised by 80 and 40 and clamped; b needs
                // no clamp.
                b = (r + g + b) / 3;
                r = b + 80;
                g = b + 40;
                if (r > 255) {
                    r = 255;
                }
                if (g > 255) {
                    g = 255;
                }
            }
            if (filterType == 6) {
                Random randomChoice = new Random();
                int randVal = (randomChoice.nextInt() >>> 1) % 10;
                // About 40% of pixels (0..3 out of 0..9) copy their color onto the left neighbor,
                // smearing it left. The reread leaves r, g and b unchanged.
                if (randVal < 4 && height > 0) {
                    pixels[height - 1] = alpha << 24 | r << 16 | g << 8 | b;
                    alpha = pixels[height - 1] >>> 24;
                    r = pixels[height - 1] >> 16 & 0xff;
                    g = pixels[height - 1] >> 8 & 0xff;
                    b = pixels[height - 1] & 0xff;
                }
            }
            if (filterType == 7) {
                // An average of exactly 128 becomes black.
                if ((r + g + b) / 3 > 128) {
                    r = g = b = 255;
                } else {
                    r = g = b = 0;
                }
            }
            pixels[height] = alpha << 24 | r << 16 | g << 8 | b;
        }
        // Passing true keeps per-pixel alpha.
        return Image.createRGBImage(pixels, sourceImage.getWidth(), sourceImage.getHeight(), true);
    }
}
