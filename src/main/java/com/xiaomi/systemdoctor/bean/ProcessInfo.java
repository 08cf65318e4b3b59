/*
 * Parses one process line into a name and a whole-number percent, keeping the raw line. Splitting
 * is on '%', ':' or '/'; piece 0 is the percent and piece 2 is the name.
 */
package com.xiaomi.systemdoctor.bean;

import java.io.Serializable;

public class ProcessInfo implements Serializable{
    private static final int PERCENT_INDEX = 0;
    private static final int NAMA_INDEX = 2;
    private static final int MIN_STR_ARRAY_LENGTH = 3;
    public String mPName;
    public int mPercent;
    public String mLineInfo;

    /**
     * proInfo must be non-null; fewer than three pieces yield name "Invalid" and percent -1.
     */
    public ProcessInfo(String proInfo){
        // "12.7% 345/proc:x" splits into "12.7", " 345", "proc", "x", giving name "proc" and
        // percent 12, since intValue truncates.
        String[] result = proInfo.split("%|:|/");
        if(MIN_STR_ARRAY_LENGTH > result.length || null == result[PERCENT_INDEX] || null == result[NAMA_INDEX]){
            mPName = "Invalid";
            mPercent = -1;
            mLineInfo = proInfo;
            return;
        }
        mPName = result[NAMA_INDEX];
        try{
            Float fPercent = Float.parseFloat(result[PERCENT_INDEX].trim());
            mPercent = fPercent.intValue();
        }catch (NumberFormatException e){
            // An unparsable percent gives -1 but keeps the parsed name.
            mPercent = -1;
        }
        mLineInfo = proInfo;
    }

    @Override
    public String toString() {
        return "ProcessInfo{" +
                "pName='" + mPName + '\'' +
                ", percent=" + mPercent +
                " \n\t\t line" + mLineInfo +
                '}';
    }

    /**
     * Applies the constructor's three-piece test without building an object and returns false for
     * null.
     */
    public static boolean isValidProInfoLine(String pInfoLine){
        boolean result =false;
        if(null == pInfoLine){
            return result;
        }
        String[] tmpArray = pInfoLine.split("%|:|/");
        if(MIN_STR_ARRAY_LENGTH <= tmpArray.length && null != tmpArray[PERCENT_INDEX] && null != tmpArray[NAMA_INDEX]){
            result = true;
        }
        return result;
    }
}
