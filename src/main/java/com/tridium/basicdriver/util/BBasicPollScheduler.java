/*
 * Polls BIBasicPollable objects for a scheduler whose parent is expected to be a BBasicNetwork.
 * Each poll first checks the network and skips while it is disabled, down or in fault. Otherwise
 * it trace-logs and calls poll(), unsubscribing the pollable if poll throws NotRunningException.
 */
package com.tridium.basicdriver.util;

import com.tridium.basicdriver.BBasicNetwork;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Assumes the parent of this scheduler is a BBasicNetwork
 *
 */
public class BBasicPollScheduler
  extends BPollScheduler
{
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicPollScheduler.class);

///////////////////////////////////////////////////////////////////////////
// PollScheduler
///////////////////////////////////////////////////////////////////////////

  public void doPoll(BIPollable p)
    throws Exception
  {
    boolean shouldPoll = true;

    // don't poll while the network is disabled, down or in fault
    try
    {
      BBasicNetwork net = (BBasicNetwork)getParent();
      shouldPoll = !net.isDisabled() && !net.isDown() && !net.isFault();
    }
    catch(Exception e)
    {
      // If the parent is not a BBasicNetwork or the check throws, polling goes ahead instead of
      // stopping.
      shouldPoll = true;
    }
    
    if (!shouldPoll)
    {
      return;
    }
    
    BIBasicPollable dev = (BIBasicPollable)p;

    try
    {
      // Logging failures are swallowed so they never prevent the poll.
      if (((BBasicNetwork)getParent()).getLog().isTraceOn())
      {
        ((BBasicNetwork)getParent()).getLog().trace("Poll <" + p + ">");
      }
    }
    catch(Exception e)
    {
    }
    
    try
    {
      dev.poll();
    }
    catch(NotRunningException e)
    {
      // The pollable is no longer running, so it is unsubscribed from this scheduler; other
      // exceptions propagate to the caller.
      unsubscribe(dev);
    }
  }

}
