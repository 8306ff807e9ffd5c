/*
 * Animates a cloud of drifting coloured particles with fading trails and optional image filters on
 * a full-screen canvas. The constructor sizes an offscreen image to the screen, seeds the particle
 * arrays and starts a background thread. run then changes speed, count, fade and colour mode at
 * random intervals, and keys change the same fields directly. Each paint shows the offscreen
 * image, fades or clears it, moves and draws the particles into it, then calls repaint to get the
 * next frame. paint and the count growth in run are synchronized on the canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleCanvas extends Canvas implements Runnable {

    /**
     * Holds the frame between paints: paint shows it first and only then draws the next frame into
     * it, so the screen is one frame behind the particle positions.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private int screenWidth, screenHeight;
    /**
     * Trail strength. The fade overlay's alpha is 100 - fadeLevel, so a higher value darkens less
     * per frame and leaves longer trails. Below 3, the frame is cleared instead.
     */
    private int fadeLevel;
    /**
     * Loop index shared by paint, initParticles and drawParticle. drawParticle reads it to find
     * its particle, so it only works when called from paint's loop.
     */
    private int particleIndex;
    private int filterMode;
    private int colorMode;
    /**
     * Number of particles moved and drawn. It can fall below the array length without
     * reallocation, but each increase goes through initParticles, so it never exceeds the arrays.
     */
    private int particleCount;
    /**
     * Signed motion rate: each frame moves a particle |speed|/100 steps, backwards when negative.
     */
    private int speed;
    private int pendingSteps;
    private int[] posX;
    private int[] posY;
    private int[] colors;
    private byte[] velocityX;
    private byte[] velocityY;
    private boolean speedingUp;
    private boolean slowingDown;
    private Random random;
    /**
     * Static, so constructing a new canvas replaces it, and the run loop of any earlier canvas
     * then stops.
     */
    private static Thread thread;

    public ParticleCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        particleCount = 10;
        speed = 200;
        fadeLevel = 60;
        filterMode = 0;
        colorMode = 0;
        random = new Random();
        initParticles(particleCount);
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // The loop exits once the midlet switches to another engine number or a newer particle
        // canvas starts its thread.
        while (PV.midlet.engine == 4 && thread == Thread.currentThread()) {
            // A ramp runs to completion here at one unit every 25 ms, so 100 steps take about 2.5
            // s and 400 steps about 10 s before the next random event.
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
            // Clearing the sign bit gives 0..19, so each listed case has a 1 in 20 chance per
            // pass; the unlisted values do nothing.
            switch ((random.nextInt() >>> 1) % 20) {
                case 2:
                    System.gc();
                    // The loop only keeps running while the midlet's engine field stays 4.
                    PV.midlet.setEngine();
                    break;
                case 3:
                    // Shrinking only lowers the count; the arrays keep their size and the surplus
                    // particles are simply skipped.
                    if (particleCount > 11) {
                        particleCount -= 10;
                    }
                    break;
                case 4:
                    // Steps of 15 from these limits keep the level between 2 and 98, for example
                    // 83 becomes 98 and 17 becomes 2.
                    if (fadeLevel < 84) {
                        fadeLevel += 15;
                    }
                    break;
                case 5:
                    speedingUp = true;
                    pendingSteps = 100;
                    break;
                case 6:
                    colorMode = 0;
                    break;
                case 8:
                    slowingDown = true;
                    pendingSteps = 100;
                    break;
                case 13:
                    // Holding the lock that paint uses means the arrays are not replaced in the
                    // middle of a frame. The count stops growing once it is 1000 or more.
                    synchronized (this) {
                        if (particleCount < 1000) {
                            particleCount += 100;
                            initParticles(particleCount);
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
        // Arrow keys are matched through game actions; the digit, star and pound keys are matched
        // on the raw key code.
        int action = getGameAction(keys);
        if (action == UP) {
            speed += 10;
        }
        if (action == DOWN) {
            speed -= 10;
        }
        if (action == LEFT && particleCount > 11) {
            particleCount -= 10;
        }
        if (action == RIGHT) {
            // Growing reallocates and reseeds every particle and clears the trails.
            particleCount += 10;
            initParticles(particleCount);
        }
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
            // Cycles 0..7: 0 draws the image unfiltered, and 1..7 select an ImageFilter mode, with
            // 5 being the blur.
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
            colorMode++;
            if (colorMode > 1) {
                colorMode = 0;
            }
        }


    }

    public final void keyRepeated(int keys) {
        keyPressed(keys);
    }

    /**
     * A filtered frame is a new image built from the offscreen pixels on every paint.
     */
    protected final synchronized void paint(Graphics g) {
        if (filterMode == 0) {
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageFilter.applyFilter(offscreenImage, filterMode), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (fadeLevel >= 3) {
            // translucent black overlay fades the previous frame
            int[] fadeOverlay = new int[screenWidth * screenHeight];
            for (int i = 0; i < fadeOverlay.length; i++) {
                fadeOverlay[i] = (100 - fadeLevel) << 24;
            }
            offscreenGraphics.drawRGB(fadeOverlay, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        } else {
            clearScreen(offscreenGraphics);
        }
        for (particleIndex = 0; particleIndex < particleCount; particleIndex++) {
            int speedFactor;
            // A particle that leaves one edge reappears next to the opposite edge.
            if (posX[particleIndex] < 0) {
                posX[particleIndex] = screenWidth - 1;
            }
            if (posY[particleIndex] < 0) {
                posY[particleIndex] = screenHeight - 1;
            }
            if (posX[particleIndex] > screenWidth) {
                posX[particleIndex] = 1;
            }
            if (posY[particleIndex] > screenHeight) {
                posY[particleIndex] = 1;
            }
            // Each axis has a one-in-three chance per frame of re-rolling its direction to -1, 0
            // or 1, which gives a random walk.
            if ((random.nextInt() >>> 1) % 3 == 2) {
                velocityX[particleIndex] = (byte) ((random.nextInt() >>> 1) % 3 - 1);
            }
            if ((random.nextInt() >>> 1) % 3 == 1) {
                velocityY[particleIndex] = (byte) ((random.nextInt() >>> 1) % 3 - 1);
            }
            speedFactor = 0;
            // At the default speed of 200, a particle takes two steps per frame; when |speed| is
            // below 100, it does not move.
            while (speedFactor < Math.abs(speed) / 100) {
                if (speed > 0) {
                    posX[particleIndex] += velocityX[particleIndex];
                    posY[particleIndex] += velocityY[particleIndex];
                } else {
                    posX[particleIndex] -= velocityX[particleIndex];
                    posY[particleIndex] -= velocityY[particleIndex];
                }
                speedFactor++;
            }
            drawParticle(colors[particleIndex]);
        }
        if (PV.info) {
            g.setColor(0xaa0000);
            g.drawString(particleCount + "  " + speed + "  " + fadeLevel + "  " + colorMode, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Requesting a repaint from inside paint keeps frames coming without a timer.
        repaint();
    }

    private void clearScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * colorValue is clamped to 0..255 but only sizes particle 22's rounded shape. The draw colour
     * is the full value from colors.
     */
    private void drawParticle(int colorValue) {
        int prevX;
        int prevY;
        prevX = 0;
        prevY = 0;
        if (colorValue > 255) {
            colorValue = 255;
        }
        if (colorValue < 0) {
            colorValue = 0;
        }
        switch (colorMode) {
            case 0:
                offscreenGraphics.setColor(colors[particleIndex]);
                if (particleIndex != 22) {
                    offscreenGraphics.drawLine(posX[particleIndex], posY[particleIndex], posX[particleIndex], posY[particleIndex]);
                } else {
                    // Any exception from the size division or the drawing is caught, and the
                    // particle is not drawn this frame.
                    try {
                        offscreenGraphics.fillRoundRect(posX[particleIndex], posY[particleIndex], posY[particleIndex] / (255 - colorValue), posY[particleIndex] / (255 - colorValue), particleIndex, particleIndex);
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                offscreenGraphics.setColor(colors[particleIndex]);
                // Joins each particle to the one before it; particles 0 and 1 are joined to the
                // top-left corner instead.
                if (particleIndex > 1) {
                    prevX = posX[particleIndex - 1];
                    prevY = posY[particleIndex - 1];
                }
                offscreenGraphics.drawLine(prevX, prevY, posX[particleIndex], posY[particleIndex]);
                break;
        }
    }

    /**
     * Builds all five arrays at length count, giving each particle a random position, colour and
     * direction, then clears the offscreen image so no old trails remain.
     */
    private void initParticles(int count) {
        posX = new int[count];
        posY = new int[count];
        colors = new int[count];
        velocityX = new byte[count];
        velocityY = new byte[count];
        for (particleIndex = 0; particleIndex < count; particleIndex++) {
            // Clearing the sign bit before % keeps x in 0..screenWidth-1 and y in
            // 0..screenHeight-1.
            posX[particleIndex] = (random.nextInt() >>> 1) % screenWidth;
            posY[particleIndex] = (random.nextInt() >>> 1) % screenHeight;
            colors[particleIndex] = (random.nextInt() >>> 1) % 16581375;
            velocityX[particleIndex] = (byte) ((random.nextInt() >>> 1) % 3 - 1);
            velocityY[particleIndex] = (byte) ((random.nextInt() >>> 1) % 3 - 1);
        }
        clearScreen(offscreenGraphics);
    }
}
