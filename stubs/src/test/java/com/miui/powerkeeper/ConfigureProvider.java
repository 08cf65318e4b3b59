// Stand-in for the power-keeper app's configure provider (content://com.miui.powerkeeper.configure),
// another program on the device: answers the GlobalFeatureTablequery call with the values the device
// holds for the user asked for (featureStatus, userConfigureStatus, ...), as a run sets them.
package com.miui.powerkeeper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.Robolectric;

public class ConfigureProvider extends ContentProvider {
    public static final String AUTHORITY = "com.miui.powerkeeper.configure";

    private final SparseArray<Bundle> mConfigure = new SparseArray<>();

    /** Registers a provider with nothing configured on the device. */
    public static ConfigureProvider install() {
        return Robolectric.buildContentProvider(ConfigureProvider.class).create(AUTHORITY).get();
    }

    public synchronized void set(int userId, String key, String value) {
        if (mConfigure.get(userId) == null) {
            mConfigure.put(userId, new Bundle());
        }
        mConfigure.get(userId).putString(key, value);
    }

    /** A user with nothing configured gets an empty bundle; an unknown method gets null. */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"GlobalFeatureTablequery".equals(method)) {
            return null;
        }
        Bundle values = mConfigure.get(extras == null ? 0 : extras.getInt("userId"));
        return values == null ? new Bundle() : new Bundle(values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
