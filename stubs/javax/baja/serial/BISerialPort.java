// Stand-in for the host's javax.baja API: an open serial port.
package javax.baja.serial;

import java.io.InputStream;
import java.io.OutputStream;

public interface BISerialPort
{
  public InputStream getInputStream();

  public OutputStream getOutputStream();

  /** After this, a read with no byte within ms returns -1. */
  public void enableReceiveTimeout(int ms);

  public void disableReceiveTimeout();

  public void close();
}
