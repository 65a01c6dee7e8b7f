package com.tridium.basicdriver;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.util.BBasicCoalescingWorker;
import com.tridium.basicdriver.util.BBasicPollScheduler;
import com.tridium.basicdriver.util.BBasicWorker;

import javax.baja.driver.loadable.BLoadableNetwork;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.log.Log;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;

/**
 * BasicDriverNetwork
 */
public abstract class BBasicNetwork extends BLoadableNetwork 
                                    implements BIService
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  //region Property "tuningPolicies"
  
  /** Slot for the <code>tuningPolicies</code> property.
   * @see #getTuningPolicies
   * @see #setTuningPolicies
   */
  public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);
  
  /** Get the <code>tuningPolicies</code> property.
   * @see #tuningPolicies
   */
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }
  
  /** Set the <code>tuningPolicies</code> property.
   * @see #tuningPolicies
   */
  public void setTuningPolicies(BTuningPolicyMap v) { set(tuningPolicies, v, null); }
  //endregion Property "tuningPolicies"

  //region Property "dispatcher"

  /** Slot for the <code>dispatcher</code> property.
  * @see #getDispatcher
  * @see #setDispatcher
  */
  public static final Property dispatcher = newProperty(4, new BBasicWorker(), null);

  /** Get the <code>dispatcher</code> property.
  * @see #dispatcher
  */
  public BBasicWorker getDispatcher() { return (BBasicWorker)get(dispatcher); }

  /** Set the <code>dispatcher</code> property.
  * @see #dispatcher
  */
  public void setDispatcher(BBasicWorker v) { set(dispatcher, v, null); }
  //endregion Property "dispatcher"

  //region Property "worker"

  /** Slot for the <code>worker</code> property.
  * @see #getWorker
  * @see #setWorker
  */
  public static final Property worker = newProperty(4, new BBasicCoalescingWorker(), null);

  /** Get the <code>worker</code> property.
  * @see #worker
  */
  public BBasicWorker getWorker() { return (BBasicWorker)get(worker); }

  /** Set the <code>worker</code> property.
  * @see #worker
  */
  public void setWorker(BBasicWorker v) { set(worker, v, null); }
  //endregion Property "worker"


  //region Property "writeWorker"

  /** Slot for the <code>writeWorker</code> property.
  * @see #getWriteWorker
  * @see #setWriteWorker
  */
  public static final Property writeWorker = newProperty(4, new BBasicCoalescingWorker(), null);

  /** Get the <code>writeWorker</code> property.
  * @see #writeWorker
  */
  public BBasicCoalescingWorker getWriteWorker() { return (BBasicCoalescingWorker)get(writeWorker); }

  /** Set the <code>writeWorker</code> property.
  * @see #writeWorker
  */
  public void setWriteWorker(BBasicCoalescingWorker v) { set(writeWorker, v, null); }
  //endregion Property "writeWorker"

  //region Property "pollScheduler"
  
  /** Slot for the <code>pollScheduler</code> property.
   * @see #getPollScheduler
   * @see #setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BBasicPollScheduler(), null);
  
  /** Get the <code>pollScheduler</code> property.
   * @see #pollScheduler
   */
  public BPollScheduler getPollScheduler() { return (BPollScheduler)get(pollScheduler); }
  
  /** Set the <code>pollScheduler</code> property.
   * @see #pollScheduler
   */
  public void setPollScheduler(BPollScheduler v) { set(pollScheduler, v, null); }
  //endregion Property "pollScheduler"
  
  //region Property "retryCount"
  
  /** Slot for the <code>retryCount</code> property.
   * @see #getRetryCount
   * @see #setRetryCount
   */
  public static final Property retryCount = newProperty(0, 1, null);
  
  /** Get the <code>retryCount</code> property.
   * @see #retryCount
   */
  public int getRetryCount() { return getInt(retryCount); }
  
  /** Set the <code>retryCount</code> property.
   * @see #retryCount
   */
  public void setRetryCount(int v) { setInt(retryCount, v, null); }
  //endregion Property "retryCount"
  
  //region Property "responseTimeout"
  
  /** Slot for the <code>responseTimeout</code> property.
   * @see #getResponseTimeout
   * @see #setResponseTimeout
   */
  public static final Property responseTimeout = newProperty(0, BRelTime.make(500L),  BFacets.make("showMilliseconds", BBoolean.TRUE));
  
  /** Get the <code>responseTimeout</code> property.
   * @see #responseTimeout
   */
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }
  
  /** Set the <code>responseTimeout</code> property.
   * @see #responseTimeout
   */
  public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }
  //endregion Property "responseTimeout"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicNetwork.class);

  //endregion Type

  @Override
  public Type[] getServiceTypes() {
    // The network registers itself as a service under its own concrete type, so each subclass is
    // looked up by its own type.
    return new Type[] { getType() };
  }

  @Override
  public void serviceStarted() throws Exception {
    // initialize the comm handler here
    buildComm();
  }

  @Override
  public void serviceStopped() throws Exception {
  }
  
  /**
   * Runs from serviceStarted, so comm exists before started() calls startComm; until then
   * startComm and stopComm do nothing because comm is null.
   */
  private void buildComm()
    throws Exception
  {
    // Instantiate communication handler
    comm = makeComm();
    
    // Give protocols a chance to set information on the comm object
    initComm(comm);
  }
  
  /**
   * Optional hook for setting values on the newly created comm handler.
   */
  protected void initComm(Comm comm)
    throws Exception
  {
  }
  
  public void startComm()
    throws Exception
  {
    // A disabled or fatally faulted network never starts comm; changed() retries the start once
    // the status clears.
    if (!isDisabled() && !isFatalFault() && comm != null)
    {
      if (getLog().isTraceOn()) { getLog().trace(getName() + " *** Starting Communication Handler ***"); }
      comm.start();
      if (getLog().isTraceOn()) { getLog().trace(getName() + " *** Started Communication Handler ***"); }
    }
  }
  
  public void stopComm()
    throws Exception
  {
    // Only stops a handler that reports itself started, so calling this twice or before start is
    // harmless.
    if (comm != null && comm.isCommStarted())
    {    
      if (getLog().isTraceOn()) { getLog().trace(getName() + " *** Stopping Communication Handler ***"); }
      comm.stop();
      if (getLog().isTraceOn()) { getLog().trace(getName() + " *** Stopped Communication Handler ***"); }
    }
  }
  
  /**
   * Called when this object has been started
   */
  public void started()
    throws Exception
  {
    super.started();
    
    // A failure to start comm is logged and swallowed so the network itself still finishes
    // starting.
    try
    { 
      startComm(); 
    }
    catch(Exception e)
    { 
      getLog().error("Could not start communication handler", e); 
    }
  }
  
  /**
   * Called when this object has been stopped
   */
  public void stopped()
    throws Exception
  {
    super.stopped();
    
    // Stop failures are logged only, so shutdown of the component continues.
    try
    { 
      stopComm(); 
    }
    catch(Exception e)
    { 
      getLog().error("Could not stop communication handler", e); 
    }
  }
  
  public boolean isCommActive()
  {
    // With no comm yet, the result rests only on the disabled and fault flags, so a network
    // without a handler can still count as active.
    boolean commStart = true;
    if (comm != null)
    {
      commStart = comm.isCommStarted();
    }
    
    return commStart && !isDisabled() && !isFault();
  }
  
  public Comm getComm()
  {
    return comm;
  }
  
  protected abstract Comm makeComm();
  
