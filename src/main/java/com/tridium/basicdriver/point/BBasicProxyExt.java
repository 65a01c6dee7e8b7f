package com.tridium.basicdriver.point;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.util.BBasicPollGroup;
import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.basicdriver.util.BasicWriteAsyncRequest;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BBasicProxyExt is the base proxy point extension for building
 * driver proxy extensions for master/slave drivers.
 */
public abstract class BBasicProxyExt
  extends BProxyExt
{
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBasicProxyExt.class);

////////////////////////////////////////////////////////////////
// Poll Groups
////////////////////////////////////////////////////////////////

  /**
   * Return the polling group code for this proxyExt if applicable. This
   * method should return null if on-demand polling is not applicable
   * or desired.  Otherwise it should return a non-null code that is used
   * to coalesze into a matching poll group.  This default implementation
   * just returns null since it is possible drivers may only want to implement
   * backgroud polling.
   */
  public Object getPollGroupCode() { return null; }

  /**
   * Return the poll group type that this proxyExt coalesces into. The default
   * implementation returns null.  Sometimes it is possible that some points can be
   * read using the actual device poll, but some points in turn roll up to
   * another alternate host.  For example - it may be possible have some points
   * do on-demand polling all the time, but others do on-demand polling only
   * when an alternate device is pinged first. Therefore you can even look
   * at the actual point's settings to determine the poll group as well.
   * If getPollGroupCode() above returns null, then this method is irrelevant.
   */
  public Type getPollGroupType() { return null; }

  /**
   * A point has been subscribed for read.  This method
   * notifies the associated poll group or poll scheduler.
   */
  public void readSubscribed(Context cx)
    throws Exception
  {
    // Pollable extensions go to the network's poll scheduler; all others use on-demand poll
    // groups, and only when they supply a poll group code.
    if (this instanceof BIBasicPollable)
    {
      BBasicNetwork network = (BBasicNetwork)getNetwork();
      // With no network there is nowhere to subscribe, so the call does nothing rather than
      // failing.
      if (network != null)
      {
        network.getPollScheduler().subscribe((BIBasicPollable)this);
        if (network.getLog().isTraceOn())
          network.getLog().trace("Sub <" + this + ">");
      }
    }
    else
    {
      // A null poll group code means no on-demand polling, so no poll group is looked up or
      // created.
      if (getPollGroupCode() != null)
      {
        BBasicPollGroup.getPollGroup(this).readSubscribed(this);
      }
    }
  }

  /**
   * A point has been unsubscribed from read.  This method
   * notifies the associated poll group or poll scheduler.
   */
  public void readUnsubscribed(Context cx)
    throws Exception
  {
    // This mirrors readSubscribed so that a proxy leaves the same scheduler or poll group it
    // joined.
    if (this instanceof BIBasicPollable)
    {
      BBasicNetwork network = (BBasicNetwork)getNetwork();
      if (network != null)
      {
        network.getPollScheduler().unsubscribe((BIBasicPollable)this);
        if (network.getLog().isTraceOn())
          network.getLog().trace("Unsub <" + this + ">");
      }
    }
    else
    {
      if (getPollGroupCode() != null)
      {
        BBasicPollGroup.getPollGroup(this).readUnsubscribed(this);
      }
    }
  }

  /**
   * During start, register for poll groups.
   */
  public void started()
    throws Exception
  {
    // Registration happens before super.started() so the poll group already knows the proxy when
    // startup in the parent runs.
    if (getPollGroupCode() != null)
      BBasicPollGroup.getPollGroup(this).registerProxy(this);
    super.started();
  }

  /**
   * During stop, unsubscribe and unregister for poll groups.
   */
  public void stopped()
    throws Exception
  {
    // unsubscribe before stopping
    readUnsubscribed(null);

    // The unsubscribe above runs first so the proxy leaves polling before it is unregistered from
    // its group.
    if (getPollGroupCode() != null)
      BBasicPollGroup.getPollGroup(this).unregisterProxy(this);
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Writes
////////////////////////////////////////////////////////////////

  /** Return the read/write mode for this proxy point */
  public BReadWriteMode getMode()
  {
    // The mode follows only whether the parent point is writable.
    return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

  /**
   * Default this method to true to log write errors.
   * If false is returned write errors will not be logged.
   */
  protected boolean logWriteFail() { return true; }

  /**
   * This propagates write error back into the proxyExt model as a "writeState".
   * You can override to call writeSuccess and call super to an extent to implement
   * driver specific "writeState" models.
   */
  public void writeFail(String cause)
  {
    // log the error
    if (logWriteFail())
    {
      // The logged line reads: slot path, current out status value, "to", requested write value,
      // cause.
      String msg = getSlotPath().toDisplayString() +
        ' ' + getParentPoint().getOutStatusValue() +
        " to " + getWriteValue() +
        ' ' + cause;

      getNetwork().getLog().error(msg);
    }

    // propagate up
    super.writeFail(cause);
  }

  /**
   * To write to device, build a BasicWriteAsyncRequest and asynchronously
   * post it via the BBasicNetwork.postWrite method.
   */
  public boolean write(Context cx) throws Exception
  {
    // Read-only proxies and null-status values are dropped without sending anything.
    if (getMode() == BReadWriteMode.readonly) return false;

    BStatusValue out = (BStatusValue)getWriteValue();
    if (out.getStatus().isNull()) return false;

    BBasicNetwork network = (BBasicNetwork)getNetwork();
    if (network.getLog().isTraceOn())
      network.getLog().trace("Write <" + this + "> " + out);

    try
    {
      // The write is only queued here; its result arrives later through the async request, so this
      // method always returns false.
      network.postWrite(new BasicWriteAsyncRequest(this, out));
    }
    catch(Exception e)
    {
      // A failure to queue is reported into the write state and logged with the exception.
      writeFail(lex.getText("postWriteFail")+": "+e);
      network.getLog().error("Could not post write for " + getParent().getName(), e);
    }
    return false;
  }

  /**
   * Empty by default; writes go through the posted BasicWriteAsyncRequest.
   */
  public void doWrite(BStatusValue out)
  {
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private static Lexicon lex = Lexicon.make(BBasicProxyExt.class);
}
