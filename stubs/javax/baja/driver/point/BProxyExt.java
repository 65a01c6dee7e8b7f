// Stand-in for the host's javax.baja API: the extension that binds a point to a driver.
package javax.baja.driver.point;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.driver.loadable.BLoadableNetwork;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * Sits under its point in the slot "proxyExt".
 */
public abstract class BProxyExt extends BComponent
{
  /** The nearest network above. */
  public BLoadableNetwork getNetwork()
  {
    for (BComponent c = getParent(); c != null; c = c.getParent())
      if (c instanceof BLoadableNetwork)
        return (BLoadableNetwork)c;
    return null;
  }

  public BNumericPoint getParentPoint() { return (BNumericPoint)getParent(); }

  /** The value last commanded on a writable point, else null. */
  public BStatusValue getWriteValue()
  {
    BNumericPoint point = getParentPoint();
    return point instanceof BNumericWritable ? ((BNumericWritable)point).getWriteValue() : null;
  }

  /** A read succeeded: the value becomes the point's out value. */
  public void readOk(BStatusValue value)
  {
    faultCause = null;
    getParentPoint().setOut(value);
  }

  /** A write succeeded: the value becomes the point's out value. */
  public void writeOk(BStatusValue value)
  {
    faultCause = null;
    getParentPoint().setOut(value);
  }

  /** A write failed for the given cause. */
  public void writeFail(String cause) { faultCause = cause; }

  public String getFaultCause() { return faultCause; }

  public abstract BReadWriteMode getMode();

  public abstract void readSubscribed(Context cx) throws Exception;

  public abstract void readUnsubscribed(Context cx) throws Exception;

  public abstract boolean write(Context cx) throws Exception;

  private volatile String faultCause;
}
