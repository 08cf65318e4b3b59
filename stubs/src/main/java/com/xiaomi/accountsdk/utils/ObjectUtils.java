// Stand-in for the vendor account SDK class com.xiaomi.accountsdk.utils.ObjectUtils (map to HTTP pairs).
package com.xiaomi.accountsdk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ObjectUtils {
    /** One pair per entry in the map's order; null for a null map. */
    public static List<NameValuePair> mapToPairs(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(map.size());
        for (Map.Entry<String, String> e : map.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return pairs;
    }
}
