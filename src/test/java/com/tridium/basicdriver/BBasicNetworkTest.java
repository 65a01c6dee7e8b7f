/*
 * Tests of a basic network driven through the inherited host and net fields. They cover the start,
 * stop and enable lifecycle of its comm, and synchronous and asynchronous sends with retries,
 * timeouts and write coalescing. They also cover the dispatcher worker, the spy page, and where
 * devices and unsolicited receivers may be placed.
 */
package com.tridium.basicdriver;

import static org.junit.Assert.*;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.util.BBasicWorker;
import com.tridium.basicdriver.util.BasicException;

import example.BExampleDevice;
import example.BExampleUnsolicitedReceive;
import example.LineProtocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.NotRunningException;

import org.junit.Test;

public class BBasicNetworkTest extends TestDriver
{
  @Test
  public void lifecycleStartsStopsAndRestartsComm()
    throws Exception
  {
    host.start();
    // The recorded events show that start makes, initializes and starts the comm, in that order.
    assertEquals(Arrays.asList("make", "init", "started"), net.events);
    assertTrue(net.isCommActive());

    // Disabling stops the comm and enabling starts it again, which adds "stopped" and "started" to
    // the events.
    net.setEnabled(false);
    assertFalse(net.getComm().isCommStarted());
    net.setEnabled(true);
    assertTrue(net.getComm().isCommStarted());

    // The queued job sleeps 200 ms on the dispatcher. The expected order shows that stopping lets
    // it add "flushed" before the comm's last "stopped".
    net.dispatch(new Runnable() { public void run() { sleep(200); net.events.add("flushed"); } });
    host.stop();
    assertEquals(Arrays.asList("make", "init", "started", "stopped", "started", "flushed", "stopped"), net.events);
  }

  @Test
  public void failedCommStartLeavesNetworkRunning()
    throws Exception
  {
    // A comm that fails to start still leaves the network and its dispatcher running.
    net.failStart = true;
    host.start();
    assertTrue(net.isRunning());
    assertFalse(net.getComm().isCommStarted());
    assertTrue(net.getDispatcher().isRunning());
  }

  @Test
  public void sendSyncMatchesResponseByTagOnDispatcher()
    throws Exception
  {
    host.start();
    LineProtocol.Request req = new LineProtocol.Request(4);
    Message resp = net.sendSync(req);
    // The reply carries the request's tag, the test device answers "A <tag> 0", and the first
    // thread recorded is the dispatcher, so the send ran there.
    assertEquals(req.getTag(), resp.getTag());
    assertEquals("A " + req.getTag() + " 0", resp.toString());
    assertEquals("BscWkr:net:dispatcher", net.threads.get(0));
    assertEquals(1, net.getTotalSentMessages());
    assertEquals(1, net.getTotalReceivedMessages());
  }

  @Test
  public void sendSyncRetriesTimesOutAndRefuses()
    throws Exception
  {
    host.start();
    // With retry count 2 a refused request is sent three times, once plus two retries, and the
    // unsuccessful reply is returned.
    net.device = "refuse";
    net.setRetryCount(2);
    Message resp = net.sendSync(new LineProtocol.Request(1));
    assertFalse(resp.getSuccessfulResponse());
    assertEquals(3, net.lines.size());

    // A silent device with one retry gives two sends that both time out at 50 ms, which brings the
    // sent total to 3 + 2 = 5.
    net.device = "silent";
    net.setRetryCount(1);
    net.setResponseTimeout(BRelTime.make(50));
    assertNull(net.sendSync(new LineProtocol.Request(1)));
    assertEquals(2, net.getTotalTimeoutMessages());
    assertEquals(5, net.getTotalSentMessages());

    LineProtocol.Request noResponse = new LineProtocol.Request(1);
    // With no response expected, sendSync returns null in under 50 ms, while the line is still
    // written afterwards, making six.
    noResponse.setResponseExpected(false);
    long t0 = System.currentTimeMillis();
    assertNull(net.sendSync(noResponse));
    assertTrue(System.currentTimeMillis() - t0 < 50);
    await(() -> net.lines.size() == 6);

    // A null message and a disabled network both give null without writing a line.
    assertNull(net.sendSync(null));
    net.setEnabled(false);
    assertNull(net.sendSync(new LineProtocol.Request(1)));
    assertEquals(6, net.lines.size());
  }

  @Test
  public void transmitOnStoppedCommGivesNullOrThrows()
    throws Exception
  {
    host.start();
    Comm comm = net.getComm();
    // On a stopped comm transmit gives null but transmitNoResponse throws BasicException, and
    // nothing is written either way.
    comm.stop();
    assertNull(comm.transmit(new LineProtocol.Request(1)));
    LineProtocol.Request noResponse = new LineProtocol.Request(1);
    noResponse.setResponseExpected(false);
    try
    {
      comm.transmitNoResponse(noResponse);
      fail();
    }
    catch (BasicException e)
    {
      assertEquals("Communication handler service not started.", e.getMessage());
    }
    assertEquals(0, net.lines.size());
  }

