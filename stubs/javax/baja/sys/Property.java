// Stand-in for the host's javax.baja API: a property slot of a component.
package javax.baja.sys;

/**
 * A named slot of a component; a class's frozen properties take the names of their fields.
 */
public final class Property
{
  Property(String name, int flags, Object defaultValue, BFacets facets)
  {
    this.name = name;
    this.flags = flags;
    this.defaultValue = defaultValue;
    this.facets = facets;
  }

  public String getName() { return name; }

  String name;
  final int flags;
  final Object defaultValue;
  final BFacets facets;
}
