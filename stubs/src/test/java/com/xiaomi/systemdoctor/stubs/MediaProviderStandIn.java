package com.xiaomi.systemdoctor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's media store provider (authority "media"): insert gives each row a
 * content URI and a file in the cache folder that openFile reads and writes.
 */
public class MediaProviderStandIn extends ContentProvider {
    private final AtomicLong mNextId = new AtomicLong(1);
    /** Set by a run for a media store that cannot store an image's file, as when storage is full. */
    public boolean full;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mNextId.getAndIncrement());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (full) {
            throw new FileNotFoundException("no space left on device");
        }
        File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode)
                | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Every query gives null here, whereas Android's media provider returns a cursor over the
        // matching rows.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports image/jpeg, whereas the real provider answers the stored item's MIME
        // type.
        return "image/jpeg";
    }
}
