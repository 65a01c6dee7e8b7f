package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.message.Message;

/**
 * The CommTransaction class handles holding the information for a transaction.
 **/

public class CommTransaction
{


  /**
   * Constructs a CommTransaction with an transation id.
   *
   * @param transactionId
   */
  public CommTransaction(int transactionId)  { this.transactionId = transactionId; }

  /**
   * Sets the response message.
   *
   * @param msg the response Message to set.
   */
  public void setResponseMessage(Message msg) { responseMessage = msg; }

  /**
   * Returns the response message.
   *
   * @return the response Message.
   */
  public Message getResponseMessage() { return responseMessage; }

  /**
   * Sets the request message for this transaction.
   *
   * @param msg the Message to set.
   */
  public void setRequestMessage(Message msg) { requestMessage = msg; }

  /**
   * Returns the request message.
   *
   * @return The Message.
   */
  public Message getRequestMessage() { return requestMessage; }

  /**
   * Sets the transaction id.
   *
   * @param transactionId
   */
  public void setCommTransactionId(int transactionId)
  {
    this.transactionId = transactionId;
  }

  /**
   * Gets the current transaction id.
   *
   * @return the transaction id.
   */
  public int getCommTransactionId() { return transactionId; }

  /**
   * Sets whether this transaction is being used by transactionManager.
   *
   * @param used
   */
  public void setUsed(boolean used) { this.used = used; }

  /**
   * Returns the status of whether this transaction is being used.
   *
   * @return isUsed
   */
  public boolean isUsed() { return used; }

  /**
   * Sets the status of isComplete.
   *
   * @param complete
   */
  public void setComplete(boolean complete) { this.complete = complete; }

  /**
   * Returns the status of isComplete.
   *
   * @return isComplete
   */
  public boolean isComplete() { return complete; }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private Message requestMessage = null;   // request message
  private Message responseMessage = null;  // response message

  /**
   * Ids match the buffer index in CommTransactionManager, in the range 0 to 14.
   */
  private int transactionId = -1;            // transaction id
  /**
   * Set when the buffer is allocated to a request and cleared when it is freed; a response is
   * matched only while this is true.
   */
  private boolean used = false;            // flag representing whether this buffer is in use.
  /**
   * Read and written under the transaction's own lock by the transmitting and receiving threads.
   */
  private boolean complete = false;
}
