package com.tridium.basicdriver;

import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * UnsolicitedMessageListener is used for receiving an unsolicited Message.
 */
public interface UnsolicitedMessageListener
{
  /**
   * Called with a received message that no request asked for.
   */
  public void receiveMessage(ReceivedMessage msg);
  public Object getUnsolicitedListenerCode();
}
