// Stand-in for the host's javax.baja API: a component that the host registers as a service.
package javax.baja.sys;

public interface BIService
{
  /** The types this service is looked up by with Sys.getService. */
  public Type[] getServiceTypes();

  public void serviceStarted() throws Exception;

  public void serviceStopped() throws Exception;
}
