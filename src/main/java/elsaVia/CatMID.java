/*
 * Starts the game as a MIDlet: the constructor stores the instance statically for exitApp, and
 * startApp shows the canvas, rebuilding it if it is null.
 */
package elsaVia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID 
        extends MIDlet 
{
	private static CatMID gMIDlet;
	private MahjongCanvas gCanv = new MahjongCanvas();

	public CatMID() 
        {
		gMIDlet = this;
	}
	
	public final void destroyApp(boolean p_unconditional) 
        {
	}

	public final void pauseApp() 
        {
	}

	public static final void exitApp() 
        {
		// A second call finds the field null.
		gMIDlet.notifyDestroyed();
		gMIDlet = null;
	}

	public final void startApp() 
        {
		if (gCanv == null) gCanv = new MahjongCanvas();
		Display.getDisplay(this).setCurrent(gCanv);
	}
}
