// Stand-in for the host's serial port service component.
package javax.baja.serial;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class BSerialService extends BComponent implements BISerialService
{
  public static final Property minTimeout = newProperty(0, 100, null);

  public int getMinTimeout() { return getInt(minTimeout); }

  public Type[] getServiceTypes() { return new Type[] { BISerialService.TYPE }; }

  public void serviceStarted() throws Exception { }

  public void serviceStopped() throws Exception { }
}
