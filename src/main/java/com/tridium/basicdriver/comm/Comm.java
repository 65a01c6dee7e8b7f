package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.UnsolicitedMessageListener;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BasicException;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.baja.sys.BRelTime;

/**
 * The Comm class provides the ability to handle the following tasks:
 * <ul>
 * <li> send requests and receive corresponding responses.</li>
 * <li> A Comm handles two types of communication.</li>
 * <ul>
 * <li> Solicited Communication is a request followed by a response back.</li>
 * <li> Unsolicited Communication is messages received without a request being sent.</li>
 * </ul>
 * <li> Comm implements listener patterns as well as allowing CommReceivers and CommTransmitters to
 * interact with each other.</li>
 * <li> Comm has a default behavior to process messages sent synchronously and the receiving of
 * messages of both types.  These behaviors are broken down into the following hierarchy:
 * <ul>
 * <li> CommReceiver :: Comm</li>
 * <li> CommReceiver, CommTransmitter :: Comm</li>
 * <li> CommReceiver, CommTransmitter, CommTransactionManager :: Comm</li>
 * </ul>
 * </ul>
 **/

public abstract class Comm
{
  /**
   * Base for receiver, transmitter and transaction manager; a non-null comm marks the support as
   * installed, and installSupport refuses to attach it to a second Comm.
   */
  public static abstract class CommSupport
  {
    /**
     * Returns the Comm this support is using.
     */
    public final Comm getComm()
    {
      return comm;
    }

    void setComm(Comm comm)
    {
      this.comm = comm;
    }

    Comm comm;
  }

  /**
   * Dispatched through the network dispatcher so that stop() returns only after every write queued
   * ahead of it has run.
   */
  class StopRequest implements Runnable
  {
    public StopRequest()
    {
    }

    public synchronized void run()
    {
      complete = true;
      notify();
    }

    /**
     * Blocks the caller until run() sets complete; if run() already finished, it returns at once
     * instead of waiting for a notify that already happened.
     */
    public synchronized void stop()
    {
      if (!complete)
      {
        try
        {
          wait();
        }
        catch (Exception e)
        {
          basicNetwork.getLog().error("Error in Comm.StopRequest.stop()", e);
        }
      }
    }

    private boolean complete = false;
  }

  /**
   * Constructs a Comm with specified CommReceiver and a default CommTransmitter and
   * CommTransactionManager.
   *
   * @param basicNetwork owning basic network.
   * @param rDriver the CommReceiver to use.
   */
  public Comm(BBasicNetwork basicNetwork, CommReceiver rDriver)
  {
    this.basicNetwork = basicNetwork;
    setCommReceiver(rDriver);
    setCommTransmitter(new CommTransmitter());
    setCommTransactionManager(new CommTransactionManager());
  }

  /**
   * Constructs a Comm with given objects.
   *
   * @param basicNetwork owning basic network.
   * @param rDriver the CommReceiver to use
   * @param tDriver the CommTransmitter to use
   */
  public Comm(BBasicNetwork basicNetwork, CommReceiver rDriver, CommTransmitter tDriver)
  {
    this.basicNetwork = basicNetwork;
    setCommReceiver(rDriver);
    setCommTransmitter(tDriver);
    setCommTransactionManager(new CommTransactionManager());
  }

  /**
   * Constructs a Comm object with specified objects to use.
   *
   * @param basicNetwork owning basic network.
   * @param rDriver the CommReceiver to use.
   * @param tDriver the CommTransmitter to use.
   * @param manager the CommTransactionManager to use.
   */
  public Comm(BBasicNetwork basicNetwork,
              CommReceiver rDriver,
              CommTransmitter tDriver,
              CommTransactionManager manager)
  {
    this.basicNetwork = basicNetwork;
    setCommReceiver(rDriver);
    setCommTransmitter(tDriver);
    setCommTransactionManager(manager);
  }

  // CommTransactionManager methods

  /**
   * Sets the CommTransactionManager.  If attached to an already initialized Comm, this will
   * kill and restart communications while the new objects are installed.
   * If the currently installed object == manager, then no action is taken.
   * Errors (null manager, or manager already attached to another Comm) are logged.
   *
   * @param manager the CommTransactionManager to set.
   */
  public final void setCommTransactionManager(CommTransactionManager manager)
  {
    try
    {
      // installSupport stops a running Comm before the swap, so the field must be replaced before
      // start() is called again, or the old manager would be restarted.
      boolean restart = installSupport(transactionManager, manager);
      transactionManager = manager;
      if (restart)
      {
        start();
      }
    }
    catch (Exception e)
    {
      basicNetwork.getLog().error("Error in Comm.setCommTransactionManager()", e);
    }
  }

