/*
 * Tests of the communication handler. They check that unsolicited and unmatched replies reach the
 * unsolicited receiver and registered listeners, and that a receiver exit or failed write wakes a
 * waiting transmit. They also cover the transmitter's framing hooks and swapping a comm's
 * receiver, transmitter and transaction manager. The last test checks the transaction manager's
 * blocking allocation by tag. Tests use the inherited host, net, await and aliveThreads.
 */
package com.tridium.basicdriver;

import static org.junit.Assert.*;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.comm.CommTransaction;
import com.tridium.basicdriver.comm.CommTransactionManager;
import com.tridium.basicdriver.comm.CommTransmitter;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BasicException;
import com.tridium.basicdriver.util.BBasicUnsolicitedReceive;

import example.LineProtocol;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.BRelTime;

import org.junit.Test;

public class CommTest extends TestDriver
{
  /**
   * Records each message with its thread name and throws on the first one, so the test checks that
   * later messages still arrive after a handler fails.
   */
  public static class BRecordingReceive extends BBasicUnsolicitedReceive
  {
    protected void processUnsolicitedMessage(ReceivedMessage msg)
    {
      got.add(msg + " @" + Thread.currentThread().getName());
      if (got.size() == 1)
        throw new IllegalStateException("bad message");
    }

    final List<String> got = new CopyOnWriteArrayList<String>();
  }

  @Test
  public void unsolicitedAndUnmatchedMessagesReachListeners()
    throws Exception
  {
    final BRecordingReceive receive = new BRecordingReceive();
    net.add("unsolicited", receive);
    host.start();
    final List<ReceivedMessage> plain = new CopyOnWriteArrayList<ReceivedMessage>();
    UnsolicitedMessageListener listener = new UnsolicitedMessageListener()
    {
      public void receiveMessage(ReceivedMessage msg) { plain.add(msg); }
      public Object getUnsolicitedListenerCode() { return BBasicUnsolicitedReceive.TYPE; }
    };
    net.getComm().registerListener(listener);
    // The "U" line is unsolicited and "A 999 1" carries a tag no request waits on. Both must reach
    // the receiver on the "unsolicited:net" thread, and the registered listener gets both.
    net.wire.send("U 3 9");
    net.wire.send("A 999 1");
    await(() -> receive.got.size() == 2);
    assertEquals(Arrays.asList("U 3 9 @unsolicited:net", "A 999 1 @unsolicited:net"), receive.got);
    assertEquals(2, plain.size());

    // Once unregistered, the listener gets nothing more while the receiver still counts the third
    // message.
    net.getComm().unregisterListener(listener);
    net.wire.send("U 3 10");
    await(() -> receive.getUnsolicitedMessageCount() == 3);
    assertEquals(2, plain.size());

    // A restart within the old thread's pause after its interrupt leaves one thread draining.
    host.stop();
    host.start();
    Thread.sleep(1500);
    // After the 1.5 s pause exactly one thread with that name may be alive.
    assertEquals(1, aliveThreads("unsolicited:net"));
  }

  @Test
  public void receiverExitWakesWaitingTransmit()
    throws Exception
  {
    host.start();
    net.device = "silent";
    net.setRetryCount(0);
    // The 10 s timeout with no retries keeps the send waiting, so stopping the receiver must be
    // what returns null, with no timeout counted.
    net.setResponseTimeout(BRelTime.make(10000));
    final Message[] resp = { new LineProtocol.Request(0) };
    Thread t = new Thread(() -> resp[0] = net.sendSync(new LineProtocol.Request(1)));
    t.start();
    await(() -> net.lines.size() == 1);
    net.getComm().getCommReceiver().setAlive(false);
    t.join(5000);
    assertNull(resp[0]);
    assertEquals(0, net.getTotalTimeoutMessages());
    // With the receiver stopped, a new line is not received and the received total stays 0.
    net.wire.send("U 1 1");
    Thread.sleep(100);
    assertEquals(0, net.getTotalReceivedMessages());
  }

