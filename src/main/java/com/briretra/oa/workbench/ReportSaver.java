package com.briretra.oa.workbench;

import android.app.Activity;
import android.net.Uri;

import java.util.function.Consumer;

// SKELETON: to be written for real.
final class ReportSaver {
    ReportSaver(Activity activity) { }
    void choose(String url, String disposition, String type) { }
    void finish(Uri uri) { }
    void saveToAlbum(String bytes, Consumer<Boolean> callback) { }
    void onAlbumPermission(boolean granted) { }
}
