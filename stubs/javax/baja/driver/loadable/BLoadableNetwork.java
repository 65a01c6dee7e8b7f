// Stand-in for the host's javax.baja API: a driver network with a status, enabled flag and log.
package javax.baja.driver.loadable;

import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public abstract class BLoadableNetwork extends BComponent
{
  public static final Property status = newProperty(0, BStatus.ok, null);
  public static final Property enabled = newProperty(0, BBoolean.TRUE, null);

  public BStatus getStatus() { return (BStatus)get(status); }

  public boolean getEnabled() { return ((BBoolean)get(enabled)).getBoolean(); }

  public void setEnabled(boolean v) { set(enabled, BBoolean.make(v), null); }

  public boolean isDisabled() { return getStatus().isDisabled(); }

  public boolean isFault() { return getStatus().isFault(); }

  public boolean isDown() { return getStatus().isDown(); }

  /** The stand-in never raises a fatal fault. */
  public boolean isFatalFault() { return false; }

  /** Puts the network in fault for the given cause. */
  public void configFail(String cause)
  {
    faultCause = cause;
    setStatusBit(BStatus.FAULT, true);
  }

  /** Clears a configuration fault. */
  public void configOk()
  {
    faultCause = null;
    setStatusBit(BStatus.FAULT, false);
  }

  public String getFaultCause() { return faultCause; }

  public Log getLog() { return Log.getLog(getName()); }

  /** Changing enabled sets or clears the disabled status. */
  public void changed(Property prop, Context cx)
  {
    if (prop == enabled)
      setStatusBit(BStatus.DISABLED, !getEnabled());
  }

  /** Sets status only when the flag changes it. */
  private synchronized void setStatusBit(int bit, boolean on)
  {
    int bits = getStatus().getBits();
    int newBits = on ? bits | bit : bits & ~bit;
    if (newBits != bits)
      set(status, BStatus.make(newBits), null);
  }

  private volatile String faultCause;
}