  @Test
  public void transmitterWritesBetweenHooks()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CommTransmitter t = new CommTransmitter()
    {
      // Each write call gets its own '<' and '>' pair: two bytes in one writeBytes, the low byte
      // of 0x163 written as 'c', and a whole message line.
      public void writeBytesStart(OutputStream o) throws Exception { o.write('<'); }
      public void writeBytesEnd(OutputStream o) throws Exception { o.write('>'); }
    };
    new TestComm(net).setCommTransmitter(t);
    t.setOutputStream(out);
    t.writeBytes(new byte[] { 'a', 'b' });
    t.writeByte(0x100 + 'c');
    LineProtocol.Request req = new LineProtocol.Request(1);
    t.writeMessage(req);
    assertEquals("<ab><c><" + req + "\n>", out.toString());
  }

  @Test
  public void failedWriteWakesTransactionWithNull()
    throws Exception
  {
    host.start();
    // The "fail" device makes the write fail, so sendSync returns null long before the 10 s
    // timeout and counts no timeout.
    net.device = "fail";
    net.setResponseTimeout(BRelTime.make(10000));
    long t0 = System.currentTimeMillis();
    assertNull(net.sendSync(new LineProtocol.Request(1)));
    assertTrue(System.currentTimeMillis() - t0 < 5000);
    assertEquals(0, net.getTotalTimeoutMessages());

    // A transmitter that throws still frees its transaction, so the pool never runs dry.
    net.getComm().setCommTransmitter(new CommTransmitter()
    {
      public void writeMessage(Message msg) { throw new IllegalStateException("port gone"); }
    });
    Thread t = new Thread(() -> {
      // Sixteen transmits through a throwing transmitter must all return, which the thread ending
      // within 5 s shows.
      for (int i = 0; i < 16; i++)
      {
        try
        {
          net.getComm().transmit(new LineProtocol.Request(1));
        }
        catch (Exception e)
        {
        }
      }
    });
    t.start();
    t.join(5000);
    assertFalse(t.isAlive());
  }

  @Test
  public void swappingPartsRestartsCommAndRefusesBadParts()
    throws Exception
  {
    host.start();
    Comm comm = net.getComm();
    CommReceiver receiver = new LineProtocol.Receiver();
    // Swapping the receiver on a started comm stops and restarts it, which adds "stopped" and
    // "started", and sends still work afterwards.
    comm.setCommReceiver(receiver);
    assertSame(receiver, comm.getCommReceiver());
    assertEquals(Arrays.asList("make", "init", "started", "stopped", "started"), net.events);
    assertNotNull(net.sendSync(new LineProtocol.Request(1)));

    CommTransactionManager manager = comm.getCommTransactionManager();
    // A null manager is ignored, and a receiver or transmitter already owned by another comm is
    // refused without a restart, so the events stay at five.
    comm.setCommTransactionManager(null);
    assertSame(manager, comm.getCommTransactionManager());
    Comm other = new TestComm(net);
    other.setCommReceiver(receiver);
    assertNotSame(receiver, other.getCommReceiver());
    comm.setCommTransmitter(other.getCommTransmitter());
    assertNotSame(other.getCommTransmitter(), comm.getCommTransmitter());
    assertEquals(5, net.events.size());
    assertTrue(comm.isCommStarted());
  }

  @Test
  public void waitingAllocationsWakeOnFree()
    throws Exception
  {
    // The manager comes from a fresh comm that is never started.
    final CommTransactionManager manager = new TestComm(net).getCommTransactionManager();
    final LineProtocol.Request a = new LineProtocol.Request(1);
    final LineProtocol.Request b = new LineProtocol.Request(2);
    // b shares a's tag, so its allocation must wait while a's transaction is held.
    b.setTag(a.getTag());
    // Threads sharing one tag hold its transaction one at a time, and none misses a free.
    final AtomicInteger inUse = new AtomicInteger();
    final AtomicInteger most = new AtomicInteger();
    Thread[] sharing = new Thread[8];
    for (int i = 0; i < sharing.length; i++)
    {
      sharing[i] = new Thread(() -> {
        for (int k = 0; k < 2000; k++)
        {
          LineProtocol.Request r = new LineProtocol.Request(1);
          r.setTag(a.getTag());
          CommTransaction held = allocate(manager, r);
          // most keeps the largest number of simultaneous holders seen, which must stay 1 for a
          // shared tag.
          most.accumulateAndGet(inUse.incrementAndGet(), Math::max);
          inUse.decrementAndGet();
          manager.freeCommTransaction(held);
        }
      });
      sharing[i].start();
    }
    for (Thread s : sharing)
    {
      s.join(10000);
      assertFalse(s.isAlive());
    }
    assertEquals(1, most.get());

    // The same-tag allocation stays null after 200 ms until the first is freed. It then holds the
    // transaction, which getCommTransactionMatch finds by a's tag.
    CommTransaction first = manager.getCommTransaction(a);
    final CommTransaction[] second = new CommTransaction[1];
    Thread t = new Thread(() -> second[0] = allocate(manager, b));
    t.start();
    t.join(200);
    assertNull(second[0]);
    manager.freeCommTransaction(first);
    t.join(5000);
    assertSame(b, second[0].getRequestMessage());
    assertSame(second[0], manager.getCommTransactionMatch(a.getTag()));

    // With every buffer busy, a freed buffer reaches the waiter for a new tag even when a
    // waiter for a busy tag waits too.
    CommTransaction[] held = new CommTransaction[14];
    for (int i = 0; i < held.length; i++)
      held[i] = manager.getCommTransaction(new LineProtocol.Request(i));
    final LineProtocol.Request c = new LineProtocol.Request(3);
    c.setTag(a.getTag());
    final CommTransaction[] got = new CommTransaction[1];
    Thread sameTag = waiting(() -> allocate(manager, c));
    Thread newTag = waiting(() -> got[0] = allocate(manager, new LineProtocol.Request(4)));
    // The freed held[5] must go to the new-tag waiter. The same-tag waiter can proceed only once
    // second[0], which holds a's tag, is freed.
    manager.freeCommTransaction(held[5]);
    newTag.join(5000);
    assertSame(held[5], got[0]);
    manager.freeCommTransaction(second[0]);
    sameTag.join(5000);
  }

  /** Allocates a transaction; an interrupted wait gives null. */
  private static CommTransaction allocate(CommTransactionManager manager, Message msg)
  {
    try
    {
      return manager.getCommTransaction(msg);
    }
    catch (BasicException e)
    {
      return null;
    }
  }

  /** Starts the allocation and returns once it waits. */
  private static Thread waiting(Runnable allocation)
    throws InterruptedException
  {
    final Thread t = new Thread(allocation);
    t.start();
    // Waiting for WAITING rather than just a started thread ensures the allocation is blocked in
    // the manager before the test frees anything.
    await(() -> t.getState() == Thread.State.WAITING);
    return t;
  }
}
