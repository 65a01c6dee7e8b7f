package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.BBasicNetwork;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Comm Plug-In.<br>
 * The purpose of the Comm Plug-In is to allow the creation of a dynamically interchangeable basis
 * for communications.  This hot swapping capability will allow the replacement of particular
 * communication portions without destroying the entire network.
 **/

public class BCommPlugIn extends BComponent
{
  ///////////////////////////////////////////////////////////////////////////
  // Static information for this class.
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the type for this component.
   */
  public Type getType() { return TYPE; }
  /**
   * The type is loaded once per class and returned by getType(), so subclasses must declare their
   * own TYPE and getType() or they will report this type.
   */
  public static final Type TYPE = Sys.loadType(BCommPlugIn.class);

  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BCommPlugIn() { }

  ///////////////////////////////////////////////////////////////////////////
  // Methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Gets the BBasicNetwork.
   *
   * @return returns the BBasicNetwork.
   */
  public BBasicNetwork getNetwork() { return (BBasicNetwork)getParent(); }

  /**
   * Creates a Comm object.  This allows subclasses to specify their own Comm class
   * when they want specific communications.  The default implementation returns null.
   *
   */
  public Comm makeComm()
  {
    // A null Comm means this plug-in supplies no communications of its own; callers must handle
    // that rather than assume a Comm exists.
    return null;
  }

  /**
   * Gets the Comm.
   *
   * @return returns the Comm.
   */
  public Comm getComm() { return getNetwork().getComm(); }

  /**
   * gets the CommReceiver.
   *
   * @return returns the CommReceiver.
   */
  public CommReceiver getCommReceiver() { return getComm().getCommReceiver(); }

  /**
   * gets the CommTransmitter.
   *
   * @return returns the CommTransmitter.
   */
  public CommTransmitter getCommTransmitter() { return getComm().getCommTransmitter(); }

  /**
   * Called when the comm is starting up.  Plugin implementations should override this method
   * as needed to perform the appropriate start up.
   *
   * @exception  Exception  typically thrown if there is an error connecting to the configured
   *                        device.
   */
  public boolean commStarted() throws Exception  { return false; }

  /**
   * Called when the comm is shutting down.  Plugin implementations should override this method
   * to perform the appropriate shutdown.
   *
   * @exception  Exception  typically thrown if there is an error disconnecting from the configured
   *                        device on shutdown.
   */
  public void commStopped() throws Exception { }
}
