// Stand-in for the host's javax.baja API: byte array helpers.
package javax.baja.util;

public final class ByteArrayUtil
{
  /** Prints the bytes in hex, sixteen to a line. */
  public static void hexDump(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++)
    {
      sb.append(String.format("%02x", bytes[i] & 0xff)).append(i % 16 == 15 ? '\n' : ' ');
    }
    System.out.println(sb.toString().trim());
  }
}
