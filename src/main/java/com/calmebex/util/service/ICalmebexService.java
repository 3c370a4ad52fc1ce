/*
 * Defines the Binder interface through which a client and the service exchange commands, upload
 * parts of a large argument and fetch parts of a large reply. The Stub is the service side:
 * onTransact reads the arguments of each call from a Parcel in a fixed order, calls the matching
 * abstract method and writes the reply. The Proxy is the client side; it writes the same arguments
 * in the same order before a blocking transact. _Parcel writes each Netpack behind an int marker
 * so that null can cross the process boundary.
 */
package com.calmebex.util.service;

/*
 *  Interface for sending and receiving big data through the service.
 *  Big messages are transferred in split parts.
 *
 * */
public interface ICalmebexService extends android.os.IInterface
{
  /**
   * The Proxy writes this as the interface token and the Stub checks it, so both sides must use
   * the same string.
   */
  public static final java.lang.String DESCRIPTOR = "com.calmebex.util.service.ICalmebexService";

  public static abstract class Stub extends android.os.Binder implements com.calmebex.util.service.ICalmebexService
  {
    /**
     * Stub and Proxy share these codes, and changing one without the other sends a call to the
     * wrong method.
     */
    static final int TRANSACTION_runCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_splitMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getSplitResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);


    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registering the stub under DESCRIPTOR lets queryLocalInterface return it directly to
      // callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.calmebex.util.service.ICalmebexService interface,
     * generating a proxy if needed.
     */
    public static com.calmebex.util.service.ICalmebexService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // In the same process the binder is the Stub itself, so calls skip marshalling; otherwise a
      // Proxy wraps the remote binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.calmebex.util.service.ICalmebexService))) {
        return ((com.calmebex.util.service.ICalmebexService)iin);
      }
      return new com.calmebex.util.service.ICalmebexService.Stub.Proxy(obj);
    }

    @Override public android.os.IBinder asBinder()
    {
      return this;
    }

    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only codes in the call range carry the token written by the Proxy, and enforceInterface
      // throws if it does not match DESCRIPTOR.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers a request for the interface name with DESCRIPTOR.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        case TRANSACTION_runCommand:
        {
          java.lang.String _arg0;
          // Arguments are read in the order the Proxy wrote them: the command, then the nullable
          // Netpack.
          _arg0 = data.readString();
          com.calmebex.util.service.Netpack _arg1;
          _arg1 = _Parcel.readTypedObject(data, com.calmebex.util.service.Netpack.CREATOR);
          com.calmebex.util.service.Netpack _result = this.runCommand(_arg0, _arg1);
          // An empty exception header tells the Proxy's readException that the call succeeded.
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_splitMessage:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.calmebex.util.service.Netpack _arg1;
          _arg1 = _Parcel.readTypedObject(data, com.calmebex.util.service.Netpack.CREATOR);
          int _arg2;
          // The part index is read last, after the id and the part payload.
          _arg2 = data.readInt();
          com.calmebex.util.service.Netpack _result = this.splitMessage(_arg0, _arg1, _arg2);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getSplitResult:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          com.calmebex.util.service.Netpack _result = this.getSplitResult(_arg0, _arg1);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getVersion:
        {
          int _result = this.getVersion();
          reply.writeNoException();
          reply.writeInt(_result);
          break;
        }
        default:
        {
          // Codes not listed here fall through to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
      return true;
    }


    /**
     * Marshals each call into a Parcel and sends it through the remote binder; it keeps no other
     * state.
     */
    private static class Proxy implements com.calmebex.util.service.ICalmebexService
    {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }

      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override public com.calmebex.util.service.Netpack runCommand(java.lang.String command, com.calmebex.util.service.Netpack args) throws android.os.RemoteException
      {
        // Both parcels come from the pool and go back in the finally block, even when transact or
        // readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.calmebex.util.service.Netpack _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(command);
          _Parcel.writeTypedObject(_data, args, 0);
          // Flags 0 makes the call synchronous, so the reply is filled before readException runs.
          mRemote.transact(Stub.TRANSACTION_runCommand, _data, _reply, 0);
          // Rethrows an exception written by the service side before the result is read.
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.calmebex.util.service.Netpack.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.calmebex.util.service.Netpack splitMessage(java.lang.String id, com.calmebex.util.service.Netpack result, int index) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.calmebex.util.service.Netpack _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _Parcel.writeTypedObject(_data, result, 0);
          // The index is written after the payload, which matches the read order in onTransact.
          _data.writeInt(index);
          mRemote.transact(Stub.TRANSACTION_splitMessage, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.calmebex.util.service.Netpack.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.calmebex.util.service.Netpack getSplitResult(java.lang.String id, int index) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.calmebex.util.service.Netpack _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          // Only the id and the index are sent; the part comes back as the reply.
          _data.writeInt(index);
          mRemote.transact(Stub.TRANSACTION_getSplitResult, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.calmebex.util.service.Netpack.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public int getVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
          _reply.readException();
          // The version travels as a plain int, with no null marker.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }

  }

  static class _Parcel {
    private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
      // A marker of 0 means null; any other value means a Netpack follows.
      if (parcel.readInt() != 0) {
        return c.createFromParcel(parcel);
      } else {
        return null;
      }
    }


    /**
     * Writes 1 and then the object, or 0 alone for null, which matches readTypedObject.
     */
    private static <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }

  }

  /**
   * Does nothing: each call returns null, or 0 for getVersion, and asBinder returns null.
   */
  static class Default implements com.calmebex.util.service.ICalmebexService
  {


    @Override public android.os.IBinder asBinder()
    {
      return null;
    }

    @Override public com.calmebex.util.service.Netpack runCommand(java.lang.String command, com.calmebex.util.service.Netpack args) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.calmebex.util.service.Netpack splitMessage(java.lang.String id, com.calmebex.util.service.Netpack result, int index) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.calmebex.util.service.Netpack getSplitResult(java.lang.String id, int index) throws android.os.RemoteException
    {
      return null;
    }

    @Override public int getVersion() throws android.os.RemoteException
    {
      return 0;
    }

  }

  public abstract com.calmebex.util.service.Netpack runCommand(java.lang.String command, com.calmebex.util.service.Netpack data) throws android.os.RemoteException;
  /**
   * Carries one part of an argument being uploaded under id, numbered from 0.
   */
  public abstract com.calmebex.util.service.Netpack splitMessage(java.lang.String id, com.calmebex.util.service.Netpack sml, int part) throws android.os.RemoteException;
  /**
   * Returns the part numbered part of the reply stored under id.
   */
  public abstract com.calmebex.util.service.Netpack getSplitResult(java.lang.String id, int part) throws android.os.RemoteException;
  public abstract int getVersion() throws android.os.RemoteException;
}
