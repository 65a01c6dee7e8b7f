package example;

import com.tridium.basicdriver.BBasicDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A device on the example's network.
 */
public class BExampleDevice extends BBasicDevice
{
  public Type getType() { return TYPE; }
  /**
   * The type every instance reports through getType, loaded once for the class.
   */
  public static final Type TYPE = Sys.loadType(BExampleDevice.class);
}
