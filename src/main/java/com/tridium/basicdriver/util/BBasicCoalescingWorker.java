/*
 * Makes BBasicWorker build a CoalesceQueue instead of a plain Queue, so ICoalesceable requests
 * such as BasicWriteAsyncRequest can merge while waiting; posting and queue recreation are
 * inherited.
 */
package com.tridium.basicdriver.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Queue;

/**
 * Coalescing version of BBasicWorker.
 */
public class BBasicCoalescingWorker extends BBasicWorker
{

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicCoalescingWorker.class);

  /**
   * Queue used to process requests
   */ 
  protected Queue makeQueue(int maxQueueSize)
  {
    return new CoalesceQueue(maxQueueSize);
  }

  /**
   * Returns the background Thread name.
   */
  protected String getWorkerThreadName()
  {
    // Uses a distinct prefix from BBasicWorker, e.g. "BscClscWkr:Net:Worker".
    return "BscClscWkr:" + getParent().getName() + ":" + getName();
  }

}
