/*
 * Client side of a Binder interface to a print service. asInterface turns a binder into a
 * LinePrintService, and Proxy marshals each call into a Parcel, sends it as a numbered transaction
 * and reads the reply. The descriptor written as the interface token must match the one the
 * service checks. Transaction codes 1, 2 and 3 tie sendCommand, registerListener and
 * unregisterListener to the service's side.
 */
package app.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LinePrintService extends IInterface {

    String sendCommand(String command) throws RemoteException;

    void registerListener(LinePrintListener listener) throws RemoteException;

    void unregisterListener(LinePrintListener listener) throws RemoteException;

    abstract class Stub extends Binder implements LinePrintService {
        /**
         * A null binder gives null. A binder in this process that already implements the interface
         * is returned as is, so its calls skip marshalling. Any other binder is wrapped in a
         * Proxy.
         */
        public static LinePrintService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iInterface = binder.queryLocalInterface("com.intermec.print.service.ILinePrintService");
            if (iInterface != null && iInterface instanceof LinePrintService) {
                return (LinePrintService) iInterface;
            }

            return new Proxy(binder);
        }

        private static class Proxy implements LinePrintService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String sendCommand(String command) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.intermec.print.service.ILinePrintService");
                    data.writeString(command);
                    remote.transact(1, data, reply, 0);
                    // readException rethrows an exception that the service wrote into the reply,
                    // before any result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(LinePrintListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.intermec.print.service.ILinePrintService");
                    // A null listener is sent as a null binder. Otherwise the listener's binder
                    // object is written, passing a reference to it rather than its data.
                    IBinder binder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(binder);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void unregisterListener(LinePrintListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.intermec.print.service.ILinePrintService");
                    IBinder binder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(binder);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
