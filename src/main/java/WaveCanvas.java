/*
 * Draws a radial wave into an off-screen image: segments arms start at the screen centre, each a
 * chain of points - 1 steps whose angles are bent by waveOffsets, and the buffer is dimmed each
 * frame to leave trails. Each paint shows the buffer and moves a seven-phase colour cycle on. It
 * then takes a random step in the first wave offset and lets the later offsets follow it. After
 * that it draws the arms, fades the buffer and calls repaint again. A thread started from an
 * instance initializer re-rolls the drawing settings and fade every two seconds and sometimes asks
 * PV to switch canvas, while keys step curve type, colour mode and filter.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveCanvas extends Canvas implements Runnable {
    
    private Graphics graphics;
    private Image buffer;
    private int segments;
    private int points;       
    private int fade;  
    private float scale;
    private int drawMode;
    private int waveSpeed;
    private int width;
    private int height;
    private boolean redFalling;
    private boolean greenFalling;
    private boolean blueFalling;
    private float x;
    private float y;
    private float nextX;
    private float nextY;
    private float angle;
    private float angleStep;
    private float radius;
    private int red;
    private int green;
    private int blue;
    /**
     * phase runs 1 to 7: red, green and blue alone, then red with green, red with blue, green with
     * blue, and all three, each rising to 254 and falling back below 14.
     */
    private int phase;
    private int curveType;
    private int colorMode;
    private int filter;
    /**
     * Sized 40 because points never goes above 40 and indices only reach points - 1.
     */
    private float[] waveOffsets;
    private Random random;
    /**
     * Static so that a newly built canvas's thread takes over; the old loop's thread check then
     * fails and it ends.
     */
    private static Thread thread;
    
    {
        // Instance initializers run in text order before the constructor body, so these defaults
        // are in place before the next block starts the thread that reads them.
        red = 0;
        green = 0;
        blue = 0;
        phase = 1;
        filter = 0;
        curveType = 1;
        colorMode = 1;
        segments = 15;
        points = 20;
        fade = 60;
        scale = 1;
        drawMode = 0;
        waveSpeed = 9;
        waveOffsets = new float[40];
    }
    
    {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
        random = new Random();
        thread = new Thread(this);
        thread.start();
    }
    
    public final void run() {
        while (PV.midlet.engine == 2 && thread == Thread.currentThread()) {
            // Remainder 0 to 25; eleven cases act, so a pass switches canvas with chance 1 in 26
            // and changes nothing 15 times in 26.
            switch ((random.nextInt() >>> 1) % 26) {
                case 2:
                    System.gc();
                    PV.midlet.setEngine();
                break;
                case 3:
                    // Random modes are 0 to 13; modes 0 and 1 have no gradient branch in paint, so
                    // both draw in the phase colour.
                    colorMode = (this.random.nextInt() >>> 1) % 14;
                break;
                case 4:
                    if (fade < 84) fade = 15 + fade;
                break;
                case 5:
                    curveType = ((this.random.nextInt() >>> 1) % 6) + 1;
                break;
                case 6:
                    drawMode = (this.random.nextInt() >>> 1) % 4;
                break;
                case 7:
                    // Each pick adds four arms and narrows the angle between them.
                    segments = 4 + segments;
                break;
                case 8:
                    points = 5 + points; 
                    // Steps of 5 keep points between 5 and 40, inside waveOffsets.
                    if (points >= 40) points = 40;
                break;
                case 9:
                    points = points - 5;
                    if (points < 5) points = 5;
                break;
                case 10:
                    // The divisor n is 1 to 7. Radius ends up n times its size at scale 1, because
                    // radius divides by scale.
                    scale = (float) 1 / (((this.random.nextInt() >>> 1) % 7) + 1);
                break;
                case 11:
                    // Gives 1 to 8, all below the starting 9, so after the first pick the offset
                    // walk takes larger steps.
                    waveSpeed = ((this.random.nextInt() >>> 1) % 8) + 1;
                break;
                case 14:                
                    if (fade > 16) fade = fade - 15;
                break;
                default:
                break;
            }
            try { Thread.sleep(2000); } catch (InterruptedException e) { }
        }
    }
    
    public final void keyPressed(final int key) {
        // The wrap cases come first in the else-if chain and only one branch runs, so pressing 3
        // at type 6 gives 1 rather than 1 and then 2.
        if (key == KEY_NUM3 && curveType == 6) curveType = 1;
        else if (key == KEY_NUM1 && curveType == 1) curveType = 6;
        else if (key == KEY_NUM3 && curveType < 6) curveType++;
        else if (key == KEY_NUM1 && curveType > 1) curveType--;
        else if (key == KEY_NUM7 && colorMode == 14) colorMode = 1;
        else if (key == KEY_NUM9 && colorMode == 1) colorMode = 14;
        else if (key == KEY_NUM7 && colorMode < 14) colorMode++;
        else if (key == KEY_NUM9 && colorMode > 1) colorMode--;
        // filter cycles 0 to 7, and 0 shows the buffer without ImageFilter.
        if (key == KEY_NUM0) {
            filter++;
            if (filter > 7) filter = 0;
        }
        if (key == KEY_STAR) PV.info = !PV.info;
        if (key == KEY_NUM5) {
            System.gc();
            PV.midlet.setEngine();
        }
    }
    
    public final void keyRepeated(final int key) {
        keyPressed(key);
    }
    
    public final void paint(final Graphics g) {
        // The screen shows the buffer as the previous paint left it, which has already been faded
        // once.
        if (filter == 0) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageFilter.applyFilter(buffer, filter), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        final Graphics g2 = graphics;
        // Worked case for phase 1: red climbs by 1 to 254, then each frame adds 1 and takes 2, a
        // net fall of 1, until about 240 frames later it drops below 14, resets to 0 and the next
        // phase begins.
        switch (phase) {
            case 1:
                red++;
                if (red > 253) redFalling = true;
                if (redFalling) red = red - 2;
                if (red < 14 && redFalling) {
                    redFalling = false;
                    red = 0;
                    phase++;
                }
            break;
            case 2:
                green++;
                if (green > 253) greenFalling = true;
                if (greenFalling) green = green - 2;
                if (green < 14 && greenFalling) {
                    greenFalling = false;
                    green = 0;
                    phase++;
                }
            break;
            case 3:     
                blue++;
                if (blue > 253) blueFalling = true;
                if (blueFalling) blue = blue - 2;
                if (blue < 14 && blueFalling) {
                    blueFalling = false; 
                    blue = 0;
                    phase++;
                }
            break;
            // In the two-channel phases the falling channel is copied into the other, so both fall
            // together by a net 1 per frame.
            case 4:
                red++;
                green++;
                if (red > 253) redFalling = true;
                if (redFalling) {
                    green = green - 2;
                    red = green;
                }
                if (red < 14 && redFalling) {
                    redFalling = false;
                    red = 0;
                    green = 0;
                    phase++;
                }
            break;
            case 5:
                red++;
                blue++;
                if (red > 253) redFalling = true;
                if (redFalling) {
                    blue = blue - 2;
                    red = blue;
                }
                if (red < 14 && redFalling) {
                    redFalling = false;
                    red = 0;
                    blue = 0;
                    phase++;
                }
            break;
            case 6:                
                green++;
                blue++;
                if (green > 253) greenFalling = true;
                if (greenFalling) {
                    blue = blue - 2;
                    green = blue;
                }
                if (green < 14 && greenFalling) {
                    greenFalling = false;
                    blue = 0;
                    green = 0;
                    phase++;
                }
            break;
            case 7:
                // red and green take blue's value before blue is incremented, so they trail it by
                // one while rising; once falling, all three are set equal.
                red = green = blue++;               
                if (green > 253) greenFalling = true;
                if (greenFalling) blue = red = green = blue - 2;
                if (green < 14 && greenFalling) {    
                    blue = 0;
                    greenFalling = false;
                    red = green = 0;
                    phase = 1;
                }
            break;
        }       
        // radius is the step length: the shorter screen side divided by scale and by points, so a
        // 240-pixel side at scale 1 with 20 points gives 12.
        if (width > height) radius = height / scale / points;
        else radius = width / scale / points;
        // angle is spread over one full turn, in radians.
        angle = (float) (Math.abs((random.nextFloat() * 360)) * Math.PI / 180);
        final float speed = Math.abs(random.nextFloat()) * 50;
        angleStep = (float) (2 * Math.PI / segments);
        // speed is used only here: when it is below 2, about one frame in 25, angle is drawn over
        // four turns instead.
        if (speed < 2) angle = (float) (Math.abs((random.nextFloat() * 1440)) * Math.PI / 180);
        // waveOffsets[0] takes a random step of at most 1 / waveSpeed radian, about 0.11 at the
        // starting 9. Each later entry then moves 10% of the way toward the one before it, which
        // has already been updated this frame, so a change spreads outward along the arms with
        // growing lag.
        waveOffsets[0] = (float) (waveOffsets[0] + Math.sin(angle) / waveSpeed);
        for (int point = 1; point < points; point++) {
            waveOffsets[point] = (float) (waveOffsets[point] + (waveOffsets[(point-1)] - waveOffsets[point]) * 0.1);
        }
        // Every arm restarts at the screen centre and walks points - 1 steps; each step is drawn
        // from the current point to the next, which then becomes current.
        for (int segment = 0; segment < segments; segment++) {
            x = (float) (0.5 * width);
            y = (float) (0.5 * height);
            for (int point = 1; point < points; point++) {
                // Phase colour first; colour modes 2 to 14 below overwrite it.
                g2.setColor(red, green, blue);
                // Types 1, 3, 4, 5 and 6 also move the current point before the draw, so a drawn
                // piece need not start where the last one ended; type 2 keeps the chain joined.
                if (curveType == 1) {
                    nextX = (float) (x + Math.cos(segment * angleStep + waveOffsets[1]) * radius);
                    nextY = (float) (y + Math.sin(segment * angleStep + waveOffsets[point]) * radius);
                    x += (float) (Math.cos(segment * angleStep + waveOffsets[point]) * radius);
                }
                if (curveType == 2) {
                    nextX = (float) (x + Math.sin(segment * angleStep + waveOffsets[point]) * radius);
                    nextY = (float) (y + Math.cos(segment * angleStep + waveOffsets[point]) * radius);
                }
                // tan grows without limit near odd multiples of pi/2, so types 3 to 5 can throw
                // points far off screen.
                if (curveType == 3) {
                    nextX = (float) (x + Math.tan(segment * angleStep + waveOffsets[1]) * radius);
                    nextY = (float) (y + Math.cos(segment * angleStep + waveOffsets[point]) * radius);
                    y -= (float) (Math.sin(segment * angleStep + waveOffsets[point]) * radius);
                }
                if (curveType == 4) {
                    nextX = (float) (x + Math.tan(segment * angleStep + waveOffsets[1]) * radius);
                    nextY = (float) (y + Math.cos(segment * angleStep + waveOffsets[point]) * radius);
                    x = y - (float) (Math.sin(segment * angleStep + waveOffsets[point]) * radius);
                }
                if (curveType == 5) {
                    nextX = (float) (x + Math.tan(segment * angleStep + waveOffsets[1]) * radius);
                    nextY = (float) (y + Math.cos(segment * angleStep + waveOffsets[point]) * radius);
                    x = x * nextY * angleStep + waveOffsets[point] - (float) (Math.sin(segment * angleStep + waveOffsets[point]) * radius);
                }
                // The update runs twice: the second next point is computed from a start already
                // moved once, and the start ends up moved by two steps.
                if (curveType == 6) {
                    nextX = (float) (x + Math.cos(segment * angleStep + waveOffsets[1]) * radius);
                    nextY = (float) (y + Math.sin(segment * angleStep + waveOffsets[1]) * radius);
                    x += (float) (Math.sin(segment * angleStep + waveOffsets[point]) * radius);
                    y += (float) (Math.cos(segment * angleStep + waveOffsets[point]) * radius);
                    nextX = (float) (x + Math.cos(segment * angleStep + waveOffsets[1]) * radius);
                    nextY = (float) (y + Math.sin(segment * angleStep + waveOffsets[1]) * radius);
                    x += (float) (Math.sin(segment * angleStep + waveOffsets[point]) * radius);
                    y += (float) (Math.cos(segment * angleStep + waveOffsets[point]) * radius);
                }
                // Gradient worked case: with 20 points, point 10 gives 255 - 2550 / 20 = 128 and
                // point 19 gives 13, dividing after the multiply. point never reaches points, so
                // the channel stays above 0.
                if (colorMode == 2) {
                    g2.setColor(255, 255 - (point * 255/points), 0);
                }
                if (colorMode == 3) {
                    g2.setColor(red, 255 - (point * 255/points), 255);
                }
                if (colorMode == 4) {
                    g2.setColor(255 - (point * 255/points), 255, 0);
                }
                if (colorMode == 5) {
                    g2.setColor(255 - (point * 255/points), 255 - (point * 255/points), 255);
                }
                if (colorMode == 6) {
                    g2.setColor(255 - (point * 255/points), 255, 255);
                }
                if (colorMode == 7) {
                    g2.setColor(0, 255, 255 - (point * 255/points));
                }
                if (colorMode == 8) {
                    g2.setColor(255, green, 255 - (point * 255/points));
                }
                if (colorMode == 9) {
                    g2.setColor(255, 255 - (point * 255/points), 255 - (point * 255/points));
                }
                if (colorMode == 10) {
                    g2.setColor(red, 255 - (point * 255/points), 0);
                }
                if (colorMode == 11) {
                    g2.setColor(255, 255 - (point * 255/points), 255);
                }
                if (colorMode == 12) {
                    g2.setColor(255 - (point * 255/points), 0, 255);
                }
                if (colorMode == 13) {
                    g2.setColor(255 - (point * 255/points), (point * 255/points), 0);
                }
                if (colorMode == 14) {
                    g2.setColor(blue, 255, 255 - (point * 255/points));
                }
                // Modes 1 and 2 use the next point as the corner and the current coordinates as
                // width and height, so shapes grow larger the further the current point is from
                // the top left.
                if (drawMode == 0) {
                    g2.drawLine((int) x, (int) y, (int) nextX, (int) nextY);
                }
                if (drawMode == 1) {
                    g2.fillArc((int) nextX, (int) nextY, (int) x, (int) y, 0, 360);
                }
                if (drawMode == 2) {
                    g2.fillRect((int) nextX, (int) nextY, (int) x, (int) y);
                }
                if (drawMode == 3) {
                    // Mode 3 reads the clock once per point, pads each field to two digits and
                    // writes the time as HH:MM:SS at the current point.
                    final Calendar c = Calendar.getInstance();
                    String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                    if (hour.length() == 1) hour = "0" + hour;
                    String minute = String.valueOf(c.get(Calendar.MINUTE));
                    if (minute.length() == 1) minute = "0" + minute;
                    String second = String.valueOf(c.get(Calendar.SECOND));
                    if (second.length() == 1) second = "0" + second;
                    g2.drawString(hour + ":" + minute + ":" + second, (int) x, (int) y, Graphics.TOP | Graphics.LEFT);
                }
                x = nextX;
                y = nextY;
            }
        }
        // Fading after drawing means each frame is dimmed once before it is first shown; below
        // fade 3 the buffer is wiped instead.
        if (fade >= 3) fadeBackground(g2);
        else {
            g2.setColor(0x000000);
            g2.fillRect(0, 0, width, height);
        }
        // Drawn on the screen Graphics only, so the status line leaves no trail.
        if (PV.info) {
            g.setColor(0xAAAA00);
            g.drawString(curveType + "  " + fade + "  " + colorMode + "  " + points + "  " + scale, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Asking for another repaint from inside paint keeps the animation running without a
        // timer.
        repaint();
    }
    
    /**
     * Covers the buffer with black at alpha 100 - fade out of 255, so the default fade of 60 gives
     * alpha 40; each call builds a new pixel array of width * height.
     */
    private void fadeBackground(final Graphics g) {
        final int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ((100 - fade) << 24);
        }
        g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
    }
}