  /**
   * Sets the CommTransmitter.  If attached to an already initialized Comm, this will
   * kill and restart communications while the new objects are installed.
   * If the currently installed object == this.tDriver, then no action is taken.
   * Errors (null tDriver, or tDriver already attached to another Comm) are logged.
   *
   * @param tDriver the CommTransmitter to set.
   */
  public final void setCommTransmitter(CommTransmitter tDriver)
  {
    try
    {
      boolean restart = installSupport(this.tDriver, tDriver);
      this.tDriver = tDriver;
      if (restart) start();
    }
    catch (Exception e)
    {
      basicNetwork.getLog().error("Error in Comm.setCommTransmitter()", e);
    }
  }

  /**
   * Sets the CommReceiver.  If attached to an already initialized Comm, this will
   * kill and restart communications while the new objects are installed.
   * If the currently installed object == this.rDriver, then no action is taken.
   * Errors (null rDriver, or rDriver already attached to another Comm) are logged.
   *
   * @param rDriver the CommReceiver to set.
   */
  public final void setCommReceiver(CommReceiver rDriver)
  {
    try
    {
      boolean restart = installSupport(this.rDriver, rDriver);
      this.rDriver = rDriver;
      if (restart) start();
    }
    catch (Exception e)
    {
      basicNetwork.getLog().error("Error in Comm.setCommReceiver()", e);
    }
  }

  /**
   * gets the BBasicNetwork.
   *
   * @return returns the BBasicNetwork.
   */
  public BBasicNetwork getNetwork() { return basicNetwork; }

  /**
   * gets the CommTransactionManager.
   *
   * @return returns the CommTransactionManager.
   */
  public CommTransactionManager getCommTransactionManager() { return transactionManager; }

  /**
   * gets the CommTransmitter.
   *
   * @return returns the CommTransmitter.
   */
  public CommTransmitter getCommTransmitter() { return tDriver; }

  /**
   * gets the CommReceiver.
   *
   * @return returns the CommReceiver.
   */
  public CommReceiver getCommReceiver() { return rDriver; }

  /**
   * installs a new CommSupport (Driver, TransactionManager, Receiver).
   * Handles the deletion of old support.
   *
   * @return if the old support was running or not
   * @exception NullPointerException if support is null.
   * @exception IllegalArgumentException if support is already attached to another Comm.
   */
  private boolean installSupport(CommSupport old, CommSupport support) throws Exception
  {
    if (support == null)
      throw new NullPointerException();
    // Reinstalling the same object is a no-op, so communications are not stopped and restarted
    // needlessly.
    if (old == support)
      return false;  // already installed
    if (support.comm != null)
      throw new IllegalArgumentException("Already installed on another Comm");
    // Whether comm was running is captured before stopping, so the setter knows to restart it once
    // the new support is in place.
    boolean restart = isCommStarted();
    if (restart)
      stop();
    if (old != null)
      old.setComm(null);
    support.setComm(this);
    return restart;
  }

  /**
   * checks if communications has been started.
   *
   * @return returns the status of communications.
   */
  public boolean isCommStarted() { return commStarted; }

  /**
   * Starts the Comm.  If the comm is already started, then nothing happens.
   *
   * @exception Exception whatever the process did.
   */
  public final void start()
    throws Exception
  {
    if (isCommStarted())
      return;
    // Without a transmitter nothing can be sent, so commStarted stays false and transmits fail
    // with "not started".
    if (tDriver == null)
      return;
    // commStarted is set only after the subclass hook reports success; a false return leaves the
    // Comm stopped and callable again.
    if (!started())
      return;
    commStarted = true;
  }


  /**
   * Stops communication.  It will wait for all outstanding writes to complete before
   * returning from this call.
   */
  public final void stop()
    throws Exception
  {
    if (!isCommStarted())
      return;
    // Cleared before flushing so new transmits are refused while pending writes drain.
    commStarted = false;

    // If the dispatcher is not running, a dispatched StopRequest would never run and stop() would
    // block forever, so the flush is skipped.
    if (basicNetwork.getDispatcher().isRunning())
    {
      // Flush writes to the physical device
      StopRequest stopReq = new StopRequest();
      basicNetwork.dispatch(stopReq);
      stopReq.stop();
    }
    stopped();
  }

  protected abstract boolean started()
    throws Exception;

  protected abstract void stopped()
    throws Exception;

  // Solicited Methods

  /**
   * Sends a Message and gets a response from it, using the network's response timeout
   * and retry count.  If the response is not given, then a null is returned.
   *
   * @param msg Message to send.
   * @return returns the response Message received from the transmission.
   * @exception BasicException if a message expecting no response fails to transmit.
   */
  public final Message transmit(Message msg)
    throws BasicException
  {
    return transmit(msg, basicNetwork.getResponseTimeout(), basicNetwork.getRetryCount());
  }


