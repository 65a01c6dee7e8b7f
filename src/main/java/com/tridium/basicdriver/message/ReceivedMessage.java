package com.tridium.basicdriver.message;

import com.tridium.basicdriver.util.BBasicUnsolicitedReceive;

import java.io.OutputStream;

//////////////////////////////////////////////////////
// ReceivedMessage
//////////////////////////////////////////////////////
public abstract class ReceivedMessage
extends Message
{
/**
  * The default constructor.
  */
public ReceivedMessage()
{
	super();
	// Message's fields were set in super(); initFields sets only the unsolicited fields.
	initFields();
}

/**
 * Gets the unsolicited field. 
 * @returns unsolicited
 */
public boolean getUnsolicited()
{
	return unsolicited;
}

/**
 * Sets the unsolicited field.
 * @param flag The new value for unsolicited
 */
public void setUnsolicited(boolean flag)
{
	unsolicited = flag;
}

/**
 * Sets the unsolicitedListenerCode field to the
 * specified value.
 * 
 * @param value the new value for the unsolicitedListenerCode field.
 */
public void setUnsolicitedListenerCode(Object value)
{
	unsolicitedListenerCode = value;
}

/**
 * Returns the unsolicitedListenerCode field.
 * 
 * @return the unsolicitedListenerCode field.
 */
public Object getUnsolicitedListenerCode()
{
	return unsolicitedListenerCode;
}

/**
 * Create a string representation of a ReceivedMessage
 * suitable for use in debug output.
 */
public String toDebugString()
{
    StringBuffer b = new StringBuffer();
	b.append("ReceivedMessage = " + toString());
    b.append("\n  Tag = " + getTag());
    b.append("\n  Known Unsolicited = " + getUnsolicited());
    b.append("\n  Unsolicited Listener Code = " + getUnsolicitedListenerCode());
    return b.toString();	
}

/**
  * Initialize instance level fields.
  */
private final void initFields()
{
	unsolicited = false;
	// A received message points at the BBasicUnsolicitedReceive type as its listener code until
	// setUnsolicitedListenerCode changes it.
	unsolicitedListenerCode = BBasicUnsolicitedReceive.TYPE;
}

/**
 * Does not write any data to output stream.  
 */
public void write(OutputStream out)
{
	// A received message is never sent, so writing it puts nothing on the stream.
	return;
}

/**
 * Returns null.
 */
public Message toResponse(ReceivedMessage m)
{
	// A received message never gives rise to a reply, so callers must handle a null result.
	return null;
}

/**
 * Sets the success flag for this message.
 */
public void setSuccessfulResponse(boolean b)
{
	super.setSuccessfulResponse(b);
}

////////////////////////////////////////////////////////////
// ReceivedMessage Object Data 
////////////////////////////////////////////////////////////

private boolean unsolicited;
private Object unsolicitedListenerCode;

}
