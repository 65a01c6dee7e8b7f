// Stand-in for the host's javax.baja API: a writable numeric point.
package javax.baja.control;

import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;

public class BNumericWritable extends BNumericPoint
{
  public boolean isWritablePoint() { return true; }

  public BStatusValue getWriteValue() { return writeValue; }

  /**
   * Commands the point, as the host does: the value becomes its proxy ext's write value and the
   * ext is told to write it.
   */
  public void command(BStatusValue value)
    throws Exception
  {
    writeValue = value;
    ((BProxyExt)get("proxyExt")).write(null);
  }

  private volatile BStatusValue writeValue = new BStatusNumeric();
}
