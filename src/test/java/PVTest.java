import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;

/**
 * Runs PV in MicroEmulator without a window, started as the README's headless command starts it,
 * and gives keys to the current canvas through the host's display. The tests run in name order:
 * the first sees PV as it starts and the last ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PVTest {

    private static final Class<?>[] CANVASES = {StarfieldCanvas.class, WaveCanvas.class, LineSpinCanvas.class, ParticleCanvas.class};

    @BeforeClass
    public static void startInHost() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PV"});
        waitFor(() -> PV.midlet != null && PV.midlet.dsp.getCurrent() instanceof Canvas);
    }

    @Test
    public void test1StartShowsTheCanvasThatEngineNames() {
        // setEngine shows the canvas through the host's event queue, and a canvas thread may pick
        // another effect meanwhile, so engine and the current canvas are read until they agree.
        waitFor(() -> {
            flush();
            int engine = PV.midlet.engine;
            return engine >= 1 && engine <= 4 && CANVASES[engine - 1] == PV.midlet.dsp.getCurrent().getClass();
        });
    }

    @Test
    public void test2StarfieldDrawsAndItsKeysAct() throws Exception {
        Canvas canvas = show(1);
        assertDraws(canvas, "offscreenImage");
        assertKeyStep(canvas, "speed", canvas.getKeyCode(Canvas.UP), 10);
        assertKeyStep(canvas, "speed", canvas.getKeyCode(Canvas.DOWN), -10);
        assertKeyStep(canvas, "starCount", canvas.getKeyCode(Canvas.RIGHT), 10);
        assertKeyStep(canvas, "starCount", canvas.getKeyCode(Canvas.LEFT), -10);
        assertKeyStep(canvas, "fadeLevel", Canvas.KEY_NUM3, 1);
        assertKeyStep(canvas, "fadeLevel", Canvas.KEY_NUM9, -1);
        assertWraps(canvas, "colorMode", Canvas.KEY_POUND, 4, 0);
    }

    @Test
    public void test3WavesDrawAndStepCurveAndColour() throws Exception {
        Canvas canvas = pick(2, () -> {
            PV.midlet.setEngine();
            // The canvas thread draws case 11 and then 0 for the wave speed. Its first draw may
            // come before these numbers are set and show another wave canvas, set in turn.
            AtomicInteger draws = new AtomicInteger();
            Object[] waves = new Object[1];
            waitFor(() -> {
                flush();
                if (waves[0] != PV.midlet.dsp.getCurrent()) {
                    waves[0] = PV.midlet.dsp.getCurrent();
                    draws.set(0);
                    try {
                        set(waves[0], "random", new Random() {
                            public int nextInt() {
                                return draws.getAndIncrement() == 0 ? 22 : 0;
                            }
                        });
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
                return draws.get() >= 2;
            });
        });
        assertDraws(canvas, "buffer");
        for (float offset : (float[]) field(canvas, "waveOffsets")) {
            assertTrue("wave offset " + offset, Float.isFinite(offset));
        }
        assertWraps(canvas, "curveType", Canvas.KEY_NUM3, 6, 1);
        press(Canvas.KEY_NUM1);
        assertEquals(6, get(canvas, "curveType"));
        assertKeyStep(canvas, "curveType", Canvas.KEY_NUM1, -1);
        assertWraps(canvas, "colorMode", Canvas.KEY_NUM7, 14, 1);
        press(Canvas.KEY_NUM9);
        assertEquals(14, get(canvas, "colorMode"));
        assertKeyStep(canvas, "colorMode", Canvas.KEY_NUM9, -1);
    }

    @Test
    public void test4SpinningLinesDrawAndItsKeysAct() throws Exception {
        Canvas canvas = show(3);
        assertDraws(canvas, "buffer");
        assertKeyStep(canvas, "speed", canvas.getKeyCode(Canvas.UP), 10);
        assertKeyStep(canvas, "speed", canvas.getKeyCode(Canvas.DOWN), -10);
        assertKeyStep(canvas, "fade", Canvas.KEY_NUM3, 1);
        assertKeyStep(canvas, "fade", Canvas.KEY_NUM9, -1);
        assertWraps(canvas, "shapeIndex", Canvas.KEY_POUND, 4, 0);
    }

    @Test
    public void test5ParticlesDrawAndTheirThreadLastsWhileAlIsFour() throws Exception {
        Thread[] thread = new Thread[1];
        Canvas canvas = pick(4, () -> {
            PV.midlet.setEngine();
            flush();
            thread[0] = (Thread) field(PV.midlet.dsp.getCurrent(), "thread");
            // Picking the particles again ends the thread of the canvas they replace.
            PV.midlet.setEngine();
            thread[0].join(20000);
            assertFalse(thread[0].isAlive());
            Thread.sleep(600);
            thread[0] = (Thread) field(PV.midlet.dsp.getCurrent(), "thread");
            assertEquals(4, PV.midlet.engine);
            assertTrue(thread[0].isAlive());
        });
        // pick has set engine to 0 and waited for the canvas threads to end.
        assertFalse(thread[0].isAlive());
        assertDraws(canvas, "offscreenImage");
        assertKeyStep(canvas, "speed", canvas.getKeyCode(Canvas.UP), 10);
        assertKeyStep(canvas, "speed", canvas.getKeyCode(Canvas.DOWN), -10);
        assertKeyStep(canvas, "particleCount", canvas.getKeyCode(Canvas.RIGHT), 10);
        assertKeyStep(canvas, "particleCount", canvas.getKeyCode(Canvas.LEFT), -10);
        assertKeyStep(canvas, "fadeLevel", Canvas.KEY_NUM3, 1);
        assertKeyStep(canvas, "fadeLevel", Canvas.KEY_NUM9, -1);
        assertWraps(canvas, "colorMode", Canvas.KEY_POUND, 1, 0);
    }

    @Test
    public void test6KeyZeroStepsTheFilterAndEachFilterDoesWhatItSays() throws Exception {
        Canvas canvas = show(1);
        for (int step = 1; step <= 8; step++) {
            press(Canvas.KEY_NUM0);
            assertEquals(step % 8, get(canvas, "filterMode"));
        }

        // A 3x3 image with one grey of average 128, which the threshold makes black. The centre
        // pixel is the only one that every neighbour of the blur exists for.
        int[] source = {0xff102030, 0xff0000ff, 0xffc8c8c8, 0xffff0000, 0xff00ff00, 0xff0a0a0a, 0xff808080, 0xfffafafa, 0xff000000};
        Image image = Image.createRGBImage(source.clone(), 3, 3, true);
        int[][] expected = {
            {0xff202020, 0xff555555, 0xffc8c8c8, 0xff555555, 0xff555555, 0xff0a0a0a, 0xff808080, 0xfffafafa, 0xff000000},
            {0xffefdfcf, 0xffffff00, 0xff373737, 0xff00ffff, 0xffff00ff, 0xfff5f5f5, 0xff7f7f7f, 0xff050505, 0xffffffff},
            {0xff000c1c, 0xff0000eb, 0xffb4b4b4, 0xffeb0000, 0xff00eb00, 0xff000000, 0xff6c6c6c, 0xffe6e6e6, 0xff000000},
            {0xff243444, 0xff1414ff, 0xffdcdcdc, 0xffff1414, 0xff14ff14, 0xff1e1e1e, 0xff949494, 0xffffffff, 0xff141414},
            {0xff704820, 0xffa57d55, 0xfffff0c8, 0xffa57d55, 0xffa57d55, 0xff5a320a, 0xffd0a880, 0xfffffffa, 0xff502800},
            {0xff102030, 0xff0000ff, 0xffc8c8c8, 0xffff0000, 0xff5f6163, 0xff0a0a0a, 0xff808080, 0xfffafafa, 0xff000000},
            null,
            {0xff000000, 0xff000000, 0xffffffff, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xffffffff, 0xff000000},
        };
        for (int type = 0; type < 8; type++) {
            if (type != 6) {
                assertArrayEquals("filter " + type, expected[type], pixels(ImageFilter.applyFilter(image, type)));
            }
        }
        // The smear copies a random choice of pixels onto their left neighbour; all eight are
        // left alone about once in sixty tries.
        int[] result = source;
        for (int tries = 0; Arrays.equals(result, source); tries++) {
            assertTrue("the smear never changes a pixel", tries < 100);
            result = pixels(ImageFilter.applyFilter(image, 6));
            for (int i = 0; i < source.length; i++) {
                assertTrue(result[i] == source[i] || i + 1 < source.length && result[i] == source[i + 1]);
            }
        }
        assertArrayEquals(source, pixels(image));
    }

    @Test
    public void test7StarFlipsTheInfoOverlay() throws Exception {
        Canvas canvas = show(1);
        while (get(canvas, "colorMode") != 0) {
            press(Canvas.KEY_POUND);
        }
        boolean info = PV.info;
        press(Canvas.KEY_STAR);
        assertEquals(!info, PV.info);
        // The overlay is the only 0xaa0000 on a grey starfield.
        waitFor(() -> showsOverlay() == PV.info);
        press(Canvas.KEY_STAR);
        assertEquals(info, PV.info);
        waitFor(() -> showsOverlay() == PV.info);
    }

    @Test
    public void test8KeyFiveShowsAnotherEffect() throws Exception {
        show(4);
        pick(2, () -> {
            press(Canvas.KEY_NUM5);
            assertEquals(2, PV.midlet.engine);
        });
    }

    @Test
    public void test9DestroyAppEndsTheMidlet() throws Exception {
        assertSame(PV.midlet, MIDletBridge.getCurrentMIDlet());
        PV.midlet.destroyApp(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != PV.midlet);
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Has PV's own setEngine pick the effect wanted; returns its canvas with the canvas threads ended. */
    private static Canvas show(int effect) throws Exception {
        return pick(effect, () -> PV.midlet.setEngine());
    }

    /**
     * Runs the action with PV's random numbers set so that setEngine picks the effect wanted, also
     * when a canvas thread switches on its own, then ends the canvas threads and returns the
     * canvas shown.
     */
    private static Canvas pick(int effect, Action action) throws Exception {
        Object own = field(PV.midlet, "random");
        set(PV.midlet, "random", new Random() {
            public int nextInt() {
                return (effect - 1) << 1;
            }
        });
        try {
            action.run();
            quiet();
        } finally {
            set(PV.midlet, "random", own);
        }
        Canvas canvas = (Canvas) PV.midlet.dsp.getCurrent();
        assertSame(CANVASES[effect - 1], canvas.getClass());
        return canvas;
    }

    /**
     * Each canvas thread loops only while engine names its effect and may call setEngine once more
     * on its way out, which sets engine again; so engine is set to 0 until no canvas thread runs and
     * engine stays 0.
     */
    private static void quiet() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        for (Thread thread; (thread = canvasThread()) != null || PV.midlet.engine != 0; ) {
            assertTrue("a canvas thread runs on while engine is 0", System.currentTimeMillis() < end);
            PV.midlet.engine = 0;
            if (thread != null) {
                thread.join(100);
            }
        }
        flush();
    }

    private static Thread canvasThread() {
        return Thread.getAllStackTraces().entrySet().stream()
            .filter(entry -> Arrays.stream(entry.getValue()).anyMatch(PVTest::isCanvasRun))
            .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static boolean isCanvasRun(StackTraceElement frame) {
        return frame.getMethodName().equals("run") && Arrays.stream(CANVASES).anyMatch(type -> type.getName().equals(frame.getClassName()));
    }

    private static void assertDraws(Canvas canvas, String image) throws Exception {
        int[] before = pixels((Image) field(canvas, image));
        waitFor(() -> {
            try {
                return !Arrays.equals(before, pixels((Image) field(canvas, image)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void assertKeyStep(Canvas canvas, String name, int key, int step) throws Exception {
        int before = get(canvas, name);
        press(key);
        assertEquals(name, before + step, get(canvas, name));
    }

    private static void assertWraps(Canvas canvas, String name, int key, int last, int first) throws Exception {
        for (int presses = 0; get(canvas, name) != last; presses++) {
            assertTrue(name + " never reaches " + last, presses <= last);
            press(key);
        }
        press(key);
        assertEquals(name, first, get(canvas, name));
    }

    private static void press(int key) {
        MIDletBridge.getMIDletAccess(PV.midlet).getDisplayAccess().keyPressed(key);
        flush();
    }

    /** Waits for what the host's event queue holds, such as a key or a new current canvas. */
    private static void flush() {
        serially(() -> { });
    }

    /** Runs the action on the host's event thread, between two paints, and waits for it. */
    private static void serially(Runnable action) {
        CountDownLatch handled = new CountDownLatch(1);
        PV.midlet.dsp.callSerially(() -> {
            action.run();
            handled.countDown();
        });
        try {
            assertTrue(handled.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads the host's screen between two paints, as a paint draws the overlay last. */
    private static boolean showsOverlay() {
        try {
            Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            MutableImage screen = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
            int[] rgb = new int[screen.getWidth() * 20];
            serially(() -> screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), 20));
            return Arrays.stream(rgb).anyMatch(pixel -> (pixel & 0xffffff) == 0xaa0000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static int get(Object owner, String name) throws ReflectiveOperationException {
        return (Integer) field(owner, name);
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
