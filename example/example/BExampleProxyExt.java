/*
 * A proxy extension bound to one register address. poll sends a LineProtocol read request
 * synchronously over its network and reports the reply's value through readOk. doWrite sends a
 * write request with the commanded value and reports writeOk or writeFail from the reply.
 */
package example;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.point.BBasicProxyExt;
import com.tridium.basicdriver.util.BIBasicPollable;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A point bound to one register of an example device: polled with a read, written with a write.
 */
public class BExampleProxyExt extends BBasicProxyExt implements BIBasicPollable
{
  /**
   * Register address carried in every read and write request; it defaults to 0.
   */
  public static final Property address = newProperty(0, 0, null);

  public int getAddress() { return getInt(address); }

  public void setAddress(int v) { setInt(address, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExampleProxyExt.class);

  public void poll()
  {
    if (!isRunning())
      throw new NotRunningException();
    Message reply = ((BBasicNetwork)getNetwork()).sendSync(new LineProtocol.Request(getAddress()));
    // A null or unsuccessful reply leaves the point's value as it was; only a successful reply
    // reaches readOk.
    if (reply != null && reply.getSuccessfulResponse())
      readOk(new BStatusNumeric(((LineProtocol.Reply)reply).getValue()));
  }

  public void doWrite(BStatusValue out)
  {
    // The cast requires a numeric value. A null reply fails the write just as an unsuccessful one
    // does.
    double value = ((BStatusNumeric)out).getValue();
    Message reply = ((BBasicNetwork)getNetwork()).sendSync(new LineProtocol.Request(getAddress(), value));
    if (reply != null && reply.getSuccessfulResponse())
      writeOk(out);
    else
      writeFail("No answer to the write of " + value);
  }
}
