/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.calmebex.mobileadapter.dataprovider;
// Legacy interface ("provider"): commands with string arguments and results, big ones in parts

public interface IDataProvider extends android.os.IInterface
{
  /** Default implementation for IDataProvider. */
  public static class Default implements com.calmebex.mobileadapter.dataprovider.IDataProvider
  {
    @Override public int getVersion() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public com.calmebex.mobileadapter.dataprovider.Result runCommand(java.lang.String name, java.lang.String args) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.calmebex.mobileadapter.dataprovider.Result splitMessage(java.lang.String command, java.lang.String data, int sessionid, int part, int full) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.calmebex.mobileadapter.dataprovider.Result getSplitResult(java.lang.String command, int part) throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.calmebex.mobileadapter.dataprovider.IDataProvider
  {
    private static final java.lang.String DESCRIPTOR = "com.calmebex.mobileadapter.dataprovider.IDataProvider";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.calmebex.mobileadapter.dataprovider.IDataProvider interface,
     * generating a proxy if needed.
     */
    public static com.calmebex.mobileadapter.dataprovider.IDataProvider asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.calmebex.mobileadapter.dataprovider.IDataProvider))) {
        return ((com.calmebex.mobileadapter.dataprovider.IDataProvider)iin);
      }
      return new com.calmebex.mobileadapter.dataprovider.IDataProvider.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getVersion:
        {
          data.enforceInterface(descriptor);
          int _result = this.getVersion();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_runCommand:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.calmebex.mobileadapter.dataprovider.Result _result = this.runCommand(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_splitMessage:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          int _arg4;
          _arg4 = data.readInt();
          com.calmebex.mobileadapter.dataprovider.Result _result = this.splitMessage(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getSplitResult:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          com.calmebex.mobileadapter.dataprovider.Result _result = this.getSplitResult(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.calmebex.mobileadapter.dataprovider.IDataProvider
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
      @Override public int getVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getVersion();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.calmebex.mobileadapter.dataprovider.Result runCommand(java.lang.String name, java.lang.String args) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.calmebex.mobileadapter.dataprovider.Result _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(name);
          _data.writeString(args);
          boolean _status = mRemote.transact(Stub.TRANSACTION_runCommand, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().runCommand(name, args);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.calmebex.mobileadapter.dataprovider.Result.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.calmebex.mobileadapter.dataprovider.Result splitMessage(java.lang.String command, java.lang.String data, int sessionid, int part, int full) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.calmebex.mobileadapter.dataprovider.Result _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(command);
          _data.writeString(data);
          _data.writeInt(sessionid);
          _data.writeInt(part);
          _data.writeInt(full);
          boolean _status = mRemote.transact(Stub.TRANSACTION_splitMessage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().splitMessage(command, data, sessionid, part, full);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.calmebex.mobileadapter.dataprovider.Result.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.calmebex.mobileadapter.dataprovider.Result getSplitResult(java.lang.String command, int part) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.calmebex.mobileadapter.dataprovider.Result _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(command);
          _data.writeInt(part);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSplitResult, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getSplitResult(command, part);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.calmebex.mobileadapter.dataprovider.Result.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public static com.calmebex.mobileadapter.dataprovider.IDataProvider sDefaultImpl;
    }
    static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_runCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_splitMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getSplitResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    public static boolean setDefaultImpl(com.calmebex.mobileadapter.dataprovider.IDataProvider impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.calmebex.mobileadapter.dataprovider.IDataProvider getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public int getVersion() throws android.os.RemoteException;
  public com.calmebex.mobileadapter.dataprovider.Result runCommand(java.lang.String name, java.lang.String args) throws android.os.RemoteException;
  public com.calmebex.mobileadapter.dataprovider.Result splitMessage(java.lang.String command, java.lang.String data, int sessionid, int part, int full) throws android.os.RemoteException;
  public com.calmebex.mobileadapter.dataprovider.Result getSplitResult(java.lang.String command, int part) throws android.os.RemoteException;
}
