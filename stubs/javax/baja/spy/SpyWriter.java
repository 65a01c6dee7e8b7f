// Stand-in for the host's javax.baja API: writes a component's diagnostics page as table rows.
package javax.baja.spy;

import java.io.OutputStream;
import java.io.PrintWriter;

public class SpyWriter extends PrintWriter
{
  public SpyWriter(OutputStream out) { super(out, true); }

  public void startProps() { println("<table>"); }

  public void trTitle(Object title, int span) { println("<tr><th colspan=" + span + ">" + title + "</th></tr>"); }

  public void prop(Object name, Object value) { println("<tr><td>" + name + "</td><td>" + value + "</td></tr>"); }

  public void endProps() { println("</table>"); }
}
