/*
 * Gives tests a host with one BTestNetwork whose comm talks to an in-memory device. Bytes the
 * transmitter writes go to DeviceOut, which collects a line up to '\n', records it and, by the
 * network's device mode, queues reply lines on the network's Wire for the receiver thread to read.
 * The tests watch the shared lists lines, threads and events on the network, and change device and
 * failStart while it runs. setUp mounts the network before each test, and tests start the host
 * themselves. await and aliveThreads are static helpers that SerialTest uses too.
 */
package com.tridium.basicdriver;

import static org.junit.Assert.assertTrue;

import com.tridium.basicdriver.comm.Comm;

import example.LineProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.sys.BHost;
import javax.baja.sys.BRelTime;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests: a host with a network whose comm talks the example's line protocol to an
 * in-memory device that answers as stubs/device does, or refuses, keeps silent or fails writes.
 */
public abstract class TestDriver
{
  /**
   * makeComm and initComm log "make" and "init" to events, so tests can check their order against
   * "started" and "stopped".
   */
  public static class BTestNetwork extends BBasicNetwork
  {
    protected Comm makeComm()
    {
      events.add("make");
      return new TestComm(this);
    }

    protected void initComm(Comm comm) { events.add("init"); }

    /** answer, refuse, silent or fail. */
    public volatile String device = "answer";
    /**
     * When set, started throws before any stream or thread is set up.
     */
    public volatile boolean failStart;
    /** Lines the device got, with the thread that wrote them. */
    public final List<String> lines = new CopyOnWriteArrayList<String>();
    /**
     * Parallel to lines: index i holds the name of the thread that wrote line i.
     */
    public final List<String> threads = new CopyOnWriteArrayList<String>();
    public final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * One wire per network, shared across comm restarts, so bytes left unread stay queued for the
     * next comm.
     */
    final Wire wire = new Wire();
    /**
     * Filled by write lines and read back by R lines; a register never written reads as "0".
     */
    final Map<String, String> registers = new ConcurrentHashMap<String, String>();
  }

  /** Bytes from the device to the receiver; a read waits 50 ms and then returns -1. */
  static class Wire extends InputStream
  {
    public int read()
    {
      try
      {
        // Gives -1 after 50 ms with no byte, and on interrupt, so a reader never blocks long.
        Integer b = bytes.poll(50, TimeUnit.MILLISECONDS);
        return b == null ? -1 : b.intValue();
      }
      catch (InterruptedException e)
      {
        return -1;
      }
    }

    public void send(String line)
    {
      // Masking turns a signed byte into 0..255, for example -61 becomes 195. getBytes uses the
      // platform charset.
      for (byte b : (line + "\n").getBytes())
        bytes.add(Integer.valueOf(b & 0xff));
    }

    private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();
  }

  /** The device: takes the written lines and answers on the wire. */
  static class DeviceOut extends OutputStream
  {
    DeviceOut(BTestNetwork net) { this.net = net; }

    public void write(int b)
      throws IOException
    {
      // In fail mode every byte throws, so nothing is buffered or recorded.
      if (net.device.equals("fail"))
        throw new IOException("line cut");
      if (b != '\n')
      {
        line.append((char)b);
        return;
      }
      // Fields are command, tag, register and value. For example "W 7 3 42" stores 3=42 and sends
      // "U 3 42" then "A 7 42", and then "R 8 3" gets "A 8 42". In answer mode a non-R line needs
      // all four fields.
      String[] f = line.toString().split(" ");
      // Recorded before the mode is checked, so refuse and silent lines are logged too. Silent
      // sends nothing.
      net.lines.add(line.toString());
      net.threads.add(Thread.currentThread().getName());
      // Cleared before the reply, so the next byte starts a new line.
      line.setLength(0);
      if (net.device.equals("refuse"))
        net.wire.send("E " + f[1]);
      else if (net.device.equals("answer") && f[0].equals("R"))
        net.wire.send("A " + f[1] + " " + (net.registers.containsKey(f[2]) ? net.registers.get(f[2]) : "0"));
      else if (net.device.equals("answer"))
      {
        net.registers.put(f[2], f[3]);
        net.wire.send("U " + f[2] + " " + f[3]);
        net.wire.send("A " + f[1] + " " + f[3]);
      }
    }

    private final BTestNetwork net;
    private final StringBuilder line = new StringBuilder();
  }

  static class TestComm extends Comm
  {
    TestComm(BTestNetwork net) { super(net, new LineProtocol.Receiver()); }

    protected boolean started()
      throws Exception
    {
      BTestNetwork net = (BTestNetwork)getNetwork();
      if (net.failStart)
        throw new IOException("no device");
      // The streams and the alive flag are set before the thread starts. Each start makes a new
      // thread named "rx".
      getCommReceiver().setInputStream(net.wire);
      getCommTransmitter().setOutputStream(new DeviceOut(net));
      getCommReceiver().setAlive(true);
      rx = new Thread(getCommReceiver(), "rx");
      rx.start();
      net.events.add("started");
      return true;
    }

    protected void stopped()
      throws Exception
    {
      // The wire's 50 ms reads let the thread see alive false well inside the 2 s join. "stopped"
      // is logged even if the join times out.
      getCommReceiver().setAlive(false);
      rx.join(2000);
      ((BTestNetwork)getNetwork()).events.add("stopped");
    }

    private Thread rx;
  }

  @Before
  public void setUp()
  {
    host.add("net", net);
    // A short poll rate and response timeout keep the tests fast; a silent device fails after 200
    // ms.
    net.getPollScheduler().setPollRate(BRelTime.make(20));
    net.setResponseTimeout(BRelTime.make(200));
  }

  @After
  public void tearDown()
    throws Exception
  {
    // Tests that already stopped the host are skipped.
    if (net.isRunning())
      host.stop();
  }

  /** Waits up to 5 s for the condition. */
  public static void await(BooleanSupplier condition)
    throws InterruptedException
  {
    // A condition that is already true returns at once. Otherwise it is polled every 10 ms and the
    // test fails with "timed out" after 5 s.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** Counts the live threads of that name. */
  public static int aliveThreads(String name)
  {
    int threads = 0;
    // Names must match exactly, in a snapshot of the JVM's live threads.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.isAlive() && t.getName().equals(name))
        threads++;
    return threads;
  }

  protected final BHost host = new BHost();
  protected final BTestNetwork net = new BTestNetwork();
}
