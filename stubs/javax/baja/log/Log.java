// Stand-in for the host's javax.baja API: named logs with a severity, printed with their name.
package javax.baja.log;

import java.util.HashMap;
import java.util.Map;

public final class Log
{
  public static final int TRACE = 0;
  public static final int MESSAGE = 1;
  public static final int WARNING = 2;
  public static final int ERROR = 3;

  /** The one log of this name, made on first use. */
  public static synchronized Log getLog(String name)
  {
    Log log = logs.get(name);
    if (log == null)
      logs.put(name, log = new Log(name));
    return log;
  }

  public static synchronized void deleteLog(String name) { logs.remove(name); }

  private Log(String name) { this.name = name; }

  public String getLogName() { return name; }

  public int getSeverity() { return severity; }

  public void setSeverity(int severity) { this.severity = severity; }

  public boolean isTraceOn() { return severity <= TRACE; }

  public void trace(String msg) { log(TRACE, msg, null); }
  public void trace(String msg, Throwable t) { log(TRACE, msg, t); }
  public void message(String msg) { log(MESSAGE, msg, null); }
  public void message(String msg, Throwable t) { log(MESSAGE, msg, t); }
  public void warning(String msg) { log(WARNING, msg, null); }
  public void warning(String msg, Throwable t) { log(WARNING, msg, t); }
  public void error(String msg) { log(ERROR, msg, null); }
  public void error(String msg, Throwable t) { log(ERROR, msg, t); }

  private void log(int level, String msg, Throwable t)
  {
    if (level < severity)
      return;
    System.out.println(name + " [" + LEVELS[level] + "] " + msg + (t == null ? "" : " " + t));
  }

  private static final String[] LEVELS = { "trace", "message", "warning", "error" };
  private static final Map<String, Log> logs = new HashMap<String, Log>();

  private final String name;
  private volatile int severity = MESSAGE;
}
