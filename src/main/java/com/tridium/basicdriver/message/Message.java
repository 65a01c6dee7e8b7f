package com.tridium.basicdriver.message;

import java.io.OutputStream;

/**
 * Provides a generic implementation of a message.
 */
public abstract class Message
{
  /**
   * Subclasses get the default state: tag DEFAULT_TAG, response expected, success true.
   */
  public Message() {}

////////////////////////////////////////////////////////////////
// Tag
////////////////////////////////////////////////////////////////
  /**
   * Assigns a tag object to the message.
   * @param t the tag to assign to the message.
   */
  public void setTag(Object t) { tag = t; }

  /**
   * @return the tag object.
   */
  public Object getTag() { return tag; }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////
  /**
   * @return true if a response is expected for this message, false otherwise.
   */
  public boolean getResponseExpected() { return isResponseExpected; }

  /**
   * Sets whether or not a response is expected for this message.
   * @param expected true if a response is expected, false otherwise.
   */
  public void setResponseExpected(boolean expected) { this.isResponseExpected = expected; }

  /**
   * Sets a flag indicating whether or not this message is the result of a succesful response.  If set to true, then
   * a response was received that was a valid response for this message.
   * @param success true if this message was the result of a successful response.
   */
  public void setSuccessfulResponse(boolean success) { this.success = success; }

  /**
   * @return true if this message if the result of a successful response.
   */
  public boolean getSuccessfulResponse() { return success; }

////////////////////////////////////////////////////////////////
// Protocol specific base message methods
////////////////////////////////////////////////////////////////
  /**
   * When implemented, this method writes the message to the given output stream.
   * @param out the output stream to write the message to.
   */
  public abstract void write(OutputStream out);

  /**
   * Given a received message, this method should return a message of the type containing the information
   * within the given received message, if the given received message corresponds to this message.
   * @param msg the received message being evaluated for a match to this message.
   * @return a message that is the response to this message from the given received message.
   */
  public abstract Message toResponse(ReceivedMessage msg);

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////
  /**
   * @return a string containing debug information.  This method is not intended for use by the
   * Workbench UI.
   */
  public String toDebugString()
  {
    // The output is multi-line: the first line is toString() and each following field is indented
    // two spaces after a newline.
    StringBuffer sb = new StringBuffer();
    sb.append("Message = " + toString());
    sb.append("\n  Tag = " + getTag());
    sb.append("\n  Response Expected = " + getResponseExpected());
    sb.append("\n  Received Successful Response = " + getSuccessfulResponse());
    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  /**
   * A constant for the default tag value.  This is an Integer object with
   * value -1.
   */
  public static final Object DEFAULT_TAG = new Integer(-1);

  /**
   * A new message expects a response and counts as successful until told otherwise, so callers
   * that send without waiting must clear the response flag explicitly.
   */
  private boolean isResponseExpected = true;
  private boolean success = true;
  /**
   * Every message starts with the shared DEFAULT_TAG instance, so an identity check against
   * DEFAULT_TAG tells whether a tag was ever assigned.
   */
  private Object tag = DEFAULT_TAG;
}