////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  /**
   * A property of this network has been changed.
   */
  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);
    // Status changes made while the component is not running, such as during load, must not touch
    // comm.
    if (!isRunning()) return;
    
    try
    {
      // When the status property is changed, start or stop comm
      if (prop == status)
      {
        // Restarts comm once status leaves the disabled or fatal state; a plain fault also makes
        // isCommActive false, so this also retries a start after a non-fatal fault.
        if (!isCommActive() && !isDisabled() && !isFatalFault())
        { 
          startComm(); 
        }
        else if (isDisabled())
        { 
          stopComm(); 
        }
      }
    }
    catch (Exception e)
    {
      getLog().error("BBasicNetwork caught exception in changed(): ", e);
    }
  }
  
////////////////////////////////////////////////////////////////
// Concurrency
////////////////////////////////////////////////////////////////

  /**
   * Get the log for this network.
   */
  public Log getLog()
  {
    // The log is named after the component, so renaming the network moves its output to a
    // different log.
    return Log.getLog(getName());
  }

  /**
   * Post a runnable onto the async execution queue.  This
   * method is used for general purpose async processing.
   */
  public final IFuture postAsync(Runnable r)
  {
    // Async work shares the message queue with sendAsync, so general jobs and async messages run
    // in one order.
    return post(r);
  }

  /**
   * Post a runnable onto the dispatch queue.
   */
  public final IFuture dispatch(Runnable r)
  {
    // Every transmit goes through the dispatcher, so sends are handed to comm one at a time in
    // queue order.
    return getDispatcher().post(r);
  }

  /**
   * Post a runnable onto the message queue.
   */
  public final IFuture post(Runnable r)
  {
    return getWorker().post(r);
  }

  /**
   * Post a runnable onto the write queue.
   */
  public final IFuture postWrite(Runnable r)
  {
    return getWriteWorker().post(r);
  }

