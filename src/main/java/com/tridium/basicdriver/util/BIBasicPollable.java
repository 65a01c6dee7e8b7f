package com.tridium.basicdriver.util;

import javax.baja.driver.util.BIPollable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIBasicPollable is the interface necessary to become a pollable
 * object with a BBasicPollScheduler.
 *
 *
 */
public interface BIBasicPollable
  extends BIPollable
{
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIBasicPollable.class);

///////////////////////////////////////////////////////////////////////////
// Pollable interface
///////////////////////////////////////////////////////////////////////////
  
  /** Called by BBasicPollScheduler to perform a poll. */
  public void poll();

}
