// Stand-in for the host's javax.baja API: a driver device, legal only under its network type.
package javax.baja.driver.loadable;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public abstract class BLoadableDevice extends BComponent
{
  public abstract Type getNetworkType();

  public boolean isParentLegal(BComponent parent) { return parent.getType().is(getNetworkType()); }
}
