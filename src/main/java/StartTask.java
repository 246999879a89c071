import java.util.TimerTask;

final class StartTask extends TimerTask {

    StartTask(GameMidlet midlet)
    {
        m_midlet = midlet;
    }

    public final void run()
    {
        try
        {
            byte status = Bootstrap.start(GameMidlet.mainLoop);
            if(status != 0)
            {
                m_midlet.destroyApp(true);
                m_midlet.notifyDestroyed();
                return;
            }
            Utility.setRunning(true);
            if(GameMidlet.mainThread == null)
            {
                Thread thread = new Thread(GameMidlet.mainLoop);
                GameMidlet.mainThread = thread;
                thread.start();
            }
            m_midlet.started = true;
        }
        catch(Throwable throwable)
        {
            System.out.println((new StringBuffer("Error in IASDK.start ")).append(throwable).toString());
        }
    }

    private final GameMidlet m_midlet;
}
