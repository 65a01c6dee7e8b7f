package com.tridium.basicdriver;

import javax.baja.driver.loadable.BLoadableDevice;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BasicDriver is a driver template.  If a driver needs to implement the 
 * generic read/write paradigm, then it can use basicdriver as a starting
 * point.
 */
public abstract class BBasicDevice extends BLoadableDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicDevice.class);
  
  /**
   * A device of this driver may only sit under a BBasicNetwork; subclasses keep this unless they
   * bind to a narrower network type.
   */
  public Type getNetworkType() { return BBasicNetwork.TYPE; }
}
