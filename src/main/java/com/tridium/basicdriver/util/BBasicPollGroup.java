package com.tridium.basicdriver.util;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.point.BBasicProxyExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBasicPollGroup gathers the proxy extensions of one network that share one poll group
 * code, so that a driver's subclass can read all of them in one request from poll().  The
 * group is on the network's poll scheduler while at least one of its proxies is subscribed.
 */
public abstract class BBasicPollGroup
  extends BComponent
  implements BIBasicPollable
{
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicPollGroup.class);

///////////////////////////////////////////////////////////////////////////
// Groups
///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the poll group for the proxy's network and poll group code, making
   * one of the proxy's poll group type on first use.
   */
  public static BBasicPollGroup getPollGroup(BBasicProxyExt ext)
    throws Exception
  {
    // List equality is element-wise, so proxies with the same network and equal codes get one
    // group, and the same code on another network gets another.
    Object key = Arrays.asList(new Object[] { ext.getNetwork(), ext.getPollGroupCode() });
    // One static lock guards the map and every group's lists, so lookups and membership changes
    // never interleave.
    synchronized (groups)
    {
      BBasicPollGroup pg = (BBasicPollGroup)groups.get(key);
      if (pg == null)
      {
        // The type comes from the first proxy to ask; later proxies with the same key share that
        // group whatever type they name.
        pg = (BBasicPollGroup)ext.getPollGroupType().getInstance();
        pg.key = key;
        groups.put(key, pg);
      }
      return pg;
    }
  }

  /** Adds a proxy to this group. */
  public void registerProxy(BBasicProxyExt ext)
  {
    synchronized (groups)
    {
      // A duplicate is ignored, so one unregister always removes the proxy.
      if (!proxies.contains(ext))
        proxies.add(ext);
    }
  }

  /** Removes a proxy from this group; a group with no proxy left is dropped. */
  public void unregisterProxy(BBasicProxyExt ext)
  {
    synchronized (groups)
    {
      proxies.remove(ext);
      // Dropping the map entry lets the next getPollGroup make a new group. The subscribed list
      // and the scheduler are left alone.
      if (proxies.isEmpty())
        groups.remove(key);
    }
  }

  /**
   * A proxy of this group has been subscribed; the first one puts the group
   * on its network's poll scheduler.
   */
  public void readSubscribed(BBasicProxyExt ext)
  {
    synchronized (groups)
    {
      // Repeat subscriptions of one proxy count once.
      if (subscribed.contains(ext))
        return;
      subscribed.add(ext);
      // Only the step from zero to one subscriber schedules the group. The call is made after the
      // lock is released, so the global lock is not held inside the scheduler.
      if (subscribed.size() > 1)
        return;
    }
    ((BBasicNetwork)ext.getNetwork()).getPollScheduler().subscribe(this);
  }

  /**
   * A proxy of this group has been unsubscribed; the last one takes the group
   * off its network's poll scheduler.
   */
  public void readUnsubscribed(BBasicProxyExt ext)
  {
    synchronized (groups)
    {
      // An unknown proxy, or any subscriber still left, keeps the group scheduled; only the last
      // removal unschedules it.
      if (!subscribed.remove(ext) || !subscribed.isEmpty())
        return;
    }
    ((BBasicNetwork)ext.getNetwork()).getPollScheduler().unsubscribe(this);
  }

  /** The subscribed proxies, which poll() reads. */
  public BBasicProxyExt[] getSubscribedProxies()
  {
    synchronized (groups)
    {
      // A copy, so poll() can iterate it while proxies subscribe or unsubscribe.
      return (BBasicProxyExt[])subscribed.toArray(new BBasicProxyExt[subscribed.size()]);
    }
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  /** Poll groups by network and poll group code; also guards each group's lists. */
  private static final Hashtable groups = new Hashtable();

  /**
   * The map key this group was stored under; set once by getPollGroup and used by unregisterProxy.
   */
  private Object key;
  private ArrayList proxies = new ArrayList();
  private ArrayList subscribed = new ArrayList();
}
