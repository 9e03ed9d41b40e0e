/*
 * Builds a content URI for a file through the FileProvider registered under authority
 * "tz001.fileprovider", returning null when the context or file is null.
 */
package com.ralvatia.tz001slide.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriUtil {


    public static Uri getFileUri(Context context, File file) {
        if (context == null || file == null) {
            return null;
        }
        return FileProvider.getUriForFile(context, "tz001.fileprovider", file);
    }
}
