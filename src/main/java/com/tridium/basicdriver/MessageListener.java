package com.tridium.basicdriver;

import com.tridium.basicdriver.message.Message;

/**
 * MessageListener is used for receiving a response Message.
 */
public interface MessageListener
{
  /**
   * Receives the response to an async send. It may be null.
   */
  public void processMessage(Message msg);
}
