package com.tridium.basicdriver.serial;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.comm.BCommPlugIn;
import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BasicException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.serial.BISerialHelperParent;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSerialComm
  extends BCommPlugIn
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
  public static final Type TYPE = Sys.loadType(BSerialComm.class);

/*-(end_properties)-*/
  public final void reopenPort()
  {
    try
    {
      // Make sure a port is selected.
      if (getSerialPortConfig().getPortName().equals("none"))
      {
        getNetwork().configFail("No port selected for serial communication.");
        getNetwork().stopComm();
        return;
      }

      restartSerialNetwork();
    }
    catch(Exception e)
    {
      getNetwork().getLog().error("BSerialNetwork caught exception in reopenPort(): ", e);
    }
  }

  private void restartSerialNetwork()
    throws Exception
  {
    BBasicNetwork net = getNetwork();
    if (!net.isDisabled() && !net.isDown() && !net.isFatalFault())
    {
      if (net.getLog().isTraceOn())
        net.getLog().trace(getName() + " *** Restarting serial comm ***");

      net.stopComm();
      net.startComm();
    }
  }

  public boolean commStarted() throws Exception
  {
    try
    {
      BISerialService platSvc = (BISerialService)Sys.getService(BISerialService.TYPE);
      serialPort = getSerialPortConfig().open(getNetwork().getName());
      serialPort.enableReceiveTimeout(platSvc.getMinTimeout());
      in  = serialPort.getInputStream();
      out = serialPort.getOutputStream();
    }
    catch(Exception e)
    {
      getNetwork().getLog().error("Error opening and configuring the serial port", e);
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch(Exception x)
        {
          getNetwork().getLog().error("Unable to close serial input stream.", x);
        }
      }
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch(Exception x)
        {
          getNetwork().getLog().error("Unable to close serial output stream.", x);
        }
      }
      if (serialPort != null)
      {
        serialPort.close();
      }
      throw e;
    }

    CommReceiver commRx = getCommReceiver();
    commRx.setInputStream(in);
    getCommTransmitter().setOutputStream(out);
    rxThread = new Thread(commRx, "SerialRcv:" + getNetwork().getName());
    commRx.setAlive(true);
    rxThread.start();
    rxThread.setPriority(Thread.NORM_PRIORITY);

    return true;
  }

  public void commStopped() throws Exception
  {
    getCommReceiver().setAlive(false);
    if (getCommReceiver() != null && rxThread != null)
    {
      rxThread.interrupt();
    }
    if (in != null)
    {
      try
      {
        in.close();
      }
      catch(Exception e)
      {
        getNetwork().getLog().error("Unable to close serial input stream.", e);
      }
    }
    if (out != null)
    {
      try
      {
        out.close();
      }
      catch(Exception e)
      {
        getNetwork().getLog().error("Unable to close serial output stream.", e);
      }
    }
    if (serialPort != null)
    {
      serialPort.disableReceiveTimeout();
      serialPort.close();
    }
    if (rxThread != null)
      rxThread.join(5000);
    in = null;
    out = null;
  }

  public Message transmit(Message msg, BRelTime responseTimeout, int retryCount)
    throws BasicException
  {
    if (msg == null)
      return null;

    if (!msg.getResponseExpected())
    {
      transmitNoResponse(msg);
      return null;
    }
    else
    {
      performInterMessageDelay();
      return getComm().transmit(msg, responseTimeout, retryCount);
    }
  }

  public void transmitNoResponse(Message msg) throws BasicException
  {
    if (msg == null)
      return;

    if (!getComm().isCommStarted())
      throw new BasicException("Communication handler service not started.");

    performInterMessageDelay();
    getComm().transmitNoResponse(msg);
  }

  public void receive(ReceivedMessage msg)
  {
    if (msg == null)
      return;
    setReceivedMessageTicks(Clock.ticks());
    getComm().receive(msg);
  }

  protected void performInterMessageDelay()
  {
    long minDelay = getInterMessageDelay().getMillis();
    if (minDelay <= 0L)
      return;

    long difference = Clock.ticks() - lastRecvMessageTicks;
    if (difference >= minDelay)
      return;
    long sleepTime = Math.max(minDelay - difference, MIN_SLEEP_TIME);
    try
    {
      Thread.sleep(sleepTime);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
  }

  protected void setReceivedMessageTicks(long ticks)
  {
    lastRecvMessageTicks = ticks;
  }

  private long lastRecvMessageTicks = 0L;
  private static final long MIN_SLEEP_TIME = 10L;

  public BISerialPort getSerialPort() { return serialPort; }

  public String toString(Context cx)
  {
    StringBuffer sb = new StringBuffer();
    BSerialHelper sh = getSerialPortConfig();
    sb.append(sh.getPortName());
    sb.append(' ');
    sb.append(sh.getBaudRate());
    sb.append(',');
    sb.append(sh.getDataBits());
    sb.append(',');
    sb.append(sh.getStopBits());
    sb.append(',');
    sb.append(sh.getParity());
    return sb.toString();   
  }

  private BISerialPort serialPort;
  private InputStream in;
  private OutputStream out;
  private Thread rxThread;
}
