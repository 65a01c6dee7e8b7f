package com.tridium.basicdriver.util;

/**
 * BasicException is the checked exception of the communication handler, thrown when a
 * message cannot be sent or is answered without success.
 */
public class BasicException
  extends Exception
{
  /**
   * Carries only a message, no cause; callers compare the text.
   */
  public BasicException(String msg)
  {
    super(msg);
  }
}
