/*
 * Draws five small shapes that circle the screen centre on sine and cosine paths into an
 * off-screen image, leaving trails that fade. Each paint shows the buffer and then dims it with a
 * see-through black layer. It then draws the shapes for the next frame, moves the angles and
 * colour on, and calls repaint, so painting never stops. A thread started by the constructor
 * changes speed, fade and colour mode at random, and sometimes asks PV to switch to another
 * canvas. Keys change the same settings, plus the filter and the info overlay.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LineSpinCanvas extends Canvas implements Runnable {
    
    private Image buffer;
    private Graphics bufferGraphics;
    private int width;
    private int height;
    /**
     * colorValue moves by colorStep each frame; colorStep starts at 1, becomes -1 on the way down
     * from 254 and becomes 21 after a bounce off the bottom.
     */
    private int colorStep = 1;
    private int colorMode = 0;
    private int colorValue = 21;
    private float angleA;
    private float angleB;
    private int speed;
    private int fade;
    private int filter;   
    private int shapeIndex;
    private int pendingSteps;
    private boolean speedingUp;
    private boolean slowingDown;     
    private Random random;
    /**
     * Static so that a newer canvas's thread replaces it; the older run loop then sees it is no
     * longer the current thread and ends.
     */
    private static Thread thread;
    
    public LineSpinCanvas() {      
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        fade = 80;
        speed = 200;
        filter = 0;
        shapeIndex = 0;
        random = new Random();
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * The loop keeps running only while engine is 3; once setEngine picks another canvas, this
     * thread finishes its current pass and stops.
     */
    public final void run() {
        // The thread check also ends this loop when setEngine picks 3 again, because the new
        // LineSpinCanvas overwrites the static thread.
        while (PV.midlet.engine == 3 && thread == Thread.currentThread()) {
            // Speed ramps one unit every 25 ms on this thread, so 100 steps take about 2.5 seconds
            // and 400 about 10, and the next random pick waits that long.
            if (speedingUp) {
                while (pendingSteps != 0) {
                    speed++;
                    pendingSteps--;
                    try { Thread.sleep(25); } catch (InterruptedException e) { e.printStackTrace(); } 
                }
                speedingUp = false;
            } 
            if (slowingDown) {
                while (pendingSteps != 0) {
                    speed--;
                    pendingSteps--;
                    try { Thread.sleep(25); } catch (InterruptedException e) { e.printStackTrace(); } 
                }
                slowingDown = false;
            }
            // Clearing the sign bit keeps the remainder in 0 to 19; only eight cases act, so each
            // pass switches canvas with chance 1 in 20 and changes nothing 12 times in 20.
            switch ((random.nextInt() >>> 1) % 20) {
                case 2:
                    System.gc();
                    PV.midlet.setEngine();
                break;
                case 4: 
                    // Adding 15 only below 84 keeps fade at most 98, and subtracting 15 only above
                    // 16 keeps it at least 2.
                    if (fade < 84) fade = 15 + fade;
                break;
                case 5:
                    speedingUp = true;
                    pendingSteps = 100;
                break;
                case 6:
                    // Picks 0 to 5; mode 6 is reached only through the increment at the bottom of
                    // the colour bounce in paint.
                    colorMode = (this.random.nextInt() >>> 1) % 6;
                break;
                case 8:
                    slowingDown = true;
                    pendingSteps = 100;
                break;
                case 14:
                    if (fade > 16) fade = fade - 15;
                break;
                case 15:                  
                    speedingUp = true;
                    pendingSteps = 400;
                break;
                case 18:
                    slowingDown = true; 
                    pendingSteps = 400;
                break;
                default:
                break;
            }
            // Near-zero speed re-rolls after half a second instead of two.
            try { if (speed < 25 && speed > -25) Thread.sleep(500); else Thread.sleep(2000); } 
            catch (InterruptedException e) { e.printStackTrace(); }
        }
    }
    
    public final void keyPressed(final int key) {
        final int action = getGameAction(key);
        if (action == Canvas.UP) speed = speed + 10;
        if (action == Canvas.DOWN) speed = speed - 10;
        if (key == Canvas.KEY_STAR) PV.info = !PV.info;
        // filter cycles 0 to 7, and 0 shows the buffer without ImageFilter.
        if (key == KEY_NUM0) {
            filter++;
            if (filter > 7) filter = 0;
        }
        if (key == KEY_NUM5) {
            System.gc();
            PV.midlet.setEngine();
        }
        if (key == KEY_POUND) { 
            // shapeIndex cycles 0 to 4 and is shown in the info line.
            shapeIndex++;
            if (shapeIndex > 4) shapeIndex = 0;
        }
        // Keys move fade by one and keep it within 1 to 99.
        if (key == KEY_NUM3 && fade < 99) fade++;
        if (key == KEY_NUM9 && fade > 1) fade--;
    }
    
    public final void keyRepeated(final int key) {
        keyPressed(key);
    }
    
    protected final void paint(final Graphics g) {
        // The screen shows the buffer as the previous paint left it, before this frame's dimming
        // and shapes.
        if (filter == 0) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageFilter.applyFilter(buffer, filter), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Overlay pixels are black with alpha 100 - fade out of 255; fade 80 gives alpha 20, so
        // old shapes fade over many frames, and below 3 the buffer is cleared outright.
        if (fade >= 3) { 
            final int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = ((100 - fade) << 24);
            }
            bufferGraphics.drawRGB(pixels, 0, width, 0, 0, width, height, true);
        } else {
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, width, height);
        }
        // sin times cos is never more than 0.5 in size, so bOff3 and bOff4 swing a quarter of the
        // screen each way while bOff and bOff2 swing half.
        final int bOff = (int) (Math.sin(angleA) * (width / 2));
        final int bOff2 = (int) (Math.cos(angleB) * (height / 2));
        final int bOff3 = (int) (Math.sin(angleA) * Math.cos(angleA) * (width / 2));
        final int bOff4 = (int) (Math.cos(angleB) * Math.sin(angleB) * (height / 2));
        // The increment at the bottom of the colour bounce can push colorMode to 7; this wraps it
        // back to 0.
        if (colorMode > 6) colorMode = 0;
        switch (colorMode) {
            case 0:
                bufferGraphics.setColor(0, colorValue, colorValue);
            break;
            case 1:
                bufferGraphics.setColor(colorValue, colorValue, 0);
            break;
            case 2:
                bufferGraphics.setColor(colorValue, 0, colorValue);
            break;
            case 3:
                bufferGraphics.setColor(0, 0, colorValue);
            break;
            case 4:
                bufferGraphics.setColor(0, colorValue, 0);
            break;
            case 5:
                bufferGraphics.setColor(colorValue, 0, 0);
            break;
            case 6:
                bufferGraphics.setColor(colorValue, colorValue, colorValue);
            break;
            default:
            break;
        }
        // The five calls pair the offsets differently, so each shape follows its own looping path;
        // bOff4 and bOff2 come from the height yet are also used on the x axis.
        drawShape(bOff3 + width / 2, bOff2 + height / 2, 0);
        drawShape(bOff + width / 2, bOff4 + height / 2, 1);
        drawShape(bOff + width / 2, bOff2 + height / 2, 2);
        drawShape(bOff4 + width / 2, bOff + height / 2, 1);
        drawShape(bOff2 + width / 2, bOff3 + height / 2, 0);
        // Angles move 0.01 radian for each full 100 of speed per frame, so speed 200 adds 0.02 and
        // any speed from -99 to 99 leaves them still.
        for (int i = 0; i < (Math.abs(speed) / 100); i++) {
            if (speed > 0) {
                angleA = (float) (angleA + 0.01);
                angleB = (float) (angleB + 0.01);
            } else {
                angleA = (float) (angleA - 0.01);
                angleB = (float) (angleB - 0.01);
            }
        }
        // Worked case: from 21 the value climbs by 1, is clamped to 254 and falls by 1; at 20 it
        // resets to 21, the mode advances, and the next climb goes 42, 63 and on to 252, where 273
        // clamps to 254.
        colorValue = colorValue + colorStep;
        if (colorValue >= 255) { 
            colorValue = 254;
            colorStep = -1;
        }
        if (colorValue <= 20) {
            colorValue = 21;
            colorStep = 21;
            colorMode++;
        }    
        // The info text goes to the screen Graphics, not the buffer, so it leaves no trail.
        if (PV.info) { 
            g.setColor(0x00AA00);
            g.drawString(speed + "  " + fade + "  " + shapeIndex, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Asking for another repaint from inside paint keeps the animation running without a
        // timer.
        repaint();
    }
    
    /**
     * Shape 0 draws three short lines sized by colorValue / 25 (0 to 10) and by colorMode, shape 1
     * plots one pixel, and shape 2 fills a square of side 2 * colorMode, which is empty in mode 0.
     */
    private void drawShape(final int x, final int y, final int shape) {
        switch (shape) {
            case 0:
                final int step = colorValue / 25;
                bufferGraphics.drawLine(x - step, y - step, x + colorMode, y + colorMode);
                bufferGraphics.drawLine(x + colorMode, y + colorMode, x - colorMode + step, y + colorMode + step);
                bufferGraphics.drawLine(x + colorMode + step, y - colorMode + step, x - colorMode + step, y - step + colorMode);
            break;
            case 1:
                bufferGraphics.drawLine(x, y, x, y);
            break;
            case 2:
                bufferGraphics.fillRect(x, y, colorMode << 1, colorMode << 1); 
            break;
            default:
            break;
        }
    }
}
