/*
 * Creates one game canvas up front; the first startApp shows it and starts its thread, later
 * starts resume it, and pauseApp and destroyApp pause it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GTS extends MIDlet
{
	private GameScreen canvas = null;
	private boolean started;

	public GTS (){

		canvas  = new GameScreen(this);
		started = false;
	}

	protected void startApp (){

		if (started == true){
			
			canvas.resume();
		}
		else{
			
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
			started = true;
		}
	}

	protected void pauseApp (){

		canvas.pause();
	}

	protected void destroyApp (boolean unconditional){

		canvas.pause();
	}

	final void quit (){

		canvas.paused = true;
		// Called explicitly because notifyDestroyed does not invoke destroyApp.
		destroyApp(false);
		notifyDestroyed();
	}
}
