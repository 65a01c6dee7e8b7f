// Stand-in for the host's javax.baja API: the settings of a serial port, which it opens with
// jSerialComm.
package javax.baja.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class BSerialHelper extends BComponent
{
  public static final Property portName = newProperty(0, "none", null);
  public static final Property baudRate = newProperty(0, 9600, null);
  public static final Property dataBits = newProperty(0, 8, null);
  public static final Property stopBits = newProperty(0, 1, null);
  /** As jSerialComm numbers it: 0 none, 1 odd, 2 even. */
  public static final Property parity = newProperty(0, 0, null);

  public String getPortName() { return (String)get(portName); }

  public void setPortName(String v) { set(portName, v, null); }

  public int getBaudRate() { return getInt(baudRate); }

  public int getDataBits() { return getInt(dataBits); }

  public int getStopBits() { return getInt(stopBits); }

  public int getParity() { return getInt(parity); }

  /** The parent told to reopen its port; without one, the component parent when it is one. */
  public void setSerialHelperParent(BISerialHelperParent parent) { helperParent = parent; }

  /** A change of a port setting while running reopens the port. */
  public void changed(Property prop, Context cx)
  {
    if (!isRunning())
      return;
    BISerialHelperParent p = helperParent;
    if (p == null && getParent() instanceof BISerialHelperParent)
      p = (BISerialHelperParent)getParent();
    if (p != null)
      p.reopenPort();
  }

  /** Opens the port with these settings; throws when it cannot be opened. */
  public BISerialPort open(String owner)
    throws Exception
  {
    SerialPort port = SerialPort.getCommPort(getPortName());
    port.setComPortParameters(getBaudRate(), getDataBits(),
      getStopBits() == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, getParity());
    if (!port.openPort())
      throw new IOException("Cannot open serial port " + getPortName() + " for " + owner);
    return new Port(port);
  }

  private static class Port implements BISerialPort
  {
    Port(SerialPort port) { this.port = port; }

    public InputStream getInputStream()
    {
      return new InputStream()
      {
        public int read()
        {
          byte[] b = new byte[1];
          return port.readBytes(b, 1) == 1 ? b[0] & 0xff : -1;
        }
      };
    }

    public OutputStream getOutputStream() { return port.getOutputStream(); }

    public void enableReceiveTimeout(int ms) { port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0); }

    public void disableReceiveTimeout() { port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0); }

    public void close() { port.closePort(); }

    private final SerialPort port;
  }

  private volatile BISerialHelperParent helperParent;
}
