/*
 * Serial transport for a serial network. started() opens the port named in the network's
 * serialPortConfig, applies the platform serial service's minimum receive timeout, gives the port
 * streams to the receiver and transmitter, and starts a receiver thread; stopped() closes them
 * again. Outgoing messages pass through transmit or transmitNoResponse, which wait out the
 * network's interMessageDelay, counted from the last time receive() stamped an incoming message.
 */
package com.tridium.basicdriver.serial;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.comm.CommTransactionManager;
import com.tridium.basicdriver.comm.CommTransmitter;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BasicException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

public class SerialComm extends Comm
{
  public SerialComm(BSerialNetwork serialNetwork, CommReceiver rDriver)
  {
    super(serialNetwork, rDriver);
  }
  
  public SerialComm(BSerialNetwork serialNetwork, CommReceiver rDriver, CommTransmitter tDriver)
  {
    super(serialNetwork, rDriver, tDriver);
  }

  public SerialComm(BSerialNetwork serialNetwork, CommReceiver rDriver, CommTransmitter tDriver, CommTransactionManager manager)
  {
    super(serialNetwork, rDriver, tDriver, manager);
  }

  protected boolean started()
    throws Exception
  {
    try
    {
      BISerialService platSvc = (BISerialService)Sys.getService(BISerialService.TYPE);
      // The port is opened under the network's name, and the cast expects the network to be a
      // BSerialNetwork, the type every constructor takes.
      serialPort = ((BSerialNetwork)getNetwork()).getSerialPortConfig().open(getNetwork().getName());
      serialPort.enableReceiveTimeout(platSvc.getMinTimeout());
      in  = serialPort.getInputStream();
      out = serialPort.getOutputStream();
    }
    catch(Exception e)
    {
      // On any failure, whatever streams or port were already obtained are closed, and the
      // exception is rethrown so the caller sees that comm did not start.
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
    
    // Both streams are handed over before the thread starts, and alive is set first, so the
    // receiver begins running already marked alive with an input stream to read.
    getCommReceiver().setInputStream(in);
    getCommTransmitter().setOutputStream(out);
    rxThread = new Thread(getCommReceiver(), "SerialRcv:" + getNetwork().getName());
    getCommReceiver().setAlive(true);
    rxThread.start();
    rxThread.setPriority(Thread.NORM_PRIORITY);
    
    return true;
  }
  
  protected void stopped()
    throws Exception
  {
    // The receiver is marked not alive and its thread interrupted; closing the port wakes a blocked
    // read, and the thread is waited for below so that it has ended before a restart reads the port.
    getCommReceiver().setAlive(false);
    if (getCommReceiver() != null && rxThread != null)
      rxThread.interrupt();
    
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

    // A message that expects no reply is delegated and yields null, the same result as a null
    // message.
    if (!msg.getResponseExpected())
    {
      transmitNoResponse(msg);
      return null;
    }
    else
    {
      performInterMessageDelay();
      return super.transmit(msg, responseTimeout, retryCount);
    }
  }

  public void transmitNoResponse(Message msg) throws BasicException
  {
    if (msg == null)
      return;

    // Only the no-response path checks the started state here; a send that expects a reply goes on
    // to the superclass unchecked.
    if (!isCommStarted())
      throw new BasicException("Communication handler service not started.");

    performInterMessageDelay();
    super.transmitNoResponse(msg);
  }

  public void receive(ReceivedMessage msg)
  {
    if (msg == null)
      return;
    // The arrival time is stamped before the message is passed on, so the delay counts from when
    // the bytes arrived.
    setReceivedMessageTicks(Clock.ticks());
    super.receive(msg);
  }

  protected void performInterMessageDelay()
  {
    long minDelay = ((BSerialNetwork)getNetwork()).getInterMessageDelay().getMillis();
    if (minDelay <= 0L)
      return;

    // Example: with a 50 ms delay and the last receive 45 ms ago, difference is 45 and the sleep
    // is max(5, 10) = 10 ms; 20 ms ago gives 30 ms. Before any receive, the stamp is 0, so
    // difference is the current tick count.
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
      // The interrupt flag is set again so the calling thread can still see that it was
      // interrupted; the send goes ahead without the full wait.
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

  private BISerialPort serialPort;
  private InputStream in;
  private OutputStream out;
  private Thread rxThread;
}
