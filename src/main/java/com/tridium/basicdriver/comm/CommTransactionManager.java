package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.util.BasicException;

import java.util.Hashtable;

/**
 * CommTransactionManager houses the number of CommTransactions to be used for a set
 * network.  It allows for the managing of holding the
 * requests and responses for a given transaction.
 **/

public class CommTransactionManager
  extends Comm.CommSupport
{
  ///////////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////////

  private static final int MAX_TRANSACTIONS = 15;

  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public CommTransactionManager()
  {
    for (int index = 0; index < MAX_TRANSACTIONS; index++)
    {
      transactionBuffers[index] = new CommTransaction(index);
    }
  }


  private synchronized void setLastCommTransactionId(int transactionId) { lastCommTransactionId = transactionId; }

  private synchronized int getLastCommTransactionId() { return lastCommTransactionId; }

  /**
   * allocate a transaction buffer, waiting until one is available.
   *
   * @param msg the request Message
   * @return allocated CommTransaction
   * @exception BasicException if the thread is interrupted while it waits
   */
  public CommTransaction getCommTransaction(Message msg)
    throws BasicException
  {
    int startIndex;

    // Allocation starts just after the last buffer handed out, wrapping to 0 after the last index,
    // so buffers are used round robin.
    if (getLastCommTransactionId() >= MAX_TRANSACTIONS-1)
      startIndex = 0;
    else
      startIndex = getLastCommTransactionId()+1;

outer:
    while (true)
    {
      // The check, the allocation and the wait all hold waitObject, so a free cannot slip in
      // between them and two live transactions never share a tag.
      synchronized (waitObject)
      {
        // See if there already is a message with the same tag so we can associate the data correctly.
        CommTransaction sameTagCommTransaction = getCommTransactionMatch(msg.getTag());
        // Two live transactions must never share a tag, since the tag table holds only one id per
        // tag; the caller waits for the earlier one to be freed.
        if (sameTagCommTransaction != null
         && sameTagCommTransaction.isUsed())
        {
          // Have to wait for the current in use transaction
          // to complete before we can be sure of still having the proper
          // transaction for the tag we are trying to process.
          waitForFree();
          continue outer;
        }

        int buffersChecked = 0;
        int index = startIndex;
        // First scan covers startIndex to the end, the second wraps from 0 up to startIndex, so each
        // buffer is checked once per pass.
        while (index < MAX_TRANSACTIONS)
        {
          synchronized (transactionBuffers[index])
          {
            if (transactionBuffers[index].isUsed())
            {
              buffersChecked++;
              index++;
              continue;
            }
            // process for this connection
            tagsToCommTransactionIds.put(msg.getTag(), transactionIds[index]);
            setLastCommTransactionId(index);
            initCommTransaction(index, msg);
            return transactionBuffers[index];
          }
        }

        for (index = 0; index < startIndex; index++)
        {
          synchronized (transactionBuffers[index])
          {
            if (transactionBuffers[index].isUsed())
            {
              buffersChecked++;
              continue;
            }
            // process for this connection
            tagsToCommTransactionIds.put(msg.getTag(), transactionIds[index]);
            setLastCommTransactionId(index);
            initCommTransaction(index, msg);
            return transactionBuffers[index];
          }
        }

        // Reached only when all 15 buffers are in use; the thread then waits for one to be freed.
        getComm().getNetwork().getLog().warning("CommTransactionManager.getCommTransaction All transactions are used. Number checked is "+buffersChecked+"!!!");

        // Wait for a transaction to be freed before trying again.
        waitForFree();
      }
    }
  }

  /**
   * Waits on waitObject, which the caller holds, until freeCommTransaction wakes every waiter;
   * the caller then rechecks from the start.
   *
   * @exception BasicException if the thread is interrupted while it waits
   */
  private void waitForFree()
    throws BasicException
  {
    try
    {
      waitObject.wait();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new BasicException("Interrupted while waiting for a transaction.");
    }
  }

  private void initCommTransaction(int index, Message msg)
  {
    CommTransaction transaction = transactionBuffers[index];
    transaction.setUsed(true);
    transaction.setRequestMessage(msg);
  }

  /**
   * free the CommTransaction.
   *
   * @param transaction the CommTransaction to free.
   */
  public void freeCommTransaction(CommTransaction transaction)
  {
    // The tag mapping is removed before the request is cleared, because the tag is read from the
    // request message.
    tagsToCommTransactionIds.remove(transaction.getRequestMessage().getTag());
    synchronized (transaction)
    {
      transaction.setRequestMessage(null);
      transaction.setResponseMessage(null);
      transaction.setUsed(false);
      transaction.setComplete(false);
    }
    synchronized (waitObject)
    {
      // Wakes every waiting allocator, since the one woken by a single notify may be waiting for a
      // tag that is still busy.
      waitObject.notifyAll();
    }
  }

  /**
   * Returns the CommTransaction buffer registered for the given message tag.
   * The return value shall be null if no such transaction can be found.
   * @param tag the message tag
   * @return the matching CommTransaction.
   */
  public CommTransaction getCommTransactionMatch(Object tag)
  {
    Integer transactionId = (Integer)tagsToCommTransactionIds.get(tag);
    if (transactionId != null)
      return transactionBuffers[transactionId.intValue()];
    return null;
  }

  /**
   * Cancels all outstanding comm transactions.
   */
  public void cancelAllOutstandingCommTransactions()
  {
    for (int index = 0; index < MAX_TRANSACTIONS; index++)
    {
      CommTransaction transaction = transactionBuffers[index];
      synchronized (transaction)
      {
        // Completing with a null response makes each waiting transmit return null as if it had
        // timed out.
        if (transaction != null
         && transaction.isUsed())
        {
          transaction.setResponseMessage(null);
          transaction.setComplete(true);
          transaction.notify();
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private Object waitObject = new Object();
                                                // notify element when a CommTransaction is freed (could be more
                                                // preformatic if it was a FIFO).
  private CommTransaction[] transactionBuffers  // pool of CommTransactions available
    = new CommTransaction[MAX_TRANSACTIONS];

  /**
   * Maps a request tag to the Integer index of its buffer; one entry per tag, replaced if the same
   * tag is allocated again.
   */
  private Hashtable tagsToCommTransactionIds
    = new Hashtable(32);

  /**
   * Starts at the last index so the first allocation begins at buffer 0.
   */
  private int lastCommTransactionId = MAX_TRANSACTIONS-1;

  // speed up the calls to get integer ids - avoids allocation
  private static final Integer[] transactionIds =
  {
    new Integer(0),
    new Integer(1),
    new Integer(2),
    new Integer(3),
    new Integer(4),
    new Integer(5),
    new Integer(6),
    new Integer(7),
    new Integer(8),
    new Integer(9),
    new Integer(10),
    new Integer(11),
    new Integer(12),
    new Integer(13),
    new Integer(14),
  };
}
