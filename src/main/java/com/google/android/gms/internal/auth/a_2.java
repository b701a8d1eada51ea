/*
 * Base for Binder client proxies. l() starts a request parcel with the interface descriptor, r()
 * sends it and returns the reply, and v() sends it for calls that need no result.
 */
package com.google.android.gms.internal.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2 implements IInterface {

  private final IBinder a;
  private final String b;

  protected a_2(IBinder remote, String descriptor) {
    this.a = remote;
    this.b = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return a;
  }

  protected final Parcel l() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(b);
    return parcel;
  }

  /**
   * The request is always recycled here. The reply goes back to the caller, who must recycle it,
   * and is recycled here only on a RuntimeException.
   */
  protected final Parcel r(int code, Parcel bodyRequest) throws RemoteException {
    Parcel replyBody = Parcel.obtain();
    try {
      a.transact(code, bodyRequest, replyBody, 0);
      replyBody.readException();
    } catch (RuntimeException e) {
      replyBody.recycle();
      throw e;
    } finally {
      bodyRequest.recycle();
    }
    return replyBody;
  }

  protected final void v(int code, Parcel bodyRequest) {
    try {
      Parcel replyBody = Parcel.obtain();
      try {
        a.transact(code, bodyRequest, replyBody, 0);
        replyBody.readException();
      } finally {
        bodyRequest.recycle();
        replyBody.recycle();
      }
    } catch (RemoteException e) {
      // Rethrows the RemoteException unchanged, although v declares no checked exception.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
