import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PV extends MIDlet {
	
	public Display dsp;
	public static PV midlet;
	private Random random;
        public static boolean info;
	public int engine;
	
	public PV(){
		PV.midlet = this;
		random = new Random();
		dsp = Display.getDisplay(this);
	}

	public void startApp() {
		setEngine();
	}
	
	public void setEngine(){
		// nextInt() >>> 1 clears the sign bit so the remainder is never negative; engine is always 1
		// to 4, one canvas per value.
		engine = 1 + ((random.nextInt() >>> 1) % 4);
		if(engine==1) dsp.setCurrent(new StarfieldCanvas());
		if(engine==2) dsp.setCurrent(new WaveCanvas());
		if(engine==3) dsp.setCurrent(new LineSpinCanvas());
		if(engine==4) dsp.setCurrent(new ParticleCanvas());
	}
	
        public void pauseApp() {

        }

        public void destroyApp(boolean uncond) {
		notifyDestroyed();
	}
}