  /**
   * Sends a Message and gets a response from it, using the supplied response timeout
   * and retry count.  If the response is not given, then a null is returned.  Problems
   * while waiting for a response are traced, not thrown.
   * <p>
   *
   * @param msg Message to send.
   * @param responseTimeout time that should be waited for each response.
   * @param retryCount number of retries that should be attempted.
   * @return returns the response Message received from the transmission.
   * @exception BasicException if a message expecting no response fails to transmit.
   */
  public Message transmit(Message msg, BRelTime responseTimeout, int retryCount)
    throws BasicException
  {
    if (msg == null)
      return null;

    if (!msg.getResponseExpected())
    {
      transmitNoResponse(msg);
      return null;
    }

    Message respMsg = null;
    BasicException e = null;
    try
    {
      // retryCount is the number of extra attempts; for example a retryCount of 2 sends the
      // message up to 3 times. A negative count sends nothing and returns null.
      for (int i = 0; i < retryCount+1; i++)
      {
        respMsg = processTransmit(msg, responseTimeout);
        if (respMsg != null && respMsg.getSuccessfulResponse())
          break;
      }
      // A null response after all attempts is a timeout and is returned as null without building
      // an exception; only a received but unsuccessful response is traced here.
      if (respMsg != null && !respMsg.getSuccessfulResponse())
      {
        e = new BasicException("Unsuccessful response for request message sent.");
      }
    }
    catch (BasicException se)
    {
      e = se;
    }

    if (e != null)
    {
      if (basicNetwork.getLog().isTraceOn())
      {
        basicNetwork.getLog().trace("Comm sendRequest exception: ", e);
      }
    }
    return respMsg;
  }

  /**
   * Transmits a message that requires no response being sent back.
   * It simply relies on the transmitter to successfully send its command.
   *
   * @param msg message to transmit
   * @exception BasicException if communications have not been started or the transmitter fails
   */
  public void transmitNoResponse(Message msg)
    throws BasicException
  {
    if (msg == null)
      return;
    if (!commStarted)
    {
      throw new BasicException("Communication handler service not started.");
    }

    tDriver.writeMessage(msg);
    getNetwork().incrementSent();
  }

  protected Message processTransmit(Message msg, BRelTime responseTimeout)
    throws BasicException
  {
    if (!commStarted)
    {
      throw new BasicException("Communication handler service not started.");
    }

    // May block until a transaction buffer is free, or until an in-use transaction with the same
    // tag is freed.
    CommTransaction transaction = transactionManager.getCommTransaction(msg);
    // The buffer goes back to the pool however the transmit ends, even when the write throws.
    try
    {
      synchronized (transaction)
      {
        // The write happens while holding the transaction lock, so a response arriving at once
        // cannot notify before this thread is waiting.
        tDriver.writeMessage(msg);
        getNetwork().incrementSent();
        try
        {
          // Checked first because the receiver may already have completed the transaction during the
          // write.
          if (!transaction.isComplete())
          {
            // A single timed wait; an early wakeup without completion is treated the same as a
            // timeout.
            transaction.wait(responseTimeout.getMillis());
            if (!transaction.isComplete())
            {
              if (basicNetwork.getLog().isTraceOn())
              {
                Object reqTag = transaction.getRequestMessage().getTag();
                basicNetwork.getLog().trace("CommTransaction timed out (tag: " + reqTag + ")");
                if (reqTag != Message.DEFAULT_TAG)
                {
                  try
                  {
                    Message req = transaction.getRequestMessage();
                    if (req != null)
                      basicNetwork.getLog().trace("Failure to get response for sent message: " + req.toDebugString());
                  }
                  catch (Exception e)
                  {
                  }
                }
              }

              transaction.setResponseMessage(null);
              basicNetwork.incrementTimeouts();
            }
            transaction.setComplete(true);
          }
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new BasicException("Interrupted while waiting for a response.");
        }
      }
      // The response is read before freeing, because freeCommTransaction clears it and returns the
      // buffer to the pool.
      return transaction.getResponseMessage();
    }
    finally
    {
      transactionManager.freeCommTransaction(transaction);
    }
  }

  // Unsolicited Methods

  /**
   * Receives a new message and process it.
   *
   * @param msg the received message to process
   */
  public void receive(ReceivedMessage msg)
  {
    if (msg == null)
    {
      return;
    }
    getNetwork().incrementReceived();  // a valid message
    if (basicNetwork.getLog().isTraceOn())
    {
      basicNetwork.getLog().trace("**** Received message: " + msg.toDebugString());
    }
    // Solicited messages that match no in-use transaction are still offered to listeners instead
    // of being dropped.
    if (msg.getUnsolicited())
      routeToListeners(msg);
    else if (!handleReceivedMessage(msg))
      routeToListeners(msg);  // unmatched message
  }

