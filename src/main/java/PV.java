import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PV extends MIDlet {
	
	public Display dsp;
	public static PV midlet;
	private Random random;
        public static boolean info;
	public int al;
	
	public PV(){
		PV.midlet = this;
		random = new Random();
		dsp = Display.getDisplay(this);
	}

	public void startApp() {
		setEngine();
	}
	
	public void setEngine(){
		// nextInt() >>> 1 clears the sign bit so the remainder is never negative; al is always 1
		// to 4, one canvas per value.
		al = 1 + ((random.nextInt() >>> 1) % 4);
		if(al==1) dsp.setCurrent(new StarfieldCanvas());
		if(al==2) dsp.setCurrent(new WaveCanvas());
		if(al==3) dsp.setCurrent(new LineSpinCanvas());
		if(al==4) dsp.setCurrent(new ParticleCanvas());
	}
	
        public void pauseApp() {

        }

        public void destroyApp(boolean uncond) {
		notifyDestroyed();
	}
}
