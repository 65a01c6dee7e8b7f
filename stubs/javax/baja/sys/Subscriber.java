// Stand-in for the host's javax.baja API: receives the events of the components it subscribes to.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;

public abstract class Subscriber
{
  public void subscribe(BComponent c)
  {
    c.subscribers.add(this);
    subscribed.add(c);
  }

  public void unsubscribeAll()
  {
    for (BComponent c : subscribed)
      c.subscribers.remove(this);
    subscribed.clear();
  }

  public abstract void event(BComponentEvent event);

  private final List<BComponent> subscribed = new ArrayList<BComponent>();
}
