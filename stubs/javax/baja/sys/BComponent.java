// Stand-in for the host's javax.baja API: a component with properties, children, subscribers and
// a running state.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.SlotPath;
import javax.baja.spy.SpyWriter;

public class BComponent
{
  /**
   * Makes a frozen property; it takes the name of the public static final field that holds it.
   * The default is an int, a value object, or a component that each instance gets a fresh copy of.
   */
  protected static Property newProperty(int flags, Object defaultValue, BFacets facets)
  {
    return new Property(null, flags, defaultValue, facets);
  }

  public Type getType() { return Sys.loadType(getClass()); }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public Object get(Property prop)
  {
    synchronized (lock) { return slots().get(prop); }
  }

  /** The value of the slot with the given name, or null. */
  public Object get(String name)
  {
    synchronized (lock)
    {
      for (Map.Entry<Property, Object> e : slots().entrySet())
        if (e.getKey().getName().equals(name))
          return e.getValue();
    }
    return null;
  }

  public void set(Property prop, Object value, Context cx)
  {
    synchronized (lock) { slots().put(prop, value); }
    if (value instanceof BComponent)
      ((BComponent)value).mount(this, prop);
    changed(prop, cx);
    fire(BComponentEvent.PROPERTY_CHANGED, prop);
  }

  public int getInt(Property prop) { return ((Integer)get(prop)).intValue(); }

  public void setInt(Property prop, int value, Context cx) { set(prop, Integer.valueOf(value), cx); }

  /** Adds a child under a new dynamic slot; refused when the child is not legal here. */
  public Property add(String name, BComponent child)
  {
    if (!child.isParentLegal(this))
      throw new IllegalArgumentException(child.getType() + " is not legal under " + getType());
    Property prop = new Property(name, 0, null, null);
    synchronized (lock) { slots().put(prop, child); }
    child.mount(this, prop);
    return prop;
  }

  /** Renames a dynamic slot and tells the subscribers. */
  public void rename(Property prop, String name)
  {
    prop.name = name;
    fire(BComponentEvent.PROPERTY_RENAMED, prop);
  }

  /** A property value changed; the default does nothing. */
  public void changed(Property prop, Context cx)
  {
  }

  public boolean isParentLegal(BComponent parent) { return true; }

  public BComponent getParent() { return parent; }

  public Property getPropertyInParent() { return propertyInParent; }

  public String getName() { return propertyInParent == null ? null : propertyInParent.getName(); }

  public SlotPath getSlotPath()
  {
    return new SlotPath(parent == null ? "" : parent.getSlotPath().toDisplayString() + "/" + getName());
  }

  public String toString() { return getSlotPath().toDisplayString(); }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }

  public void started() throws Exception
  {
  }

  public void stopped() throws Exception
  {
  }

  /** Starts this component, then its children. */
  void startTree()
    throws Exception
  {
    running = true;
    started();
    for (BComponent c : children())
      c.startTree();
  }

  /** Stops this component, then its children. */
  void stopTree()
    throws Exception
  {
    running = false;
    stopped();
    for (BComponent c : children())
      c.stopTree();
  }

  List<BComponent> children()
  {
    List<BComponent> list = new ArrayList<BComponent>();
    synchronized (lock)
    {
      for (Object v : slots().values())
        if (v instanceof BComponent)
          list.add((BComponent)v);
    }
    return list;
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    out.trTitle(getType().getTypeName(), 2);
    synchronized (lock)
    {
      for (Map.Entry<Property, Object> e : slots().entrySet())
        out.prop(e.getKey().getName(), e.getValue());
    }
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private void mount(BComponent parent, Property prop)
  {
    this.parent = parent;
    this.propertyInParent = prop;
  }

  private void fire(int id, Property prop)
  {
    BComponentEvent event = new BComponentEvent(id, prop);
    for (Subscriber s : subscribers)
      s.event(event);
  }

  /** The slots, made on first use: each frozen property with its own copy of the default. */
  private Map<Property, Object> slots()
  {
    if (slots == null)
    {
      slots = new LinkedHashMap<Property, Object>();
      for (Property p : frozen(getClass()))
      {
        Object v = p.defaultValue;
        if (v instanceof BComponent)
        {
          try
          {
            v = v.getClass().newInstance();
          }
          catch (Exception e)
          {
            throw new IllegalStateException("Cannot make " + v.getClass(), e);
          }
          ((BComponent)v).mount(this, p);
        }
        slots.put(p, v);
      }
    }
    return slots;
  }

  /** The frozen properties of a class, its superclasses' first. */
  private static synchronized List<Property> frozen(Class<?> cls)
  {
    List<Property> list = frozenByClass.get(cls);
    if (list == null)
    {
      list = new ArrayList<Property>();
      if (cls != BComponent.class)
        list.addAll(frozen(cls.getSuperclass()));
      for (Field f : cls.getDeclaredFields())
      {
        if (f.getType() != Property.class || !Modifier.isStatic(f.getModifiers()))
          continue;
        try
        {
          f.setAccessible(true);
          Property p = (Property)f.get(null);
          if (p.name == null)
            p.name = f.getName();
          list.add(p);
        }
        catch (IllegalAccessException e)
        {
          throw new IllegalStateException(e);
        }
      }
      frozenByClass.put(cls, list);
    }
    return list;
  }

  private static final Map<Class<?>, List<Property>> frozenByClass = new HashMap<Class<?>, List<Property>>();

  final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();
  private final Object lock = new Object();
  private Map<Property, Object> slots;
  private BComponent parent;
  private Property propertyInParent;
  private volatile boolean running;
}
