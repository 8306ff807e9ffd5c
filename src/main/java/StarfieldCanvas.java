/*
 * Renders a starfield flying toward or away from the viewer on a full-screen canvas, with fading
 * trails and optional image filters. Stars keep x, y and depth in parallel arrays. Each paint
 * moves every drawn star's depth by speed scaled to the time since the last paint, respawns stars
 * past the near or far limit, and projects them through drawStar into an offscreen image. A thread
 * started by the constructor changes speed, star count, fade and colour mode at random, and keys
 * change the same fields. paint and the count growth in run are synchronized on the canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StarfieldCanvas extends Canvas implements Runnable {

    /**
     * Holds the frame between paints; each paint first shows it, then fades or clears it and draws
     * the next frame.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private int screenWidth, screenHeight;
    /**
     * The overlay alpha is 100 - fadeLevel, so higher values leave longer trails; below 3, each
     * frame is cleared.
     */
    private int fadeLevel;
    /**
     * Shared loop index: drawStar projects and colours the star it names, so drawStar only works
     * inside paint's loop.
     */
    private int particleIndex;
    private int filterMode;
    /**
     * 0 white points, 1 white discs, 2 tinted points, 3 tinted discs, 4 tinted lines joining
     * consecutive stars.
     */
    private int colorMode;
    /**
     * Can fall below the array length without reallocation; every increase goes through initStars.
     */
    private int starCount;
    /**
     * Depth units per second: a positive speed brings stars closer, and zero or a negative speed
     * sends them away.
     */
    private int speed;
    private int pendingSteps;
    private int[] posX;
    private int[] posY;
    /**
     * Distance from the viewer; the projection divides by depth + 200.
     */
    private int[] depths;
    /**
     * frameTime is the milliseconds between two paints, so the distance a star moves depends on
     * elapsed time rather than frame count.
     */
    private long lastTime;
    private long frameTime;
    private boolean speedingUp;
    private boolean slowingDown;
    private Random random;
    /**
     * Static, so a newly constructed starfield takes it over, and the loop of the earlier one
     * stops.
     */
    private static Thread thread;

    public StarfieldCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        starCount = 300;
        speed = 200;
        fadeLevel = 60;
        filterMode = 0;
        colorMode = 0;
        random = new Random();
        initStars(starCount);
        lastTime = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // The loop ends once the midlet switches to another engine number or a newer starfield
        // starts its thread.
        while (PV.midlet.engine == 1 && thread == Thread.currentThread()) {
            // Ramps run to completion here at one unit per 25 ms: 100 steps take about 2.5 s and
            // 400 steps about 10 s.
            while (speedingUp) {
                while (pendingSteps != 0) {
                    speed++;
                    pendingSteps--;
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                speedingUp = false;
            }
            while (slowingDown) {
                while (pendingSteps != 0) {
                    speed--;
                    pendingSteps--;
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                slowingDown = false;
            }

            // Values 0..19; each listed case fires with a 1 in 20 chance per pass.
            switch ((random.nextInt() >>> 1) % 20) {
                case 2:
                    System.gc();
                    // The loop keeps running only while the midlet's engine field stays 1.
                    PV.midlet.setEngine();
                    break;
                case 3:
                    // Shrinking leaves the arrays at their size; the higher stars are simply
                    // skipped.
                    if (starCount > 11) {
                        starCount -= 10;
                    }
                    break;
                case 4:
                    if (fadeLevel < 84) {
                        fadeLevel += 15;
                    }
                    break;
                case 5:
                    speedingUp = true;
                    pendingSteps = 100;
                    break;
                case 6:
                    // Random choice covers 0..3 only, so mode 4 is reached only through the pound
                    // key.
                    colorMode = (random.nextInt() >>> 1) % 4;
                    break;
                case 8:
                    slowingDown = true;
                    pendingSteps = 100;
                    break;
                case 13:
                    // Shares paint's lock so the arrays are not swapped in the middle of a frame;
                    // no growth once the count is 1000 or more.
                    synchronized (this) {
                        if (starCount < 1000) {
                            starCount += 100;
                            initStars(starCount);
                        }
                    }
                    break;
                case 14:
                    if (fadeLevel > 16) {
                        fadeLevel -= 15;
                    }
                    break;
                case 15:
                    speedingUp = true;
                    pendingSteps = 400;
                    break;
                case 18:
                    slowingDown = true;
                    pendingSteps = 400;
                    break;
            }
            try {
                // Near-zero speeds wait 500 ms between events; other speeds wait 2 s.
                if (speed < 25 && speed > -25) {
                    Thread.sleep(500);
                } else {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public final void keyPressed(int keys) {
        int action = getGameAction(keys);
        if (action == UP) {
            speed += 10;
        }
        if (action == DOWN) {
            speed -= 10;
        }
        if (action == LEFT && starCount > 11) {
            starCount -= 10;
        }
        if (action == RIGHT) {
            starCount += 10;
            // Growing reseeds every star and clears the trails.
            initStars(starCount);
        }
        // Keys 3 and 9 move fadeLevel by one within 1..99.
        if (keys == KEY_NUM3 && fadeLevel < 99) {
            fadeLevel++;
        }
        if (keys == KEY_NUM9 && fadeLevel > 1) {
            fadeLevel--;
        }
        if (keys == KEY_STAR) {
            PV.info = !PV.info;
        }
        if (keys == KEY_NUM0) {
            filterMode += 1;
            if (filterMode > 7) {
                filterMode = 0;
            }
        }
        if (keys == KEY_NUM5) {
            System.gc();
            PV.midlet.setEngine();
        }
        if (keys == KEY_POUND) {
            // Cycles through all five colour modes, 0..4.
            colorMode++;
            if (colorMode > 4) {
                colorMode = 0;
            }
        }

    }

    public final void keyRepeated(int keys) {
        keyPressed(keys);
    }

    /**
     * A non-zero filterMode builds a new filtered image from the offscreen pixels on every paint.
     */
    protected final synchronized void paint(Graphics g) {
        if (filterMode == 0) {
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageFilter.applyFilter(offscreenImage, filterMode), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        long currentTime = System.currentTimeMillis();
        // The interval covers the whole previous paint, including any filter, so slower frames
        // move stars farther.
        frameTime = currentTime - lastTime;
        lastTime = System.currentTimeMillis();
        if (fadeLevel >= 3) {
            // translucent black overlay fades the previous frame
            int[] fadeOverlay = new int[screenWidth * screenHeight];
            for (int i = 0; i < fadeOverlay.length; i++) {
                // At the default fadeLevel of 60, the overlay is black at alpha 40 of 255, about
                // 16% darker per paint.
                fadeOverlay[i] = (100 - fadeLevel) << 24;
            }
            offscreenGraphics.drawRGB(fadeOverlay, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        } else {
            clearScreen(offscreenGraphics);
        }
        // Starting at 1 means star 0 is never moved or drawn.
        for (particleIndex = 1; particleIndex < starCount; particleIndex++) {
            // At speed 200 and a 50 ms frame, depth drops by 200*50/1000 = 10 units.
            depths[particleIndex] -= speed * frameTime / 1000;
            if (speed > 0) {
                // Respawning at -200 or below keeps depth + 200 positive before drawStar divides
                // by it.
                if (depths[particleIndex] <= -200) {
                    // For a 240-wide screen, x is (r % 960) - 480, that is -480..479; y is spread
                    // the same way over the height, and the new depth is 0..1899.
                    posX[particleIndex] = (random.nextInt() >>> 1) % (screenWidth << 2) - (screenWidth << 1);
                    posY[particleIndex] = (random.nextInt() >>> 1) % (screenHeight << 2) - (screenHeight << 1);
                    depths[particleIndex] = (random.nextInt() >>> 1) % 1900;
                }
                // Brightness falls linearly with depth: -200 gives 255, 850 gives 128 and 1900
                // gives 0. drawStar clamps anything outside 0..255.
                drawStar(0xff - 0xff * (depths[particleIndex] + 200) / 2100);
            } else {
                if (depths[particleIndex] > 2000) {
                    posX[particleIndex] = (random.nextInt() >>> 1) % (screenWidth << 2) - (screenWidth << 1);
                    posY[particleIndex] = (random.nextInt() >>> 1) % (screenHeight << 2) - (screenHeight << 1);
                    depths[particleIndex] = (random.nextInt() >>> 1) % 1900;
                }
                // depth % 2100 keeps the ratio below 1; for example, depth 1050 gives 255 - 127 =
                // 128.
                drawStar(0xff - 0xff * (depths[particleIndex] % 2100) / 2100);
            }
        }

        if (PV.info) {
            g.setColor(0xaa0000);
            g.drawString(starCount + "  " + speed + "  " + fadeLevel + "  " + colorMode, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        repaint();
    }

    private void clearScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Projects star particleIndex and draws it in the current colour mode; brightness is clamped
     * to 0..255 before use.
     */
    private void drawStar(int brightness) {
        int prevX, prevY, projectedX, projectedY;
        prevX = 0;
        prevY = 0;
        // perspective projection of the current star onto the screen
        projectedX = screenWidth / 2 + posX[particleIndex] * 200 / (depths[particleIndex] + 200);
        // The scale is 200/(depth+200): depth 0 draws at the star's true offset from centre and
        // depth 200 at half that, so distant stars gather at the centre. y is subtracted so that
        // positive y points up.
        projectedY = screenHeight / 2 - posY[particleIndex] * 200 / (depths[particleIndex] + 200);
        if (brightness > 255) {
            brightness = 255;
        }
        if (brightness < 0) {
            brightness = 0;
        }
        switch (colorMode) {
            case 0:
                offscreenGraphics.setColor(brightness, brightness, brightness);
                // Star 22 alone is drawn as a rounded box sized depth/(255 - brightness); an
                // exception from that division or the drawing is caught, and the star is skipped.
                if (particleIndex != 22) {
                    offscreenGraphics.drawLine(projectedX, projectedY, projectedX, projectedY);
                } else {
                    try {
                        offscreenGraphics.fillRoundRect(projectedX, projectedY, depths[particleIndex] / (255 - brightness), depths[particleIndex] / (255 - brightness), particleIndex, particleIndex);
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                offscreenGraphics.setColor(brightness, brightness, brightness);
                // The disc size is brightness/depth in integer division: brightness 200 at depth
                // 50 gives 4 pixels, and once depth exceeds brightness the size is 0. Depth 0 is
                // raised to 1 so the division cannot fail.
                int _depth=depths[particleIndex];
                if(_depth==0)
                 _depth=1;
                offscreenGraphics.fillArc(projectedX, projectedY, brightness / _depth, brightness / _depth, 0, 360);
                break;

            case 2:
                // rnd is 0..5 and picks one of six tints that invert one or two channels.
                int rnd = (random.nextInt() >>> 1) % 6;
                switch (rnd) {
                    case 0:
                        offscreenGraphics.setColor(255 - brightness, brightness, brightness);
                        break;
                    case 1:
                        offscreenGraphics.setColor(brightness, 255 - brightness, brightness);
                        break;
                    case 2:
                        offscreenGraphics.setColor(brightness, brightness, 255 - brightness);
                        break;
                    case 3:
                        offscreenGraphics.setColor(255 - brightness, 255 - brightness, brightness);
                        break;
                    case 4:
                        offscreenGraphics.setColor(255 - brightness, brightness, 255 - brightness);
                        break;
                    case 5:
                        offscreenGraphics.setColor(brightness, 255 - brightness, 255 - brightness);
                        break;
                    case 6:
                        offscreenGraphics.setColor(255 - brightness, 255 - brightness, 255 - brightness);
                        break;
                }

                if (particleIndex != 22) {
                    offscreenGraphics.drawLine(projectedX, projectedY, projectedX, projectedY);
                } else {
                    try {
                        offscreenGraphics.fillRoundRect(projectedX, projectedY, depths[particleIndex] / (255 - brightness), depths[particleIndex] / (255 - brightness), particleIndex, particleIndex);
                    } catch (Exception e) {
                    }
                }
                break;

            case 3:
                // Without clearing the sign bit, rnd is -5..5; negative values match no case, so
                // the colour set for the previous star is kept.
                rnd = random.nextInt() % 6;
                switch (rnd) {
                    case 0:
                        offscreenGraphics.setColor(255 - brightness, brightness, brightness);
                        break;
                    case 1:
                        offscreenGraphics.setColor(brightness, 255 - brightness, brightness);
                        break;
                    case 2:
                        offscreenGraphics.setColor(brightness, brightness, 255 - brightness);
                        break;
                    case 3:
                        offscreenGraphics.setColor(255 - brightness, 255 - brightness, brightness);
                        break;
                    case 4:
                        offscreenGraphics.setColor(255 - brightness, brightness, 255 - brightness);
                        break;
                    case 5:
                        offscreenGraphics.setColor(brightness, 255 - brightness, 255 - brightness);
                        break;
                    case 6:
                        offscreenGraphics.setColor(255 - brightness, 255 - brightness, 255 - brightness);
                        break;
                }
                int _depth2=depths[particleIndex];
                if(_depth2==0)
                 _depth2=1;
                offscreenGraphics.fillArc(projectedX, projectedY, brightness / _depth2, brightness / _depth2, 0, 360);
                break;

            case 4:
                rnd = random.nextInt() % 6;
                switch (rnd) {
                    case 0:
                        offscreenGraphics.setColor(255 - brightness, brightness, brightness);
                        break;
                    case 1:
                        offscreenGraphics.setColor(brightness, 255 - brightness, brightness);
                        break;
                    case 2:
                        offscreenGraphics.setColor(brightness, brightness, 255 - brightness);
                        break;
                    case 3:
                        offscreenGraphics.setColor(255 - brightness, 255 - brightness, brightness);
                        break;
                    case 4:
                        offscreenGraphics.setColor(255 - brightness, brightness, 255 - brightness);
                        break;
                    case 5:
                        offscreenGraphics.setColor(brightness, 255 - brightness, 255 - brightness);
                        break;
                    case 6:
                        offscreenGraphics.setColor(255 - brightness, 255 - brightness, 255 - brightness);
                        break;
                }
                // Joins each star to the previous one, projected the same way; star 1, the first
                // drawn, starts from the top-left corner.
                if (particleIndex > 1) {
                    prevX = screenWidth / 2 + posX[particleIndex - 1] * 200 / (depths[particleIndex - 1] + 200);
                    prevY = screenHeight / 2 - posY[particleIndex - 1] * 200 / (depths[particleIndex - 1] + 200);
                }

                offscreenGraphics.drawLine(prevX, prevY, projectedX, projectedY);

                break;
        }

    }

    /**
     * Builds new x, y and depth arrays of length count, with x in -2w..2w-1, y in -2h..2h-1 and
     * depth in 0..1899, then clears the offscreen image so old trails vanish.
     */
    private void initStars(int count) {
        posX = new int[count];
        posY = new int[count];
        depths = new int[count];
        for (particleIndex = 0; particleIndex < count; particleIndex++) {
            posX[particleIndex] = (random.nextInt() >>> 1) % (screenWidth << 2) - (screenWidth << 1);
            posY[particleIndex] = (random.nextInt() >>> 1) % (screenHeight << 2) - (screenHeight << 1);
            depths[particleIndex] = (random.nextInt() >>> 1) % 1900;
        }
        clearScreen(offscreenGraphics);
    }
}
