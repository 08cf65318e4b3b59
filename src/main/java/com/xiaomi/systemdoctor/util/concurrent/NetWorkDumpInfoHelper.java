/*
 * Fetches the system "netpolicy" service binder by reflection when the single shared instance is
 * built, and later has that service write its dump output into a file. A separate static method
 * runs the "dumpsys connectivity" shell command and returns its whole output as one string.
 * Because the binder is looked up only in the constructor, getInstance must run before
 * dumpsysNetworkInfo can produce any output.
 */
package com.xiaomi.systemdoctor.util.concurrent;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public  class NetWorkDumpInfoHelper  {
	private static String TAG = NetWorkDumpInfoHelper.class.getSimpleName();
	private Class connectivityService = null;
	private Class networkService = null;
	private IBinder serviceBinder = null;
	private Context mContext ;
	private static NetWorkDumpInfoHelper instance  ;
	String path="/data/data/dumpnetwork.log";
	
	/**
	 * ServiceManager is not public platform API, so it is loaded through the context's class
	 * loader and its static getService(String) is invoked reflectively. Any reflection failure is
	 * only printed, which leaves serviceBinder null.
	 */
	private NetWorkDumpInfoHelper(Context context)  {
		mContext=context;
		
		 ClassLoader classLoader = mContext.getClassLoader();
		 
		 Class serviceManagerClass;
		 
		 Class[] getServiceparamType; 
		 Method getService ;
		 Object[] getServiceparams ;
		 try {
			 serviceManagerClass  = classLoader.loadClass("android.os.ServiceManager");
			 getServiceparamType = new Class[]{String.class};
			 getService = serviceManagerClass.getMethod("getService", getServiceparamType);
			 getServiceparams = new Object[]{"netpolicy"};
			 serviceBinder=(IBinder) getService.invoke(serviceManagerClass, getServiceparams);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} 
	}

	
	
	/**
	 * Opens the file at path for writing, truncating it, and passes its descriptor and args to the
	 * binder's dump so the service writes straight into the file. When no binder was found, the
	 * file is still created but left empty, and I/O or remote errors end the call without output.
	 */
	public  boolean dumpsysNetworkInfo(String[] args,String path ){
		File desFile = new File(path);
		FileOutputStream fos ;
		try {
			fos = new FileOutputStream(desFile);
			//根据shell的参数 来获取相应的信息
			if(serviceBinder!=null){
				serviceBinder.dump(fos.getFD(), args);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}catch (RemoteException e) {
		}
		return false;
	}
	
	
	public static String dumpConnectivityInfo()  
	
	{  
	 String cmd = "dumpsys connectivity";
	 String result=null;
	 try  
	 {  
	  Process p = Runtime.getRuntime().exec(cmd);  
	  InputStream inputStream = p.getInputStream();  
	  StringBuffer sb = new StringBuffer(1024);  
	  // The loop ends when read returns -1, which happens once the dumpsys process closes its
	  // output. If exec or reading throws, the method returns null.
	  for (int ch; (ch = inputStream.read()) != -1;) {  
	   sb.append((char) ch);  
	  }  
	  result= sb.toString();
	 }  
	 catch (IOException e)  
	 {  
	  Log.d(TAG, e.toString());  
	 }  
	 return result;
	 
	 
	}  
	
	
	/**
	 * Creates the instance on first use with the application context, so an Activity passed in is
	 * not held. Later calls ignore their context argument.
	 */
	public static NetWorkDumpInfoHelper  getInstance(Context context){
		if(instance == null ) {
			instance = new NetWorkDumpInfoHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	
	
}
