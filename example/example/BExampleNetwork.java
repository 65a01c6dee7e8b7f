/*
 * The example's serial network, whose communication handler is a SerialComm bound to this network
 * that reads replies through LineProtocol's line receiver.
 */
package example;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.serial.BSerialNetwork;
import com.tridium.basicdriver.serial.SerialComm;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The example's serial network: a SerialComm reading lines.
 */
public class BExampleNetwork extends BSerialNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExampleNetwork.class);

  protected Comm makeComm()
  {
    return new SerialComm(this, new LineProtocol.Receiver());
  }
}
