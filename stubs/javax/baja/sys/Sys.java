// Stand-in for the host's javax.baja API: the registry of types and services.
package javax.baja.sys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Sys
{
  /** One Type per class. */
  public static synchronized Type loadType(Class<?> cls)
  {
    Type t = types.get(cls);
    if (t == null)
      types.put(cls, t = new Type(cls));
    return t;
  }

  /** The registered service of the given type; throws when none has it. */
  public static BIService getService(Type type)
  {
    for (BIService s : services)
      for (Type t : s.getServiceTypes())
        if (t.is(type))
          return s;
    // The javax.baja Sys throws ServiceNotFoundException here; this stub throws
    // IllegalArgumentException.
    throw new IllegalArgumentException("No service of type " + type);
  }

  static void register(BIService service) { services.add(service); }

  static void unregister(BIService service) { services.remove(service); }

  private static final Map<Class<?>, Type> types = new HashMap<Class<?>, Type>();
  private static final List<BIService> services = new CopyOnWriteArrayList<BIService>();
}
