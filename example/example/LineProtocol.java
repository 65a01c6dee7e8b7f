package example;

import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example's line protocol: requests "R tag addr" and "W tag addr value", answers
 * "A tag value" or "E tag", and "U addr value" sent by the device on its own.
 */
public final class LineProtocol
{
  /**
   * A read or write request, each with its own tag.
   */
  public static class Request extends Message
  {
    /** Reads a register. */
    public Request(int address)
    {
      // The empty value gives the line "R tag addr" with no trailing field.
      this("R", address, "");
    }

    /** Writes a register. */
    public Request(int address, double value)
    {
      // The leading space separates the value: address 2, value 3 and tag 5 give "W 5 2 3.0".
      this("W", address, " " + value);
    }

    private Request(String op, int address, String value)
    {
      // One counter shared by all requests in the VM, starting at 1, so each request gets a tag
      // its reply can be matched by.
      setTag(Integer.valueOf(nextTag.getAndIncrement()));
      // The tag set above is read back here, so the line always carries the same tag as the
      // message.
      line = op + " " + getTag() + " " + address + value;
    }

    public void write(OutputStream out)
    {
      try
      {
        // ASCII with a single LF end, which the receiver splits on.
        out.write((line + "\n").getBytes("US-ASCII"));
        out.flush();
      }
      catch (IOException e)
      {
        // write declares no checked exception, so an I/O failure leaves as an unchecked one.
        throw new IllegalStateException(e);
      }
    }

    /** The answer is the received line itself. */
    public Message toResponse(ReceivedMessage msg) { return msg; }

    /**
     * The raw line, which the tests and the log output compare.
     */
    public String toString() { return line; }

    private final String line;
  }

  /**
   * A received line: tagged answers, unsolicited "U" lines and unsuccessful "E" lines.
   */
  public static class Reply extends ReceivedMessage
  {
    public Reply(String line)
    {
      this.line = line;
      // Fields split on single spaces: f[0] is the kind, f[1] the tag. A non-"U" line without a
      // tag throws, and so does a tag that is not an integer.
      String[] f = line.split(" ");
      // "U" lines carry no tag and go to unsolicited handling.
      if (f[0].equals("U"))
        setUnsolicited(true);
      else
        setTag(Integer.valueOf(f[1]));
      // Only "E" is unsuccessful; any other kind, even an unknown one, counts as a success.
      setSuccessfulResponse(!f[0].equals("E"));
    }

    /** The value that ends an "A" or "U" line. */
    public double getValue() { return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1)); }

    public String toString() { return line; }

    private final String line;
  }

  /**
   * Reads one line at a time; returns null when the port's receive timeout passes first.
   */
  public static class Receiver extends CommReceiver
  {
    protected ReceivedMessage receive()
      throws Exception
    {
      // read blocks until a byte arrives or the port's timeout passes.
      int c;
      while ((c = getInputStream().read()) != '\n')
      {
        // A timeout (or end of stream) returns null and keeps the partial line in buf, so the next
        // call continues it.
        if (c < 0)
          return null;
        // CR is dropped, so CRLF and LF endings give the same line.
        if (c != '\r')
          buf.append((char)c);
      }
      String line = buf.toString();
      // Cleared only once a whole line has been taken.
      buf.setLength(0);
      return new Reply(line);
    }

    /**
     * Holds a partial line across timed-out calls of receive.
     */
    private final StringBuilder buf = new StringBuilder();
  }

  /**
   * Static, so tags are unique across all networks of the VM.
   */
  private static final AtomicInteger nextTag = new AtomicInteger(1);
}
