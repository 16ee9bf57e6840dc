/*
 * MIDlet entry point that builds one MainCanvas on the first start and shows it on the display
 * each time the application starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
	public static CMidlet instance = null;
	public static MainCanvas mainScreen = null;
 
	public CMidlet() {
		instance = this;
	}

	public final void startApp() {
		// startApp can run again after a pause, so the existing canvas is reused.
		if (mainScreen == null) {
			mainScreen = new MainCanvas();
		}	
		
		Display.getDisplay(instance).setCurrent(mainScreen);
	}

	public final void pauseApp() { }

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();		
	}

}
