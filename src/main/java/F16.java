import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** This is the Main class. It is started by the MIDlet host */
public final class F16 extends MIDlet implements Runnable
{
    public static final boolean TEST_MODE = false;

    /** Handler for the game thread */
    private Thread gameThread;

    public static F16 m_midlet;

    private static boolean started = false;

    public static GameCanvas device;

    public F16()
    {
        m_midlet = this;
    }

    public final void startApp()
    {
        // startApp also runs when the app resumes. The canvas and the game thread are created only
        // on the first launch; on a resume the canvas is shown again.
        if (started == false)
        {
            // MIDlet launched, not resumed
            device = new GameCanvas(this);
            started = true;
            gameThread = new Thread(this);
            gameThread.start();
        }
        else
        {
            Display.getDisplay(this).setCurrent(device);
        }
    }

    private void quit()
    {
        notifyDestroyed();
    }

    public final void pauseApp()
    {
        return;
    }

    public final void destroyApp(boolean unconditional)
    {
        return;
    }

    public final void run()
    {
        try
        {
            // An exception from the game loop is logged. Shutdown still goes ahead, so the MIDlet
            // always ends when the loop ends.
            Game.runLoop();
        }
        catch (Exception ex)
        {
            ResourceReader.log(ex.toString());
            ex.printStackTrace();
        }
        // Close down the GameCanvas
        device.stop();
        device = null;
        // Now try and quit cleanly
        quit();
    }
}
