// Stand-in for the host's javax.baja API: a read-only numeric point; its proxy ext sits in the
// slot "proxyExt".
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public class BNumericPoint extends BComponent
{
  public static final Property out = newProperty(0, new BStatusNumeric(), null);

  public BStatusValue getOutStatusValue() { return (BStatusValue)get(out); }

  public void setOut(BStatusValue v) { set(out, v, null); }

  public boolean isWritablePoint() { return false; }
}
