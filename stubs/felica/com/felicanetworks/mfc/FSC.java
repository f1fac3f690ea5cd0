/*
 * Stand-in for the FeliCa SDK's online client service (not the SDK itself): it carries one
 * exchange between the card's application and the centre, here a form post over HTTP.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import waon.core.Server;

import java.io.IOException;

public class FSC extends Service
{
  public class LocalBinder extends Binder
  {
    public FSC getInstance()
    {
      return FSC.this;
    }
  }

  private final IBinder binder = new LocalBinder();

  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  /** Posts the form to the centre and returns its answer. */
  public String exchange(String url, String form) throws IOException
  {
    return Server.post(url, form);
  }
}
