package com.tridium.basicdriver.util;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.UnsolicitedMessageListener;
import com.tridium.basicdriver.message.ReceivedMessage;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * The purpose of this object is to provide a general method of handling
 * unsolicited messages.  An unsolicited message is one received outside
 * the normal query/response cycle.  Often these kinds of messages are
 * proprietary in nature and don't lend themselves to general formulation
 * here.  However, you can still register your component for listening to
 * unsolicited messages.
 *
 *
 */
public abstract class BBasicUnsolicitedReceive
  extends   BComponent
  implements Runnable, UnsolicitedMessageListener
{
/////////////////////////////////////////////////////////////////
// Property "unsolicitedMessageCount"
/////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>unsolicitedMessageCount</code> property.
   * This property is the count of unsolicited messages
   * received.
   * @see com.tridium.basicdriver.util.BBasicUnsolicitedReceive#getUnsolicitedMessageCount
   * @see com.tridium.basicdriver.util.BBasicUnsolicitedReceive#setUnsolicitedMessageCount
   */
  public static final Property unsolicitedMessageCount  = newProperty(3, 0, null);
  
  /**
   * Get the <code>unsolicitedMessageCount</code> property.
   * This property is the count of unsolicited messages
   * received.
   * @see com.tridium.basicdriver.util.BBasicUnsolicitedReceive#unsolicitedMessageCount
   * @see com.tridium.basicdriver.util.BBasicUnsolicitedReceive#setUnsolicitedMessageCount
   */
  public int getUnsolicitedMessageCount()  { return getInt(unsolicitedMessageCount); }
  
  /**
   * Set the <code>unsolicitedMessageCount</code> property.
   * This property is the count of unsolicited messages
   * received.
   * @see com.tridium.basicdriver.util.BBasicUnsolicitedReceive#unsolicitedMessageCount
   * @see com.tridium.basicdriver.util.BBasicUnsolicitedReceive#getUnsolicitedMessageCount
   */
  public void setUnsolicitedMessageCount(int v) { setInt(unsolicitedMessageCount,v,null); }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicUnsolicitedReceive.class);

///////////////////////////////////////////////////////////////////////////
// Started/Stopped Methods
///////////////////////////////////////////////////////////////////////////

  /**
   * When started, register to listen to all unsolicited messages from the
   * associated network, create it's dedicated queue, and kick off it's
   * dedicated thread.
   */
  public void started()
    throws Exception
  {
    super.started();

    /* Get a handle to the network */
    network = (BBasicNetwork)getParent();
    
    /* Create it's dedicated queue, before any message can arrive */
    unsolicitedMessageManager  = new Queue();    

    /* Register our listener */
    network.getComm().registerListener(this);

    // The thread is created fresh on every start, so the queue and thread from a previous run are
    // replaced rather than reused.
    myThread = new Thread(this, getName() + ':' + getParent().getName());

    /* We're good to go... */
    timeToDie = false;
    myThread.start();
  }

  /**
   * When stopped, unregister the listener for messages and stop it's
   * dedicated thread.
   */
  public void stopped()
    throws Exception
  {
    // The listener is unregistered before the thread is told to die, so no new messages land on a
    // queue nobody will drain.
    super.stopped();
    
    /* Unregister our listener */
    network.getComm().unregisterListener(this);
    
    /* And stop our thread */
    timeToDie = true;
    // Interrupt wakes the thread out of its indefinite dequeue wait so it can see timeToDie and
    // exit.
    myThread.interrupt();
  }

///////////////////////////////////////////////////////////////////////////
// Naming
///////////////////////////////////////////////////////////////////////////

  /**
   * Only legal under a BBasicNetwork.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
      return parent.getType().is(BBasicNetwork.TYPE);
  }

///////////////////////////////////////////////////////////////////////////
// Thread Methods
///////////////////////////////////////////////////////////////////////////
  
  /**
   * While we're not scheduled to stop, grab the messages from the queue and
   * pass them to the implementor to decide upon a proper course of action.
   */
  public void run()
  {
    // The interrupt in stopped() breaks the blocking wait; a thread that a restart has replaced
    // ends even though timeToDie is false again.
    while (!timeToDie && myThread == Thread.currentThread())
    {
      ReceivedMessage unsolicitedMsg;
      try
      {
        // A timeout of -1 waits without limit until a message arrives or the thread is
        // interrupted.
        unsolicitedMsg = (ReceivedMessage)unsolicitedMessageManager.dequeue(-1);
      }
      catch(InterruptedException ie)
      {
        unsolicitedMsg = null;
        try
        {
          // After an interrupt the loop pauses one second before rechecking, which keeps a
          // repeated interrupt from spinning the CPU.
          Thread.sleep(1000);
        }
        catch(Exception e)
        {
        }
      }      

      if (unsolicitedMsg != null)
      {
        // The count is bumped before processing, so it includes messages whose processing later
        // throws.
        setUnsolicitedMessageCount(getUnsolicitedMessageCount() + 1);
        if (network.getLog().isTraceOn())
        {
          network.getLog().trace("Received unsolicited message " + unsolicitedMsg);
        }
        try
        {
          // Exceptions from the implementor are logged and swallowed so one bad message does not
          // kill the receive thread.
          processUnsolicitedMessage(unsolicitedMsg);
        }
        catch (Exception e)
        {
          network.getLog().error(myThread.getName(), e);
        }
      }
    }
  }
  
  /**
   * Implementors of this class should do their processing here.
   */
  protected abstract void processUnsolicitedMessage(ReceivedMessage unsolMessage);

///////////////////////////////////////////////////////////////////////////
// Listener Methods
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns the code identifying this listener; defaults to this type.
   */
  public Object getUnsolicitedListenerCode()
  {
    // Every instance shares this code, so listeners are identified by type, not by instance.
    return TYPE;
  }
    
  /**
   * Dump it onto the queue for manager.
   */
  public void receiveMessage(ReceivedMessage unsolMessage)
  {
    // Called on the communication thread; enqueueing hands the message off so slow processing does
    // not block receiving.
    unsolicitedMessageManager.enqueue(unsolMessage);
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  BBasicNetwork network = null;  
  private Queue unsolicitedMessageManager = null;
  private volatile boolean timeToDie = true;
  private volatile Thread myThread = null;
  
}
