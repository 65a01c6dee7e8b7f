/*
 * Tests of proxy points under the example device. They cover polling of subscribed proxies, and
 * the poll scheduler skipping polls while the network is disabled, down or in fault, then dropping
 * a pollable that throws NotRunningException. They also cover poll groups shared per network and
 * code, coalesced commanded writes, and writes that send nothing or fail.
 */
package com.tridium.basicdriver;

import static org.junit.Assert.*;

import com.tridium.basicdriver.point.BBasicProxyExt;
import com.tridium.basicdriver.util.BBasicPollGroup;
import com.tridium.basicdriver.util.BIBasicPollable;

import example.BExampleDevice;
import example.BExampleProxyExt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.driver.loadable.BLoadableNetwork;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BRelTime;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.Test;

public class PointTest extends TestDriver
{
  /**
   * Records how many subscribed proxies each poll sees, so the test can follow subscriptions
   * through the group.
   */
  public static class BTestPollGroup extends BBasicPollGroup
  {
    public void poll() { polled.add(getSubscribedProxies().length); }

    final List<Integer> polled = new CopyOnWriteArrayList<Integer>();
  }

  /**
   * Every instance returns the same poll group code and type, so those on one network share one
   * group.
   */
  public static class BGroupedExt extends BBasicProxyExt
  {
    public Object getPollGroupCode() { return "group"; }
    public Type getPollGroupType() { return Sys.loadType(BTestPollGroup.class); }
  }

  /**
   * Counts polls and throws NotRunningException once told to, so the test can see the scheduler
   * stop polling it.
   */
  static class CountingPollable implements BIBasicPollable
  {
    public void poll()
    {
      polls++;
      if (notRunning)
        throw new NotRunningException();
    }

    volatile int polls;
    volatile boolean notRunning;
  }

  @Test
  public void subscribedProxyIsPolledUntilUnsubscribed()
    throws Exception
  {
    BNumericPoint point = add(new BNumericPoint(), example(5));
    // Register 5 answers 7.5, which the subscribed proxy must show as "7.5 {ok}". After
    // unsubscribing, the sent lines must stop growing.
    net.registers.put("5", "7.5");
    host.start();
    BBasicProxyExt ext = (BBasicProxyExt)point.get("proxyExt");
    ext.readSubscribed(null);
    await(() -> point.getOutStatusValue().toString().equals("7.5 {ok}"));
    ext.readUnsubscribed(null);
    assertStill(() -> net.lines.size());
  }

  @Test
  public void pollsSkippedWhileNetworkUnavailableAndDroppedWhenNotRunning()
    throws Exception
  {
    host.start();
    CountingPollable p = new CountingPollable();
    net.getPollScheduler().subscribe(p);
    // For each of disabled, down and fault, polls must stop while that status is set, and resume
    // once it is back to ok.
    for (int bit : new int[] { BStatus.DISABLED, BStatus.DOWN, BStatus.FAULT })
    {
      await(() -> p.polls > 0);
      net.set(BLoadableNetwork.status, BStatus.make(bit), null);
      assertStill(() -> p.polls);
      net.set(BLoadableNetwork.status, BStatus.ok, null);
      p.polls = 0;
    }
    // A poll that throws NotRunningException must be its last.
    p.notRunning = true;
    await(() -> p.polls > 0);
    assertStill(() -> p.polls);
  }

