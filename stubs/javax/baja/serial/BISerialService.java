// Stand-in for the host's javax.baja API: the host's serial port service.
package javax.baja.serial;

import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISerialService extends BIService
{
  public static final Type TYPE = Sys.loadType(BISerialService.class);

  /** The shortest receive timeout of a port, in ms. */
  public int getMinTimeout();
}
