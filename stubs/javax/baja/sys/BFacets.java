// Stand-in for the host's javax.baja API: name/value hints attached to a property.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets
{
  /** Makes facets from alternating names and values. */
  public static BFacets make(Object... namesAndValues)
  {
    BFacets f = new BFacets();
    for (int i = 0; i + 1 < namesAndValues.length; i += 2)
      f.map.put((String)namesAndValues[i], namesAndValues[i + 1]);
    return f;
  }

  private final Map<String, Object> map = new LinkedHashMap<String, Object>();
}
