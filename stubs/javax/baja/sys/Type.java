// Stand-in for the host's javax.baja API: the type of a component class.
package javax.baja.sys;

public final class Type
{
  Type(Class<?> cls) { this.cls = cls; }

  /** True when this type is the given type or one derived from it. */
  public boolean is(Type t) { return t.cls.isAssignableFrom(cls); }

  public String getTypeName() { return cls.getSimpleName(); }

  /** Makes a new instance of this type's class. */
  public Object getInstance() throws Exception { return cls.newInstance(); }

  public String toString() { return cls.getName(); }

  private final Class<?> cls;
}
