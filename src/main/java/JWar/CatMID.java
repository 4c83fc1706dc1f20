package JWar;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet{
    static CatMID instance;
    static GameScreen controller = null;
    
    /** creates an instance of CatMID and stores it in instance. */
    public CatMID(){
	instance = this;
    }
    
    /** Creates and shows the game screen on first start. */
    public void startApp(){
	// startApp runs again after each pause; this check keeps one GameScreen across resumes.
	if(controller == null){
	    controller = new GameScreen(this);
	    controller.showScreen(controller);
	}
    }
    
    /**  
     * Returns the Display associated with CatMID. 
     */
    static Display getDisplay(){
	return Display.getDisplay(instance);
    }

    public void pauseApp(){
	
    }
    
    public void destroyApp(boolean b){
	
    }

    /** 
     * Terminates the game screen and exits the MIDlet. 
     */
    public static void shutdown(){
	// Call only after startApp has run, since controller stays null until then.
	controller.terminate();
	instance.destroyApp(true);
	instance.notifyDestroyed();
	// getDisplay must not be used after this point.
	instance = null;
    }
}
