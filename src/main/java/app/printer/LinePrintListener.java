/*
 * Binder callback interface through which printed lines reach the app. Stub is the receiving side,
 * which unpacks each call and hands the line to onPrintLine.
 */
package app.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LinePrintListener extends IInterface {

    void onPrintLine(String line) throws RemoteException;

    abstract class Stub extends Binder implements LinePrintListener {
        /**
         * Registering the descriptor lets queryLocalInterface return this object when the caller
         * and the listener share a process.
         */
        public Stub() {
            attachInterface(this, "com.intermec.print.service.ILinePrintListener");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.intermec.print.service.ILinePrintListener");
                    return true;
                // Code 1 is the only app-level call. The interface token is checked before the
                // string is read.
                case 1:
                    data.enforceInterface("com.intermec.print.service.ILinePrintListener");
                    String line = data.readString();
                    onPrintLine(line);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
