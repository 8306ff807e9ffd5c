/*
 * Applies a colour effect or a 3x3 blur to a copy of an LCDUI image. applyFilter reads the image
 * into an ARGB int array with getRGB, rewrites that array according to filterType, and builds a
 * new image from it with alpha processing on. Each pixel keeps its own alpha. A filterType with no
 * branch here returns an unchanged copy.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageFilter {

    public static Image applyFilter(Image sourceImage, int filterType) {
        int width;
        int index;
        // Pixels are stored row by row, so column x of row y sits at y*width + x, and the pixels
        // above and below are width entries away.
        int[] pixels = new int[sourceImage.getWidth() * sourceImage.getHeight()];
        sourceImage.getRGB(pixels, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());
        if (filterType == 5) {
            // 3x3 box blur
             width=sourceImage.getWidth();
            // The range skips the first and last rows, so all eight neighbour offsets stay inside
            // the array. With width 4, the first centre is index 5 and it reads 0, 1, 2, 4, 6, 8,
            // 9 and 10. The blur writes back into the same array, so the left and upper neighbours
            // it reads have already been blurred in this pass.
            for (index = width + 1; index < pixels.length - 1-width; index++) {
                int alpha = pixels[index] >>> 24;
                int aR = pixels[index - 1-width] >> 16 & 0xff;
                int aG = pixels[index - 1-width] >> 8 & 0xff;
                int aB = pixels[index - 1-width] & 0xff;
                int bR = pixels[index - width] >> 16 & 0xff;
                int bG = pixels[index - width] >> 8 & 0xff;
                int bB = pixels[index - width] & 0xff;
                int cR = pixels[index + 1-width] >> 16 & 0xff;
                int cG = pixels[index + 1-width] >> 8 & 0xff;
                int cB = pixels[index + 1-width] & 0xff;
                int dR = pixels[index - 1] >> 16 & 0xff;
                int dG = pixels[index - 1] >> 8 & 0xff;
                int dB = pixels[index - 1] & 0xff;
                int eR = pixels[index] >> 16 & 0xff;
                int eG = pixels[index] >> 8 & 0xff;
                int eB = pixels[index] & 0xff;
                int fR = pixels[index + 1] >> 16 & 0xff;
                int fG = pixels[index + 1] >> 8 & 0xff;
                int fB = pixels[index + 1] & 0xff;
                int gR = pixels[index - 1+width] >> 16 & 0xff;
                int gG = pixels[index - 1+width] >> 8 & 0xff;
                int gB = pixels[index - 1+width] & 0xff;
                int hR = pixels[index + width] >> 16 & 0xff;
                int hG = pixels[index + width] >> 8 & 0xff;
                int hB = pixels[index + width] & 0xff;
                int iR = pixels[index + 1+width] >> 16 & 0xff;
                int iG = pixels[index + 1+width] >> 8 & 0xff;
                int iB = pixels[index + 1+width] & 0xff;
                // Each channel is the integer mean of nine values in 0..255, so it stays in range
                // without clamping.
                pixels[index] = alpha << 24 | (aR + bR + cR + dR + eR + fR + gR + hR + iR) / 9 << 16 | (aG + bG + cG + dG + eG + fG + gG + hG + iG) / 9 << 8 | (aB + bB + cB + dB + eB + fB + gB + hB + iB) / 9 & 0xff;
            }
            return Image.createRGBImage(pixels, sourceImage.getWidth(), sourceImage.getHeight(), true);
        }
        for (index = 0; index < pixels.length; index++) {
            int alpha = pixels[index] >>> 24;
            int r = pixels[index] >> 16 & 0xff;
            int g = pixels[index] >> 8 & 0xff;
            int b = pixels[index] & 0xff;
            if (filterType == 0) {
                r = g = b = (r + g + b) / 3;
            }
            if (filterType == 1) {
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
            }
            if (filterType == 2) {
                // Darkening subtracts 20 per channel and stops at 0; the brighten branch below
                // adds 20 and stops at 255.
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
                // Blue takes the grey mean, and red and green are lifted above it to give a warm
                // tint. A mean of 200 gives red 255 (capped from 280), green 240 and blue 200.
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
                // A new Random is built for each pixel. randVal is 0..9, so about 4 pixels in 10
                // copy their colour over the pixel before them. Reading that slot back yields the
                // same values, so the current pixel itself is written unchanged.
                Random randomChoice = new Random();
                int randVal = (randomChoice.nextInt() >>> 1) % 10;
                if (randVal < 4 && index > 0) {
                    pixels[index - 1] = alpha << 24 | r << 16 | g << 8 | b;
                    alpha = pixels[index - 1] >>> 24;
                    r = pixels[index - 1] >> 16 & 0xff;
                    g = pixels[index - 1] >> 8 & 0xff;
                    b = pixels[index - 1] & 0xff;
                }
            }
            if (filterType == 7) {
                // Threshold on the grey mean: 129 or more becomes white, and 128 or less becomes
                // black.
                if ((r + g + b) / 3 > 128) {
                    r = g = b = 255;
                } else {
                    r = g = b = 0;
                }
            }
            pixels[index] = alpha << 24 | r << 16 | g << 8 | b;
        }
        return Image.createRGBImage(pixels, sourceImage.getWidth(), sourceImage.getHeight(), true);
    }
}