////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Send a synchronous message.
   */
  public final Message sendSync(Message msg)
  {
    return sendSync(msg, getResponseTimeout(), getRetryCount());
  }

  /**
   * Send a synchronous message.
   */
  public Message sendSync(Message msg, BRelTime responseTimeout, int retryCount)
  {
    // Returns null when comm is inactive, msg is null, or no response is expected, so callers must
    // not read null as a failed reply only.
    return processSend(msg, responseTimeout, retryCount);
  }
  
  /**
   * Send an asynchronous message.
   */

  public final void sendAsync(Message msg, MessageListener listener)
  {
    sendAsync(msg, listener, getResponseTimeout(), getRetryCount());
  }
  
  /**
   * Send an asynchronous message.
   */

  public void sendAsync(Message msg, MessageListener listener, BRelTime responseTimeout, int retryCount)
  {
    post(new AsyncMessageRequest(this, msg, listener, responseTimeout, retryCount));
  }
  
  /**
   * Send an asynchronous message (typically a write operation that can be
   * coalesced).
   */

  public final void sendAsyncWrite(Message msg, MessageListener listener)
  {
    sendAsyncWrite(msg, listener, getResponseTimeout(), getRetryCount());
  }

  /**
   * Send an asynchronous message (typically a write operation that can be
   * coalesced).
   */

  public void sendAsyncWrite(Message msg, MessageListener listener, BRelTime responseTimeout, int retryCount)
  {
    postWrite(new AsyncWriteMessageRequest(this, msg, listener, responseTimeout, retryCount));
  }
  
  /**
   *  Process the send by posting it onto the dispatch queue,
   *  waiting for the response when one is expected.
   */
  private Message processSend(Message msg, BRelTime responseTimeout, int retryCount)
  {
    if (isCommActive() && (msg != null))
    {
      DispatchRequest req = new DispatchRequest(this, msg, responseTimeout, retryCount);
      if (msg.getResponseExpected())
      {
        // The request is queued before waiting; getResponse returns at once if execute has already
        // finished.
        dispatch(req);
        // A timeout of 0 means wait with no limit, so the calling thread blocks until the
        // dispatcher runs the request; calling this from the dispatcher thread itself would never
        // return.
        return req.getResponse(0);
      }
      else
      {
        dispatch(req);
        return null;
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Transmit implementation
////////////////////////////////////////////////////////////////

  /**
   * This is the runnable object that transmits a message on the
   * dispatch queue and holds the response for the waiting caller.
   */
  private class DispatchRequest
    implements Runnable
  {
    public DispatchRequest(BBasicNetwork basicNet, Message msg, BRelTime responseTimeout, int retryCount)
    {
      this.basicNet = basicNet;
      this.msg = msg;
      this.responseTimeout = responseTimeout;
      this.retryCount = retryCount;
    }

    public void run()
    {
      execute();
    }

    synchronized void execute()
    {
      // Response is cleared first so an exception in transmit leaves null rather than a stale
      // reply.
      response = null;
      try
      {
        if (msg == null)
        {
          return;
        }
        
        if (!msg.getResponseExpected())
        {
          basicNet.getComm().transmitNoResponse(msg);
        }
        else
        {
          response = basicNet.getComm().transmit(msg, responseTimeout, retryCount);
        }
      }
      catch (Exception e)
      {
        basicNet.getLog().error("DispatchRequest caught exception in execute(): ", e);
      }

      // Completion is set even after an error or a null msg, so a waiting caller is always
      // released.
      complete = true;
      notify();
    }

    synchronized Message getResponse(int timeout)
    {
      // The complete flag guards against a notify that fired before the caller began waiting, and
      // against a wakeup before the request has run; an interrupt ends the wait.
      while (!complete)
      {
        try
        {
          wait(timeout);
        }
        catch (Exception e)
        {
          basicNet.getLog().error("DispatchRequest caught exception in getResponse(): ", e);
          break;
        }
      }
      
      return response;
    }

    Message response = null;
    boolean complete = false;
    
    BBasicNetwork basicNet;
    Message msg;
    BRelTime responseTimeout;
    int retryCount;
  }

  /**
   * This is the runnable object used to actually run a message asynchronously
   */
  private class AsyncMessageRequest 
    implements Runnable
  {
    public AsyncMessageRequest(BBasicNetwork basicNet, Message msg, MessageListener source, BRelTime responseTimeout, int retryCount)
    {
      this.basicNet = basicNet;
      this.msg = msg;
      this.source = source;
      this.responseTimeout = responseTimeout;
      this.retryCount = retryCount;
    }

    public void run()
    {
      // This runs on the worker queue but blocks it until the dispatcher has transmitted, so async
      // messages are sent one at a time per worker.
      Message response = basicNet.sendSync(msg, responseTimeout, retryCount);
      // Listeners hear nothing for messages that expect no response; a null response here means
      // timeout, inactive comm or error.
      if (source != null && msg.getResponseExpected())
      {
        source.processMessage(response);
      }
    }

    MessageListener source;
    Message msg;
    BBasicNetwork basicNet;
    BRelTime responseTimeout;
    int retryCount;
  }

  /**
   * This is the runnable object used to actually run an
   * async write message which is coalesceable.
   */
  private class AsyncWriteMessageRequest 
    extends AsyncMessageRequest
    implements ICoalesceable
  {
    public AsyncWriteMessageRequest(BBasicNetwork basicNet, Message msg, MessageListener source, BRelTime responseTimeout, int retryCount)
    {
      super(basicNet, msg, source, responseTimeout, retryCount);
      // The hash is taken from the listener, so a null listener throws here; sendAsyncWrite,
      // unlike sendAsync, needs a listener.
      hashCode = source.hashCode();
    }

    /**
     * Hash on the listener, so requests for the same listener coalesce.
     */
    public int hashCode()
    {
      return hashCode;
    }

    /**
     * Equals method to satisfy ICoalesceable.
     */
    public boolean equals(Object object)
    {
      if (object instanceof AsyncWriteMessageRequest)
      {
        AsyncWriteMessageRequest o = (AsyncWriteMessageRequest)object;
        // Two writes for the same listener object are equal no matter what message they carry.
        return this.source == o.source;         

      } 
      else
      {
        return false;
      }
    }
    
    public Object getCoalesceKey()
    {
      // The request is its own key, so requests coalesce on the listener identity that equals and
      // hashCode use.
      return this;
    }

    public ICoalesceable coalesce(ICoalesceable c)
    {
      // The newer request replaces the queued one: for one listener only the latest pending write
      // is sent.
      return c;
    }
    
    int hashCode;
  }
  
////////////////////////////////////////////////////////////////
// SpyWriter
////////////////////////////////////////////////////////////////

  /**
   * Generate spy information.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps();
    out.trTitle("BasicNetwork", 2);
    
    // Rates cover only the time since the last spy view, and viewing resets the window; two views
    // in one tick divide by zero and show infinity or NaN.
    long elapsedTime = Clock.ticks() - this.lastRateTicks;

    // Example: 300 more sent messages over 6000 ms of ticks gives 300 / 6.0 = 50 messages per
    // second.
    double sentMessagesPerSecond = (this.totalSentMessages - this.lastSentMessages) / (elapsedTime/1000.0);
    double receivedMessagesPerSecond = (this.totalReceivedMessages - this.lastReceivedMessages) / (elapsedTime/1000.0);

    this.lastSentMessages = this.totalSentMessages;
    this.lastReceivedMessages = this.totalReceivedMessages;
    this.lastRateTicks = Clock.ticks();

    out.prop("Comm", this.comm);
    out.prop("Total Sent Messages", new Long(this.totalSentMessages));
    out.prop("Sent Messages per Second", new Double(sentMessagesPerSecond));
    out.prop("Total Received Messages", new Long(this.totalReceivedMessages));
    out.prop("Received Messages per Second", new Double(receivedMessagesPerSecond));
    out.prop("Total Failed Messages (timeouts)", new Long(this.totalTimeoutMessages));
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  public final void incrementSent()
  {
    // The counters are plain longs with no locking, so updates from several threads can be lost.
    this.totalSentMessages++;
  }

  public final void incrementReceived()
  {
    this.totalReceivedMessages++;
  }

  public final void incrementTimeouts()
  {
    this.totalTimeoutMessages++;
  }
  
  public final long getTotalSentMessages()
  {
    return this.totalSentMessages;
  }
  
  public final long getTotalReceivedMessages()
  {
    return this.totalReceivedMessages;
  }
  
  public final long getTotalTimeoutMessages()
  {
    return this.totalTimeoutMessages;
  }
  
  private Comm comm = null;

  private long totalSentMessages = 0;
  private long totalReceivedMessages = 0;
  private long lastSentMessages = 0;
  private long lastReceivedMessages = 0;
  private long lastRateTicks = Clock.ticks();
  private long totalTimeoutMessages = 0;
}