  /**
   * Called when the receiver loop exits so every waiting transmit wakes with a null response
   * rather than waiting out its timeout.
   */
  public synchronized void receiveFinal()
  {
    getCommTransactionManager().cancelAllOutstandingCommTransactions();
  }

  public void handleFailedTransmit(Message msg, Exception e)
  {
    basicNetwork.getLog().message("Failure to transmit in CommTransmitter.", e);

    if (!msg.getResponseExpected())
      return;

    Object tag = msg.getTag();
    // A transaction that has already timed out and been freed has no match and needs no wakeup.
    CommTransaction transaction = getCommTransactionManager().getCommTransactionMatch(tag);
    if (transaction == null)
      return;
    synchronized (transaction)
    {
      transaction.setResponseMessage(null);
      transaction.setComplete(true);
      transaction.notify();
    }
  }

  protected boolean handleReceivedMessage(ReceivedMessage msg)
  {
    Object tag = msg.getTag();
    CommTransaction transaction = getCommTransactionManager().getCommTransactionMatch(tag);

    if (transaction == null)
    {
      // no match - assume unsolicited
      return false;
    }

    synchronized (transaction)
    {
      // A tag mapped to a buffer that is no longer in use means the request already finished, so
      // the message is handed back as unsolicited.
      if (transaction.isUsed())
      {
        transaction.setResponseMessage(transaction.getRequestMessage().toResponse(msg));
        transaction.setComplete(true);
        transaction.notify();
      }
      else
      {
        if (basicNetwork.getLog().isTraceOn())
        {
          basicNetwork.getLog().trace("Unmatched response received - assuming unsolicited");
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Registers a listener.
   *
   * @param listener the listener to register.
   */
  public void registerListener(UnsolicitedMessageListener listener)
  {
    // Listeners without a code are never stored, so register and unregister both ignore them.
    Object unsolicitedListenerCode = listener.getUnsolicitedListenerCode();
    if (unsolicitedListenerCode == null)
      return;
    synchronized (listeners)
    {
      ArrayList v = (ArrayList)listeners.get(unsolicitedListenerCode);
      if (v == null)
      {
        v = new ArrayList(4);
        listeners.put(unsolicitedListenerCode, v);
      }
      for (int i = 0; i < v.size(); i++)
      {
        UnsolicitedMessageListener ld = (UnsolicitedMessageListener)v.get(i);
        if (listener == ld)
          return;  // already registered
      }
      v.add(listener);
    }
  }

  /**
   * Unregisters a listener.
   *
   * @param listener removes the registered listener.
   */
  public void unregisterListener(UnsolicitedMessageListener listener)
  {
    Object unsolicitedListenerCode = listener.getUnsolicitedListenerCode();
    if (unsolicitedListenerCode == null)
      return;
    synchronized (listeners)
    {
      ArrayList v = (ArrayList)listeners.get(unsolicitedListenerCode);
      if (v == null)
        return; // not registered
      unregister(v, listener);
    }
  }

  private void unregister(ArrayList v, UnsolicitedMessageListener listener)
  {
    // Walks backwards so removing an entry does not skip the following one.
    for (int i = v.size()-1; i >= 0; i--)
    {
      UnsolicitedMessageListener ld = (UnsolicitedMessageListener)v.get(i);
      if (listener == ld)
        v.remove(i);
    }
  }

  /**
   * Routes the provided received message to proper listener. If no listener is registered, then
   * it is discarded.
   *
   * @param msg the message to route.
   */
  protected void routeToListeners(ReceivedMessage msg)
  {
    Object unsolicitedListenerCode = msg.getUnsolicitedListenerCode();
    if (unsolicitedListenerCode == null)
      return;
    // Listeners are called while holding the table lock, so a listener that registers or
    // unregisters from another thread blocks until routing finishes.
    synchronized (listeners)
    {
      ArrayList v = (ArrayList)listeners.get(unsolicitedListenerCode);
      if (v == null)
        return;
      for (int i = 0; i < v.size(); i++)
      {
        UnsolicitedMessageListener ld = (UnsolicitedMessageListener)v.get(i);
        ld.receiveMessage(msg);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private BBasicNetwork basicNetwork;

  private CommReceiver rDriver = null;    // Driver to handle reception of data.

  private CommTransmitter tDriver = null;  // Driver to handle
                                          // sending of requests to remote host.

  private CommTransactionManager transactionManager = null;  // transaction manager

  private boolean commStarted = false;  // has communications been started

  /**
   * Maps a listener code to the list of listeners for it; guarded by synchronizing on the table
   * itself.
   */
  private Hashtable listeners = new Hashtable(32);
}
