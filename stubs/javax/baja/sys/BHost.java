// Stand-in for the host program that loads basicdriver: the root component of the tree, whose
// start and stop run the services and the components under it.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;

public class BHost extends BComponent
{
  /** Registers and starts every service of the tree, then starts the tree. */
  public void start()
    throws Exception
  {
    services.clear();
    collect(this);
    for (BIService s : services)
      Sys.register(s);
    for (BIService s : services)
      s.serviceStarted();
    startTree();
  }

  /** Stops the tree, then stops and unregisters the services. */
  public void stop()
    throws Exception
  {
    stopTree();
    for (BIService s : services)
    {
      s.serviceStopped();
      Sys.unregister(s);
    }
  }

  private void collect(BComponent c)
  {
    if (c instanceof BIService)
      services.add((BIService)c);
    for (BComponent child : c.children())
      collect(child);
  }

  private final List<BIService> services = new ArrayList<BIService>();
}
