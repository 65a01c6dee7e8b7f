/*
 * Handles unsolicited messages by printing each one and keeping the latest in a volatile field, so
 * a thread other than the receiver's, such as Main's wait loop, sees it through getLastMessage.
 */
package example;

import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BBasicUnsolicitedReceive;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Prints each unsolicited message of the example's network.
 */
public class BExampleUnsolicitedReceive extends BBasicUnsolicitedReceive
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExampleUnsolicitedReceive.class);

  protected void processUnsolicitedMessage(ReceivedMessage msg)
  {
    System.out.println("Unsolicited message: " + msg);
    last = msg;
  }

  /** The last unsolicited message processed. */
  public ReceivedMessage getLastMessage() { return last; }

  private volatile ReceivedMessage last;
}
