package com.tridium.basicdriver.util;

import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BBasicWorker is used to perform asynchronous operations.
 *
 *
 */
public class BBasicWorker extends BWorker
{

/////////////////////////////////////////////////////////////////
// maxQueueSize
/////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>maxQueueSize</code> property.
   * The queue will only grow up to this 'maxSize' limit.
   * @see com.tridium.basicdriver.util.BBasicWorker#getMaxQueueSize
   * @see com.tridium.basicdriver.util.BBasicWorker#setMaxQueueSize
   */
  public static final Property maxQueueSize = newProperty(0, 256, null);
  
  /**
   * Get the <code>maxQueueSize</code> property.
   * The queue will only grow up to this 'maxSize' limit.
   * @see com.tridium.basicdriver.util.BBasicWorker#maxQueueSize
   * @see com.tridium.basicdriver.util.BBasicWorker#setMaxQueueSize
   */
  public int getMaxQueueSize()  { return getInt(maxQueueSize); }
  
  /**
   * Set the <code>maxQueueSize</code> property.
   * The queue will only grow up to this 'maxSize' limit.
   * @see com.tridium.basicdriver.util.BBasicWorker#maxQueueSize
   * @see com.tridium.basicdriver.util.BBasicWorker#getMaxQueueSize
   */
  public void setMaxQueueSize(int v) { setInt(maxQueueSize,v,null); }
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** @return the type of this object. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicWorker.class);

///////////////////////////////////////////////////////////////////////////
// Post
///////////////////////////////////////////////////////////////////////////

  /** Enqueues the runnable on the worker's queue; throws NotRunningException if not running. */
  public final IFuture post(Runnable async)
  {
    // Posting before start, or before getWorker() has built the queue, is rejected rather than
    // silently queued.
    if (!isRunning() || (queue == null)) { throw new NotRunningException(); } 
    
    queue.enqueue(async);
    // No future is provided; callers cannot wait on or query the result.
    return null;
  }

///////////////////////////////////////////////////////////////////////////
// Override to allow for separate queue implementations
///////////////////////////////////////////////////////////////////////////
  
  /** Queue used to process requests */
  protected Queue makeQueue(int maxQueueSize)
  {
    return new Queue(maxQueueSize);
  }

  /** Worker used to process requests */
  final public Worker getWorker()
  {
    // The queue and worker are built lazily, together, so both always use the same maxQueueSize.
    if (worker == null)
    {
      queue = makeQueue(getMaxQueueSize());
      worker = new Worker(queue);
    }
    return worker;
  }
  
  /** Current queue size. */
  public int getSize()
  {
    // Throws NullPointerException if called before getWorker() has created the queue.
    return queue.size();
  }
  
  /** Max queue size. */
  public int getMaxSize()
  {
    return queue.maxSize();
  }

  /**
   * Returns the background Thread name.
   */
  protected String getWorkerThreadName()
  {
    return "BscWkr:" + getParent().getName() + ":" + getName();
  }
  
  /**
   * Recreate the worker if the queue size changes
   **/
  public void changed(Property property, Context context)
  {
    super.changed(property,context);

    // Changes made while stopped need no action; the next getWorker() picks up the new size.
    if (!isRunning()) return;
    
    // Recreate the worker for maxQueueSize
    if (property.equals(BBasicWorker.maxQueueSize))
    {
      // No queue yet means no worker has been built, so there is nothing to rebuild.
      if (queue == null) return;
      
      // The old worker is stopped before the references are cleared; requests still in the old
      // queue are discarded with it.
      stopWorker();
      
      queue = null;
      worker = null;
      getWorker();
      
      startWorker();
    }
  }
  
  /**
   * No-op hook; not called by changed().
   */
  protected final void basicWorkerChanged(Property property, Context context) {}
  
  /** Fields */
  private Queue queue = null;
  private Worker worker = null;

}
