package com.tridium.basicdriver.serial;

import com.tridium.basicdriver.BBasicNetwork;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.serial.BISerialHelperParent;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSerialNetwork
  extends BBasicNetwork
  implements BISerialHelperParent
{
  
/*-(begin_properties)-*/
/* <properties>
  <property name="interMessageDelay" type="BRelTime" default="BRelTime.make(0L)">
    <facets>
      <facet name="showMilliseconds" value="BBoolean.TRUE" />
      <facet name="min" value="BRelTime.make(0L)" />
      <facet name="max" value="BRelTime.SECOND" />
    </facets>
  </property>
  <property name="serialPortConfig" type="BSerialHelper" default="new BSerialHelper()">
  </property>
</properties>
 */
//
// The remainder of this code is auto generated.  Do not edit!
// Do not custom modify code between begin/end markers
//
////////////////////////////////////////////////////////////////
// interMessageDelay
////////////////////////////////////////////////////////////////

  public static final Property interMessageDelay = newProperty(0, BRelTime.make(0L), BFacets.make("showMilliseconds", BBoolean.TRUE, "min", BRelTime.make(0L), "max", BRelTime.SECOND));

  public BRelTime getInterMessageDelay() { return (BRelTime)get(interMessageDelay); }

  public void setInterMessageDelay(BRelTime v) { set(interMessageDelay, v, null); }

////////////////////////////////////////////////////////////////
// serialPortConfig
////////////////////////////////////////////////////////////////

  public static final Property serialPortConfig = newProperty(0, new BSerialHelper(), null);

  public BSerialHelper getSerialPortConfig() { return (BSerialHelper)get(serialPortConfig); }

  public void setSerialPortConfig(BSerialHelper v) { set(serialPortConfig, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialNetwork.class);

/*-(end_properties)-*/
//
// Lifecycle methods
//
  public void serviceStarted() throws Exception
  {
    subscriber = new NameSubscriber(this);
    subscriber.subscribe((BComponent)getParent());
    subscriber.subscribe(getSerialPortConfig());
    getSerialPortConfig().setSerialHelperParent(this);
    synchronized(this)
    {
      log = getLog();
    }

    super.serviceStarted();
  }
  
  public void serviceStopped() throws Exception
  {
    super.serviceStopped();
    subscriber.unsubscribeAll();
    subscriber = null;
  }

  protected final void serialServiceStarted() throws Exception {}
  protected final void serialServiceStopped() throws Exception {}

  protected final void serialNetworkStarted() {}
  protected final void serialNetworkStopped() {}
  protected final void serialNetworkChanged(Property prop, Context context) {}

////////////////////////////////////////////////////////////////
// State maintenance
////////////////////////////////////////////////////////////////
  public void startComm()
    throws Exception
  {
    try
    {
      super.startComm();
      serialInitError = null;
    }
    catch(Exception e)
    {
      serialInitError = "Could not enable serial communication (" + e + ")";
      throw e;
    }
    finally 
    {
      String error = checkSerialConfig();
      if (error == null)
        configOk();
      else
        configFail(error);
    }      
  }

  // Derived classes can override this method to evaluate the serial stuff
  protected String checkSerialConfig()
  {
    // return an error if the port portion is not set up
    if (getSerialPortConfig().getPortName().equals("none"))
      return "No port selected for serial communication.";
     return serialInitError; 
  }

////////////////////////////////////////////////////////////////
// Logging 
////////////////////////////////////////////////////////////////
  public final Log getLog()
  {
    String serialLogName = getName() + "_" + getSerialPortConfig().getPortName();
    if (!SlotPath.isValidName(serialLogName))
      serialLogName = SlotPath.escape(serialLogName);
    return Log.getLog(serialLogName);
  }
 
  public final String getLoggerName()
  {
    String serialLogName = getType().getTypeName() + "_" + getSerialPortConfig().getPortName();
    if (!SlotPath.isValidName(serialLogName))
      serialLogName = SlotPath.escape(serialLogName);
    return serialLogName;
  }

  private void updateLog()
  {
    String serialLogName = getName() + "_" + getSerialPortConfig().getPortName();
    if (!SlotPath.isValidName(serialLogName))
      serialLogName = SlotPath.escape(serialLogName);
    Log newLog = Log.getLog(serialLogName);

    synchronized(this)
    {
      if (log != null)
      {
        newLog.setSeverity(log.getSeverity());
        if (!newLog.getLogName().equals(log.getLogName()))
          Log.deleteLog(log.getLogName());
      }
      log = newLog;
    }
  }

////////////////////////////////////////////////////////////////
// State maintenance
////////////////////////////////////////////////////////////////

  public final void reopenPort()
  {
    try
    {
      // Make sure a port is selected.
      if (getSerialPortConfig().getPortName().equals("none"))
      {
        configFail("No port selected for serial communication.");
        stopComm();
        return;
      }

      restartSerialNetwork();
    }
    catch(Exception e)
    {
      getLog().error("BSerialNetwork caught exception in reopenPort(): ", e);
    }
  }

  private void restartSerialNetwork()
    throws Exception
  {
    if (!isDisabled() && !isDown() && !isFatalFault())
    {
      if (log.isTraceOn())
        log.trace(getName() + " *** Restarting serial comm ***");

      stopComm();
      startComm();
    }
  }

  private Log log = null;
  private Subscriber subscriber;
  private String serialInitError = null;

////////////////////////////////////////////////////////////////
// NameSubscriber class
////////////////////////////////////////////////////////////////

  private class NameSubscriber extends Subscriber
  {
    private BSerialNetwork net;

    public NameSubscriber(BSerialNetwork net)
    {
      this.net = net;
    }

    public void event(BComponentEvent event)
    {
      if (event.getId() == BComponentEvent.PROPERTY_RENAMED)
      {
        if (event.getSlot().equals(net.getPropertyInParent()))
        {
          net.updateLog();
        }
      }
      else if (event.getId() == BComponentEvent.PROPERTY_CHANGED)
      {
        if (event.getSlot().equals(BSerialHelper.portName))
        {
          net.updateLog();
        }
      }
    }
  }
}
