// Stand-in for the host's javax.baja API: runs the Runnables of a queue in order on one thread.
package javax.baja.util;

import javax.baja.log.Log;

public class Worker implements Runnable
{
  public Worker(Queue queue) { this.queue = queue; }

  /** Starts the worker on a new thread of the given name. */
  public synchronized void start(String threadName)
  {
    alive = true;
    thread = new Thread(this, threadName);
    thread.setDaemon(true);
    thread.start();
  }

  /** Stops the worker; what is still queued is not run. */
  public synchronized void stop()
  {
    alive = false;
    if (thread != null)
      thread.interrupt();
  }

  public void run()
  {
    while (alive)
    {
      try
      {
        Runnable r = (Runnable)queue.dequeue(-1);
        r.run();
      }
      catch (InterruptedException e)
      {
      }
      catch (Throwable t)
      {
        Log.getLog(Thread.currentThread().getName()).error("Worker task failed", t);
      }
    }
  }

  private final Queue queue;
  private volatile boolean alive;
  private Thread thread;
}
