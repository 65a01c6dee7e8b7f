package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.message.Message;

import java.io.OutputStream;

import javax.baja.util.ByteArrayUtil;

/**
 * CommTransmitter writes messages and raw bytes to the OutputStream.
 */
public class CommTransmitter
  extends Comm.CommSupport
{
  /**
   * @return the output stream.
   */
  protected OutputStream getOutputStream()
  {
    return out;
  }

  /**
   * Set the output stream of the transmitter.
   */
  public void setOutputStream(OutputStream outputStream)
  {
    this.out = outputStream;
  }
  
  /**
   * Write the message to the output stream. Subclasses can override
   * this method in order to manipulate the message before sending
   * it out to the buffer.
   */
  public void writeMessage(Message message)
  {
    try
    {
      // Messages and raw bytes share one lock on the stream, so their writes never interleave. The
      // stream must be set first.
      synchronized (out)
      {
        if (getComm().getNetwork() != null && getComm().getNetwork().getLog().isTraceOn())
          getComm().getNetwork().getLog().trace("**** Sending Message [" + getComm().getNetwork().getName() + "]: " + message.toDebugString());
        // The receiver is prepared before any byte goes out, so a fast reply is not missed.
        getComm().getCommReceiver().initReceiveState(message);
        writeBytesStart(out);
        message.write(out);
        writeBytesEnd(out);
      }
    }
    catch (Exception exception)
    {
      // Let the Comm know that it failed.
      getComm().handleFailedTransmit(message, exception);
    }
  }

  /**
   * Hook invoked before the data is written to the output stream. If
   * hooks are required to pre-write data such as when working with
   * RS485, subclasses can override this method.
   */
  public void writeBytesStart(OutputStream out)
    throws Exception
  {  
  }   
  
  /**
   * Hook invoked after the data is written to the output stream.
   */
  public void writeBytesEnd(OutputStream out)
    throws Exception
  {  
  }   
  
  /**
   * Unlike writeMessage, exceptions here go straight to the caller and no transaction is woken.
   */
  public void writeBytes(byte[] bytes) throws Exception
  {
      synchronized (out)
      {
        if (getComm().getNetwork() != null && getComm().getNetwork().getLog().isTraceOn())
        {
          System.out.println("****** Sending Bytes [" + getComm().getNetwork().getName() + "]: *******");
          ByteArrayUtil.hexDump(bytes);
          System.out.println("****************************************");
        }
        getComm().getCommReceiver().initReceiveState(bytes);
        this.writeBytesStart(out);
  
        // An empty array still runs the start and end hooks.
        if (bytes.length > 0)
        	out.write(bytes);
        
        this.writeBytesEnd(out);
      }
  }  
  
  public void writeByte(int b)  throws Exception
  {
	  byte[] bs = new byte[1];
	  // Only the low 8 bits of b are sent.
	  bs[0] = (byte) b;

	  writeBytes(bs);
  }
  
  /////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////
  
  private OutputStream out;
}
