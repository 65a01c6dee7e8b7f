package com.tridium.basicdriver.util;

import com.tridium.basicdriver.point.BBasicProxyExt;

import javax.baja.status.BStatusValue;
import javax.baja.util.ICoalesceable;

/**
 * Asynchronous write request placed on a worker queue.  Requests for
 * the same proxy ext are equal and coalesce into the latest one.
 *
 *
 */
public class BasicWriteAsyncRequest 
  implements Runnable, ICoalesceable
{

  public BasicWriteAsyncRequest(BBasicProxyExt proxyExt, BStatusValue out)
  {
    // The hash is captured once so it stays stable while the request sits in a hashed queue,
    // matching equals which compares by proxy ext identity.
    this.hashCode = proxyExt.hashCode();
    this.proxyExt = proxyExt;
    this.out = out;
  }

  /**
   * Performs the write.  On failure the proxy ext is notified through
   * writeFail(); only ThreadDeath is rethrown.
   */
  public void run()
  {
    try
    {
      // A null proxy ext makes the write a no-op, but a later failure path would still dereference
      // it.
      if (proxyExt != null)
      {
        proxyExt.doWrite(out);
      }
    }
    catch(Throwable t)
    {
      // Any failure, including errors, is reported to the proxy ext so its status reflects the
      // failed write.
      proxyExt.writeFail(t.toString());

      if (t instanceof ThreadDeath)
      {
        // ThreadDeath is rethrown so a thread stop still terminates the worker thread.
        throw (ThreadDeath)t;
      }
    }
  }
  
  public int hashCode()
  {
    return hashCode;
  }
  
  public boolean equals(Object object)
  {
    if (object instanceof BasicWriteAsyncRequest)
    {
      BasicWriteAsyncRequest o = (BasicWriteAsyncRequest)object;
      return this.proxyExt == o.proxyExt;
    }
    return false;
  }

  /**
   * The request is its own key, so two requests for the same proxy ext coalesce.
   */
  public Object getCoalesceKey() { return this; }
  /**
   * The newer request replaces the queued one; only the latest value for a proxy ext is written.
   */
  public ICoalesceable coalesce(ICoalesceable c) { return c; }

  public String toString()
  {
    return "BasicWriteAsyncRequest (proxyExt=" +proxyExt+ ", writeValue=" +out+ ")";
  }
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  protected int hashCode;
  protected BBasicProxyExt proxyExt;
  protected BStatusValue out;
  
  
}
