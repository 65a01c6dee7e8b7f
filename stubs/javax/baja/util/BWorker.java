// Stand-in for the host's javax.baja API: a component that runs a Worker while it is running.
package javax.baja.util;

import javax.baja.sys.BComponent;

public abstract class BWorker extends BComponent
{
  public abstract Worker getWorker();

  protected String getWorkerThreadName() { return getName(); }

  public void started()
    throws Exception
  {
    startWorker();
  }

  public void stopped()
    throws Exception
  {
    stopWorker();
  }

  public void startWorker() { getWorker().start(getWorkerThreadName()); }

  public void stopWorker() { getWorker().stop(); }
}
