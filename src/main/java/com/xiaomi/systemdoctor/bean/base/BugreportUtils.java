package com.xiaomi.systemdoctor.bean.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BugreportUtils {
	
	private static final String BUGREPORT_PKG = "com.xiaomi.systemdoctor";
	private static final String BUGREPORT_CLASS_NAME="com.xiaomi.systemdoctor.bugreport.BugreportCollectService";
	
	private static final String ACTION_UPLOAD_BUGREPORT = "upload_one_bugreport";// the action to upload one bug report
	private static final String EXTRA_BUGREPORT_TYPE_ID = "bugreportTypeID";
	private static final String EXTRA_SYSTEMDOCTOR_FLAG = "systemdoctorFlag";
	private static final String EXTRA_BUGREPORT_CREATE_JIRA = "createJira";
	
	/**
	 * start the Bugreport service
	 * @param context
	 * @param extras
	 *     Intent Extra including 3 param , typeId, extraData& created jira flag
	 */
	public static void catchBugReport(Context context, Bundle extras){
		// With null extras nothing is started and no error is raised.
		if (extras != null) {
			Intent intent = new Intent(ACTION_UPLOAD_BUGREPORT);
			// The explicit component sends the intent only to this service in this package.
			ComponentName comp = new ComponentName(BUGREPORT_PKG, BUGREPORT_CLASS_NAME);
			intent.setComponent(comp);
			intent.putExtras(extras);
			context.startService(intent);
		}
	}
	
	/**
	 * @param context
	 * @param typeId bug's typeId to create Jira
	 * @param data extra info 
	 * @param createJira create jira or not
	 */
	public static void catchBugReport(Context context, int typeId,
			int data, boolean createJira) {
		// These keys must match the extra names the collect service reads.
		Bundle extras = new Bundle();
		extras.putInt(EXTRA_BUGREPORT_TYPE_ID, typeId);
		extras.putInt(EXTRA_SYSTEMDOCTOR_FLAG, data);
		extras.putBoolean(EXTRA_BUGREPORT_CREATE_JIRA, createJira);
		catchBugReport(context, extras);
	}
		
	/**
	 * Static helpers only; not instantiable.
	 */
	private BugreportUtils(){}
}
