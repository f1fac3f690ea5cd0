package waon.core;

import framework.core.Util;

/** Hands the loaded settings to the parts that keep their own copy. */
public class Setup
{
  public void run()
  {
    Util.cardType = Session.cardType;
  }
}
