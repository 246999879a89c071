/*
 * Timer task that starts the bootstrap with the midlet's main loop; a nonzero status destroys the
 * midlet, otherwise it marks running, starts the main loop thread once and flags the midlet as
 * started.
 */
import java.util.TimerTask;

final class StartTask extends TimerTask {

    StartTask(GameMidlet midlet)
    {
        this.midlet = midlet;
    }

    public final void run()
    {
        try
        {
            byte status = Bootstrap.start(GameMidlet.mainLoop);
            if(status != 0)
            {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                return;
            }
            Utility.setRunning(true);
            // A thread is made only when none exists, so a second run cannot start a second loop.
            if(GameMidlet.mainThread == null)
            {
                Thread thread = new Thread(GameMidlet.mainLoop);
                GameMidlet.mainThread = thread;
                thread.start();
            }
            midlet.started = true;
        }
        catch(Throwable throwable)
        {
            System.out.println("Error in IASDK.start " + throwable);
        }
    }

    private final GameMidlet midlet;
}
