// Stand-in for the host's javax.baja API: polls its subscribed pollables once per poll rate on
// its own thread while it is running.
package javax.baja.driver.util;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;

public abstract class BPollScheduler extends BComponent
{
  public static final Property pollRate = newProperty(0, BRelTime.make(1000L), null);

  public BRelTime getPollRate() { return (BRelTime)get(pollRate); }

  public void setPollRate(BRelTime v) { set(pollRate, v, null); }

  public void subscribe(BIPollable p) { pollables.addIfAbsent(p); }

  public void unsubscribe(BIPollable p) { pollables.remove(p); }

  public abstract void doPoll(BIPollable p) throws Exception;

  public void started()
    throws Exception
  {
    thread = new Thread(new Runnable() { public void run() { pollLoop(); } }, "Poll:" + getParent().getName());
    thread.setDaemon(true);
    thread.start();
  }

  public void stopped()
    throws Exception
  {
    Thread t = thread;
    thread = null;
    if (t != null)
      t.interrupt();
  }

  private void pollLoop()
  {
    Thread self = Thread.currentThread();
    while (thread == self)
    {
      for (BIPollable p : pollables)
      {
        try
        {
          doPoll(p);
        }
        catch (Exception e)
        {
          Log.getLog("poll").error("Poll of " + p + " failed", e);
        }
      }
      try
      {
        Thread.sleep(getPollRate().getMillis());
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  private final CopyOnWriteArrayList<BIPollable> pollables = new CopyOnWriteArrayList<BIPollable>();
  private volatile Thread thread;
}
