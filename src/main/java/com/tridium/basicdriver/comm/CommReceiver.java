package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import java.io.InputStream;

/**
 * The CommReceiver Class implements a listener/parser to handle byte parsing before an
 * outstanding request's response has been processed by the CommTransmitter and before
 * an unsolicited message has been processed by the Comm.  <br>
 * CommReceivers must implement a receive() method that maintains an active listener/parser to
 * receive a message from the remote host, parse the message, and create a ReceivedMessage.  Or,
 * create a specific ReceivedMessage derivative, if the subclass can easily do so based upon the
 * message received.  This method shall implement its own threshold on how long to wait for
 * a message to be received.  If it does then it never returns during normal operation.
 * <p>
 * This class is a Runnable.  The default run() method calls the receive() method in a loop
 * while isAlive, passing the returned message to Comm for further correlation in the
 * transaction tables.
 * <p>
 * It provides subclasses with a port to immediately access the Comm and the input stream.
 **/

public abstract class CommReceiver
  extends Comm.CommSupport
  implements Runnable
{
  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public CommReceiver()
  {
  }

  ///////////////////////////////////////////////////////////////////////////
  // Methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Provides the link to a specific input stream from which it can receive its response
   * data.  This would be set when then communications is setup and has not been explicitly
   * defined.
   *
   * @param in the input stream to set.
   */
  public void setInputStream(InputStream in) { this.in = in; }

  /**
   * Get the link to a specific input stream from which it can receive its response data from.
   *
   * @return An InputStream to read from.
   */
  protected InputStream getInputStream() { return in; }

  /**
   * Hook to initialize the receive state from a message.  The default does nothing.
   *
   * @param msg the message.
   */
  public void initReceiveState(Message msg)
  { }

  /**
   * Hook to initialize the receive state from raw bytes.  The default does nothing.
   *
   * @param barray the message bytes.
   */
  public void initReceiveState(byte[] barray)
  { }

  /**
   * Turn this driver alive or not.  While alive, drivers will continuously
   * receive packets.  If the state changes (ie. from true to false),
   * then the CommReceiver is free to stop itself.
   * This method should be overridden if the threading mode changes or gets initialized.
   */
  public void setAlive(boolean alive) { isAlive = alive; }

  /**
   * Obtain whether this driver is alive for message reception.
   *
   * @return Whether or not this driver is alive for message reception.
   */
  public boolean isAlive() { return isAlive; }

  /**
   * Default is to process messages received from sendRequest and to receive messages
   * not being waited for.
   * Since this will be running on its own thread it will do a continual loop.
   */
  public void run()
  {
    // Runs until setAlive(false); receive() should return or throw periodically so the flag is
    // rechecked.
    while (isAlive())
    {
      try
      {
        ReceivedMessage msg = receive();
        // A null message from receive() is ignored by Comm.receive, so a receive timeout may
        // simply return null.
        getComm().receive(msg);
      }
      catch (Exception e)
      {
        // Errors are only logged while still alive.
        if (isAlive()) getComm().getNetwork().getLog().message("Exception in CommReceiver.run()", e);
      }
    }
    // Reached only after the loop ends, and releases every transmit still waiting for a response.
    getComm().receiveFinal();
  }

  /**
   * Perform the receive and parse operation.  It will asynchronously connect up to a
   * CommTransaction.
   * This method shall implement its own threshold on how long to wait before timing out.
   * If it does then it never returns during normal operation.
   *
   * @return A ReceivedMessage once it has a message built.
   * @exception Exception A problem occurred on receive.
   */
  protected abstract ReceivedMessage receive() throws Exception;

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private volatile boolean isAlive = false;     // Whether to continue the run() method

  private InputStream in;              // InputStream to receive data on
}
