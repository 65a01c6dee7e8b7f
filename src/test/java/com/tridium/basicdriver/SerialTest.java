/*
 * Runs a serial network and a serial comm plug-in against a real pseudo-terminal, with the device
 * program on the other end of the pty. Each test gets a fresh tty path and host: the @Before
 * method starts socat and adds a serial service, and the @After method kills the device and stops
 * the host if it is still running. Both tests set a port, start the host, change the baud rate
 * through assertReopensOnOneThread, and then time a request under a 300 ms inter-message delay.
 * The first test also follows the log through a rename and a bad port. The second closes the port
 * by stopping the host.
 */
package com.tridium.basicdriver;

import static org.junit.Assert.*;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.serial.BSerialComm;
import com.tridium.basicdriver.serial.BSerialNetwork;
import com.tridium.basicdriver.serial.SerialComm;

import example.BExampleNetwork;
import example.LineProtocol;

import java.io.File;
import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.serial.BSerialHelper;
import javax.baja.serial.BSerialService;
import javax.baja.sys.BHost;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Serial communication on a socat pseudo-terminal with stubs/device behind it.
 */
public class SerialTest
{
  /**
   * A network whose Comm hands its start and stop to a BSerialComm in the plugIn slot, so the port
   * that opens is set on the plug-in and not on the network.
   */
  public static class BPlugInNetwork extends BSerialNetwork
  {
    public static final Property plugIn = newProperty(0, new BSerialComm(), null);

    protected Comm makeComm()
    {
      // The plug-in is read once, when the comm is made. The anonymous Comm forwards started and
      // stopped to it.
      final BSerialComm p = (BSerialComm)get(plugIn);
      return new Comm(this, new SlowReceiver())
      {
        protected boolean started() throws Exception { return p.commStarted(); }
        protected void stopped() throws Exception { p.commStopped(); }
      };
    }

    protected String checkSerialConfig() { return null; }
  }

  /**
   * Takes 50 ms, which the stop's interrupt does not cut short, over a read that ends without a
   * line, as when its port closes.
   */
  static class SlowReceiver extends LineProtocol.Receiver
  {
    protected ReceivedMessage receive()
      throws Exception
    {
      // The wait loop runs only when the read gave no message, so lines that do arrive are
      // returned at once.
      ReceivedMessage msg = super.receive();
      for (long end = System.currentTimeMillis() + 50; msg == null && System.currentTimeMillis() < end; )
        try { Thread.sleep(10); } catch (InterruptedException e) { }
      return msg;
    }
  }

  @Before
  public void startDevice()
    throws Exception
  {
    // socat makes a pty with its link at tty and runs stubs/device on the other side.
    device = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "EXEC:stubs/device").start();
    // Waits up to 5 s for socat to make the link, so the port can be opened.
    TestDriver.await(() -> new File(tty).exists());
    host.add("serialService", new BSerialService());
  }

  @After
  public void stopDevice()
    throws Exception
  {
    // The device is killed before the host stops, so the receive thread's last read ends without a
    // line.
    device.destroy();
    device.waitFor();
    if (host.isRunning())
      host.stop();
  }

  @Test
  public void serialNetworkOpensReopensAndMovesItsLog()
    throws Exception
  {
    BExampleNetwork net = new BExampleNetwork()
    {
      protected Comm makeComm() { return new SerialComm(this, new SlowReceiver()); }
    };
    host.add("serial", net);
    host.start();
    // The port name is not set yet, so the running network is in fault with this cause.
    assertEquals("No port selected for serial communication.", net.getFaultCause());
    net.getLog().setSeverity(Log.WARNING);

    // Setting the name while running makes the helper reopen the port. The log name joins the
    // network name and the escaped path, for example "/a/t" gives "serial_$2fa$2ft", since '/' is
    // 0x2f.
    net.getSerialPortConfig().setPortName(tty);
    assertFalse(net.isFault());
    assertEquals("serial_" + SlotPath.escape(tty), net.getLog().getLogName());
    assertEquals(Log.WARNING, net.getLog().getSeverity());
    assertTrue(Thread.getAllStackTraces().keySet().toString().contains("SerialRcv:serial"));
    assertReopensOnOneThread(net, net.getSerialPortConfig());

    net.setInterMessageDelay(BRelTime.make(300));
    long t0 = System.currentTimeMillis();
    // Takes at least 250 ms, which leaves 50 ms of slack under the 300 ms delay.
    assertTrue(net.sendSync(new LineProtocol.Request(1)).getSuccessfulResponse());
    assertTrue(System.currentTimeMillis() - t0 >= 250);

    host.rename(net.getPropertyInParent(), "renamed");
    assertEquals("renamed_" + SlotPath.escape(tty), net.getLog().getLogName());
    assertEquals(Log.WARNING, net.getLog().getSeverity());

    // A port that does not exist: the reopen fails and the fault cause carries the error. The
    // cause is also the assertion's message.
    net.getSerialPortConfig().setPortName(tty + "x");
    assertTrue(net.getFaultCause(), net.getFaultCause().startsWith("Could not enable serial communication ("));
  }

  @Test
  public void commPlugInOpensItsOwnPortAndKeepsItsDelay()
    throws Exception
  {
    BPlugInNetwork net = new BPlugInNetwork();
    host.add("plugged", net);
    BSerialComm plugIn = (BSerialComm)net.get(BPlugInNetwork.plugIn);
    // Set before start, so the first start opens this port.
    plugIn.getSerialPortConfig().setPortName(tty);
    host.start();
    assertReopensOnOneThread(net, plugIn.getSerialPortConfig());

    plugIn.setInterMessageDelay(BRelTime.make(300));
    plugIn.receive(new LineProtocol.Reply("U 1 0"));
    long t0 = System.currentTimeMillis();
    assertNotNull(plugIn.transmit(new LineProtocol.Request(1), BRelTime.make(500), 0));
    assertTrue(System.currentTimeMillis() - t0 >= 250);

    // Stopping closes the plug-in's port, so a write to its stream must throw IOException; fail()
    // runs if it does not.
    host.stop();
    try
    {
      plugIn.getSerialPort().getOutputStream().write('R');
      fail();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Changes the baud rate of the running network's port; one receive thread of the network is
   * left, and reads answer right.
   */
  private static void assertReopensOnOneThread(BSerialNetwork net, BSerialHelper port)
    throws Exception
  {
    // A null context. changed() sees the host running and calls reopenPort on the helper's parent.
    port.setInt(BSerialHelper.baudRate, 19200, null);
    // Counted right after the reopen. SlowReceiver keeps an old thread alive for about 50 ms, so a
    // reopen that does not wait for it gives 2.
    assertEquals(1, TestDriver.aliveThreads("SerialRcv:" + net.getName()));
    // Ten round trips in a row. Each reply must carry its own request's tag, so a reply lost to a
    // stale reader shows up.
    for (int i = 0; i < 10; i++)
    {
      LineProtocol.Request req = new LineProtocol.Request(1);
      assertEquals("A " + req.getTag() + " 0", String.valueOf(net.sendSync(req)));
    }
  }

  /**
   * nanoTime makes the path new for each test. The absolute path is the same for socat and for the
   * port name.
   */
  private final String tty = new File("target/tty" + System.nanoTime()).getAbsolutePath();
  private final BHost host = new BHost();
  private Process device;
}