  @Test
  public void proxiesOfOneCodeShareAPollGroupOfTheirNetwork()
    throws Exception
  {
    BGroupedExt a = new BGroupedExt();
    BGroupedExt b = new BGroupedExt();
    BGroupedExt c = new BGroupedExt();
    add(new BNumericPoint(), a);
    add(new BNumericPoint(), b);
    // c sits on a second network with a 20 ms poll rate, so its group differs from that of a and b
    // despite the same code.
    BTestNetwork net2 = new BTestNetwork();
    host.add("net2", net2);
    net2.getPollScheduler().setPollRate(BRelTime.make(20));
    net2.add("device", new BExampleDevice());
    BNumericPoint point = new BNumericPoint();
    point.add("proxyExt", c);
    ((BExampleDevice)net2.get("device")).add("p", point);
    host.start();
    BTestPollGroup group = (BTestPollGroup)BBasicPollGroup.getPollGroup(a);
    assertSame(group, BBasicPollGroup.getPollGroup(b));
    BTestPollGroup other = (BTestPollGroup)BBasicPollGroup.getPollGroup(c);
    assertNotSame(group, other);
    // Disabling the first network must not keep the second network's group from polling c.
    net.set(BLoadableNetwork.status, BStatus.make(BStatus.DISABLED), null);
    c.readSubscribed(null);
    await(() -> other.polled.contains(1));
    net.set(BLoadableNetwork.status, BStatus.ok, null);
    a.readSubscribed(null);
    b.readSubscribed(null);
    // Two subscribed proxies show as 2 in one poll. After a leaves polls see 1, and after b leaves
    // polling stops.
    await(() -> group.polled.contains(2));
    a.readUnsubscribed(null);
    await(() -> group.polled.get(group.polled.size() - 1) == 1);
    b.readUnsubscribed(null);
    assertStill(() -> group.polled.size());
  }

  @Test
  public void commandedWritesAreCoalescedPerProxy()
    throws Exception
  {
    BNumericWritable point = add(new BNumericWritable(), example(2));
    host.start();
    CountDownLatch hold = new CountDownLatch(1);
    // The latch holds the write worker so three commands queue up. Only the last, "W <tag> 2 3.0",
    // is sent.
    net.postWrite(() -> { try { hold.await(); } catch (InterruptedException e) { } });
    for (int i = 1; i <= 3; i++)
      point.command(new BStatusNumeric(i));
    hold.countDown();
    await(() -> point.getOutStatusValue().toString().equals("3.0 {ok}"));
    assertEquals(1, net.lines.size());
    assertTrue(net.lines.get(0).matches("W \\d+ 2 3.0"));
  }

  @Test
  public void writesOfReadOnlyOrNullValuesSendNothingAndFailuresReachWriteFail()
    throws Exception
  {
    BNumericPoint input = add(new BNumericPoint(), example(1));
    BNumericWritable output = add(new BNumericWritable(), example(2));
    BBasicProxyExt failing = new BExampleProxyExt()
    {
      public void doWrite(BStatusValue out) { throw new IllegalStateException("bus error"); }
    };
    BNumericWritable broken = add(new BNumericWritable(), failing);
    BBasicProxyExt ext = (BBasicProxyExt)output.get("proxyExt");
    // Commanding before start cannot post the write, and the NotRunningException shows in the
    // proxy's fault cause.
    output.command(new BStatusNumeric(4));
    assertTrue(ext.getFaultCause(), ext.getFaultCause().startsWith("Could not post write: javax.baja.sys.NotRunningException"));

    host.start();
    // A read-only point's proxy refuses write(null), and a null-status command sends nothing. A
    // doWrite that throws puts the exception's text in the fault cause. No line is written in any
    // of these cases.
    assertFalse(((BBasicProxyExt)input.get("proxyExt")).write(null));
    output.command(new BStatusNumeric(5, BStatus.nullStatus));
    broken.command(new BStatusNumeric(6));
    await(() -> "java.lang.IllegalStateException: bus error".equals(failing.getFaultCause()));
    assertEquals(0, net.lines.size());
  }

  /**
   * Adds the point under one shared device, made on first use, with a fresh name "p1", "p2" and so
   * on.
   */
  private <T extends BNumericPoint> T add(T point, BBasicProxyExt ext)
  {
    if (net.get("device") == null)
      net.add("device", new BExampleDevice());
    point.add("proxyExt", ext);
    ((BExampleDevice)net.get("device")).add("p" + (++points), point);
    return point;
  }

  private static BExampleProxyExt example(int address)
  {
    BExampleProxyExt ext = new BExampleProxyExt();
    ext.setAddress(address);
    return ext;
  }

  /** Asserts that the count no longer moves once a poll in flight has ended. */
  private static void assertStill(java.util.function.IntSupplier count)
    throws InterruptedException
  {
    // The first 60 ms lets a poll in flight end, and then the count must not change over the next
    // 100 ms.
    Thread.sleep(60);
    int n = count.getAsInt();
    Thread.sleep(100);
    assertEquals(n, count.getAsInt());
  }

  /**
   * Counter behind the unique point names.
   */
  private int points;
}
