/*
 * Sends commands to the native binder service registered as "miui.whetstone.mcd": DNS enable,
 * disable and reload, a memory mode, three app state notices and a debug command list. Each public
 * method first calls checkNativeService, which finds ServiceManager.checkService by reflection and
 * looks the binder up again on every call. It then writes the interface token and its arguments
 * into a Parcel, calls transact with its code, and reads the reply's exception slot followed by
 * one int. The boolean methods return res != 0; the int methods return res, or -1 when the service
 * is missing or a RemoteException occurs.
 */
package com.xiaomi.systemdoctor.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OctVmNativeProxy {
    private static final String TAG = "OctVmNativeProxy";

    /**
     * Serves both as the service lookup name and as the interface token written first in every
     * request.
     */
    private static final String sNativeServiceName = "miui.whetstone.mcd";
    /**
     * Set by checkNativeService and used directly by each method after a true return.
     */
    private static IBinder sNativeService;

    /**
     * Transaction codes passed to transact. Each must match the code the service uses for the same
     * command, and the arguments written for a code must follow the order the service reads them.
     */
    private static final int NET_DNS_ENABLE = 1;
    private static final int NET_DNS_DISABLE = 2;
    private static final int NET_DNS_RELOAD = 3;
    private static final int SET_MEMORY_MODE = 4;
    private static final int APPLICATION_FOCUSED = 5;
    private static final int APPLICATION_INACTIVE = 6;
    private static final int APPLICATION_STARTED_BG = 7;
    private static final int SUDEBUG_COMMAND_EXECUTE = 8;

    private static final int MAX_RETRY = 5;

    private static Class<?> sServiceManager;
    /**
     * Cached after the first successful reflection lookup, so later checks only call invoke.
     */
    private static Method sCheckService;

    /**
     * Returns whether a binder is held after trying a fresh lookup. A lookup that returns null
     * clears sNativeService. Reflection errors are logged and swallowed, leaving whatever binder
     * an earlier lookup stored.
     */
    private static boolean checkNativeService() {
        try {
            if (sServiceManager == null) {
                sServiceManager = Class.forName("android.os.ServiceManager");
            }
            if (sCheckService == null && sServiceManager != null) {
                sCheckService = sServiceManager.getDeclaredMethod("checkService", String.class);
            }
            if (sCheckService != null) {
                sNativeService = (IBinder) sCheckService.invoke(null, sNativeServiceName);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "checkNativeService ClassNotFoundException:" + e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "checkNativeService NoSuchMethodException:" + e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "checkNativeService InvocationTargetException:" + e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "checkNativeService IllegalAccessException:" + e);
        }

        return sNativeService != null;
    }

    public static boolean local_dns_enable(String addr) {
        boolean result = false;

        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;

                _data.writeInterfaceToken(sNativeServiceName);
                _data.writeString(addr);
                // Flags 0 make this a two-way call that blocks until the service replies.
                sNativeService.transact(NET_DNS_ENABLE, _data, _reply, 0);
                // readException rethrows an exception the service wrote into the reply. Such
                // runtime exceptions are not caught here and reach the caller.
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();

                result = (res != 0);
            } catch (RemoteException e) {
                Log.e(TAG, "local_dns_enable RemoteException:" + e);
            }
        }

        return result;
    }

    /**
     * Same exchange as local_dns_enable, but only the interface token is written.
     */
    public static boolean local_dns_disable() {
        boolean result = false;

        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;

                _data.writeInterfaceToken(sNativeServiceName);
                sNativeService.transact(NET_DNS_DISABLE, _data, _reply, 0);
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();

                result = (res != 0);
            } catch (RemoteException e) {
                Log.e(TAG, "local_dns_disable RemoteException:" + e);
            }
        }

        return result;
    }

    public static boolean local_dns_reload() {
        boolean result = false;

        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;

                _data.writeInterfaceToken(sNativeServiceName);
                sNativeService.transact(NET_DNS_RELOAD, _data, _reply, 0);
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();

                result = (res != 0);
            } catch (RemoteException e) {
                Log.e(TAG, "local_dns_reload RemoteException:" + e);
            }
        }

        return result;
    }

    /**
     * Sends mode as one int and returns the reply int unchanged. -1 is also what this method
     * returns when the service is missing or the call fails.
     */
    public static int set_memory_mode(int mode) {
        int res = -1;
        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                _data.writeInterfaceToken(sNativeServiceName);
                _data.writeInt(mode);
                sNativeService.transact(SET_MEMORY_MODE, _data, _reply, 0);
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();
            } catch (RemoteException e) {
	            Log.e(TAG, "set_memory_mode RemoteException:" + e);
            }
        }
        return res;
    }

   /**
    * Writes name, pid and uid in that order. application_inactive and application_started_bg use
    * the same layout with their own codes.
    */
   public static int application_focused(String name, int pid, int uid) {
        int res = -1;
        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                _data.writeInterfaceToken(sNativeServiceName);
                _data.writeString(name);
                _data.writeInt(pid);
                _data.writeInt(uid);
                sNativeService.transact(APPLICATION_FOCUSED, _data, _reply, 0);
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();
            } catch (RemoteException e) {
	            Log.e(TAG, "application_focused RemoteException:" + e);
            }
        }
        return res;
    }

   public static int application_inactive(String name, int pid, int uid) {
        int res = -1;
        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                _data.writeInterfaceToken(sNativeServiceName);
                _data.writeString(name);
                _data.writeInt(pid);
                _data.writeInt(uid);
                sNativeService.transact(APPLICATION_INACTIVE, _data, _reply, 0);
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();
            } catch (RemoteException e) {
	            Log.e(TAG, "application_focused RemoteException:" + e);
            }
        }
        return res;
    }

   public static int application_started_bg(String name, int pid, int uid) {
        int res = -1;
        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                _data.writeInterfaceToken(sNativeServiceName);
                _data.writeString(name);
                _data.writeInt(pid);
                _data.writeInt(uid);
                sNativeService.transact(APPLICATION_STARTED_BG, _data, _reply, 0);
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();
            } catch (RemoteException e) {
	            Log.e(TAG, "application_focused RemoteException:" + e);
            }
        }
        return res;
    }

    /**
     * Sends the command as a count followed by each string; for example, {"a","b"} is written as
     * 2, "a", "b". A null cmd throws NullPointerException at cmd.length, which is not caught.
     */
    public static int sudebug_command_execute(String[] cmd) {
        int res = -1;
        if (checkNativeService() == true) {
            try {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                _data.writeInterfaceToken(sNativeServiceName);
                int cmdLen = cmd.length;
                _data.writeInt(cmdLen);
                for (String item: cmd) {
                    _data.writeString(item);
                }

                sNativeService.transact(SUDEBUG_COMMAND_EXECUTE, _data, _reply, 0);
                _reply.readException();
                res = _reply.readInt();

                _data.recycle();
                _reply.recycle();
            } catch (RemoteException e) {
	            Log.e(TAG, "setKLODumpFiles RemoteException:" + e);
            }
        }
        return res;
    }
}