  @Test
  public void sendAsyncAnswersListenerOnWorker()
    throws Exception
  {
    host.start();
    final List<Object> got = new CopyOnWriteArrayList<Object>();
    LineProtocol.Request req = new LineProtocol.Request(1);
    // The listener must get the reply's tag on the thread named "BscClscWkr:net:worker".
    net.sendAsync(req, new MessageListener()
    {
      public void processMessage(Message msg) { got.add(msg.getTag()); got.add(Thread.currentThread().getName()); }
    });
    await(() -> got.size() == 2);
    assertEquals(Arrays.asList(req.getTag(), "BscClscWkr:net:worker"), got);
  }

  @Test
  public void sendAsyncWriteCoalescesPerListener()
    throws Exception
  {
    host.start();
    final CountDownLatch hold = new CountDownLatch(1);
    // The latch holds the write worker, so three writes for one listener queue up. After release
    // only the last is sent, and the listener is answered once.
    net.postWrite(new Runnable() { public void run() { try { hold.await(); } catch (InterruptedException e) { } } });
    final List<Message> got = new CopyOnWriteArrayList<Message>();
    MessageListener listener = new MessageListener() { public void processMessage(Message msg) { got.add(msg); } };
    LineProtocol.Request last = null;
    for (int i = 1; i <= 3; i++)
      net.sendAsyncWrite(last = new LineProtocol.Request(7, i), listener);
    hold.countDown();
    await(() -> got.size() == 1);
    sleep(100);
    assertEquals(1, got.size());
    assertEquals(last.getTag(), got.get(0).getTag());
    assertEquals(Arrays.asList(last.toString()), net.lines);
  }

  @Test
  public void workerRunsInOrderResizesAndRefusesWhenStopped()
    throws Exception
  {
    host.start();
    BBasicWorker worker = net.getDispatcher();
    final List<String> ran = new CopyOnWriteArrayList<String>();
    // Three posted jobs must run in post order on the dispatcher thread.
    for (int i = 0; i < 3; i++)
    {
      final int n = i;
      worker.post(() -> ran.add(n + "@" + Thread.currentThread().getName()));
    }
    await(() -> ran.size() == 3);
    assertEquals(Arrays.asList("0@BscWkr:net:dispatcher", "1@BscWkr:net:dispatcher", "2@BscWkr:net:dispatcher"), ran);

    // The new maximum is reported back by getMaxSize, and the worker still runs jobs after the
    // change.
    worker.setMaxQueueSize(2);
    assertEquals(2, worker.getMaxSize());
    worker.post(() -> ran.add("resized"));
    await(() -> ran.size() == 4);

    // Posting after the host stops must throw NotRunningException.
    host.stop();
    try
    {
      worker.post(() -> ran.add("stopped"));
      fail();
    }
    catch (NotRunningException e)
    {
    }
  }

  @Test
  public void spyShowsCommAndTotals()
    throws Exception
  {
    host.start();
    // One synchronous send must show on the spy page as one sent, one received and zero timeouts.
    net.sendSync(new LineProtocol.Request(1));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    net.spy(new SpyWriter(bytes));
    String page = bytes.toString();
    assertTrue(page, page.contains("<td>Comm</td><td>" + net.getComm() + "</td>"));
    assertTrue(page, page.contains("<td>Total Sent Messages</td><td>1</td>"));
    assertTrue(page, page.contains("<td>Total Received Messages</td><td>1</td>"));
    assertTrue(page, page.contains("<td>Total Failed Messages (timeouts)</td><td>0</td>"));
    assertTrue(page, page.contains("Sent Messages per Second"));
  }

  @Test
  public void deviceAndUnsolicitedReceiveOnlyUnderNetwork()
  {
    // Devices and unsolicited receivers may sit under the network. A device under the host or a
    // receiver under the dispatcher is refused with IllegalArgumentException.
    net.add("device", new BExampleDevice());
    net.add("unsolicited", new BExampleUnsolicitedReceive());
    try
    {
      host.add("device", new BExampleDevice());
      fail();
    }
    catch (IllegalArgumentException e)
    {
    }
    try
    {
      net.getDispatcher().add("unsolicited", new BExampleUnsolicitedReceive());
      fail();
    }
    catch (IllegalArgumentException e)
    {
    }
  }

  /**
   * Sleeps and ignores interruption, so Runnables and lambdas can call it without handling a
   * checked exception.
   */
  static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }
}
