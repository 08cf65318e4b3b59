/*
 * Collects temperatures from the thermal zone directories under BASE_PATH. getThermalZoneNums
 * probes thermal_zone0, thermal_zone1 and so on, and the index of the first missing directory
 * becomes the count. getThermalZoneTemps then reads each zone's type and temp files up to that
 * count. It skips zones whose type contains "bat" or "soc" and maps each remaining type to a
 * reading with one decimal place.
 */
package com.xiaomi.systemdoctor.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ThermalTempInfoHelper {

    private final static String TAG = ThermalTempInfoHelper.class.getSimpleName();
    private final static String BASE_PATH = "sys/class/thermal/thermal_zone";

    /**
     * 获取机器上的温度传感器的个数
     */
    public static int getThermalZoneNums() {
        // Probing stops at 100 zones. The first absent index is the count: if zones 0 to 7 exist
        // and zone 8 is missing, the result is 8. If all 100 exist, the result is 0.
        int count = 100;
        for (int i = 0; i < count; ++i) {
            File tempZone = new File(BASE_PATH + i);
            if (!tempZone.exists() && !tempZone.isDirectory()) {
                return i;
            }
        }
        return 0;
    }

    public static Map<String, String> getThermalZoneTemps() {
        FileInputStream fis = null;
        BufferedReader brType = null;
        FileInputStream fisTemp = null;
        BufferedReader brTemp = null;
        String fileNameType = "";
        String fileNameTemp = "";
        HashMap<String, String> map = new HashMap<String, String>();
        int count = getThermalZoneNums();
        try {
            // Map keys are the type text, so when two zones share a type, the later zone's reading
            // replaces the earlier one.
            for (int i = 0; i < count; ++i) {
                fileNameType = BASE_PATH + i + "/type";
                fileNameTemp = BASE_PATH + i + "/temp";
                File thermalTypeFile = new File(fileNameType);
                File thermalTempFile = new File(fileNameTemp);
                if (!thermalTypeFile.exists()) {
                    continue;
                }
                StringBuilder stringBuilderType = new StringBuilder();
                fis = new FileInputStream(thermalTypeFile);
                brType = new BufferedReader(new InputStreamReader(fis));
                String line = brType.readLine();
                // Multiple lines are joined with no separator, so a trailing newline is dropped.
                while (line != null) {
                    stringBuilderType.append(line);
                    line = brType.readLine();
                }
                String type = stringBuilderType.toString();
                // The match is a case-sensitive substring test. The type reader is closed before
                // skipping because the same variables are reused for the next zone.
                if (type == null || type.contains("bat") || type.contains("soc")) {
                    fis.close();
                    brType.close();
                    continue;
                }

                if (!thermalTempFile.exists()) {
                    fis.close();
                    brType.close();
                    continue;
                }
                StringBuilder stringBuilderTemp = new StringBuilder();
                fisTemp = new FileInputStream(thermalTempFile);
                brTemp = new BufferedReader(new InputStreamReader(fisTemp));
                line = brTemp.readLine();
                while (line != null) {
                    stringBuilderTemp.append(line);
                    line = brTemp.readLine();
                }
                // The temp file holds thousandths of a degree, rounded to one decimal. For
                // example, 45678 becomes 45.678, then round(456.78) = 457, giving "45.7".
                // An empty or non-numeric reading leaves the zone out.
                try {
                    float temp = Integer.parseInt(stringBuilderTemp.toString());
                    map.put(type, String.valueOf(
                            Math.round(temp / 1000f * 10) / 10f
                    ));
                } catch (NumberFormatException e) {
                }

                // All four are closed each iteration. After the loop, the variables still hold the
                // last zone's streams, which the finally block closes again, and closing an
                // already closed stream has no effect.
                fis.close();
                fisTemp.close();
                brTemp.close();
                brType.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failing close does not stop the remaining ones from
            // being closed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.d(TAG, "fis close error");
                }
            }
            if (brType != null) {
                try {
                    brType.close();
                } catch (Exception e) {
                    Log.d(TAG, "brTemp close error");
                }
            }

            if (fisTemp != null) {
                try {
                    fisTemp.close();
                } catch (Exception e) {
                    Log.d(TAG, "fisTemp close error");
                }
            }

            if (brTemp != null) {
                try {
                    brTemp.close();
                } catch (Exception e) {
                    Log.d(TAG, "brTemp close error");
                }
            }
        }
        return map;
    }
}
