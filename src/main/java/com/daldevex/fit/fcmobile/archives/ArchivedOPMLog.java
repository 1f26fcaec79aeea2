/*
 * Represents an archived OPM log file in the archive list. The constructor tags its metadata with
 * the OPM log category, and getView gives an item with no thumbnail a shared icon before the
 * inherited view building runs.
 */
package com.daldevex.fit.fcmobile.archives;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.daldevex.fiberchekmobile.classic.R;

import java.io.File;

public class ArchivedOPMLog extends ArchivedFile {

    public ArchivedOPMLog(File file) {
        super(file);
        _metadata.setString("Category", ArchiveCategory.OPMLogs.toString());
    }

    /**
     * Decoded once, on the first getView, and shared by every instance, so rows do not decode the
     * resource again.
     */
    private static Bitmap OPMLOG;

    @Override public View getView(int position, View convertView, ViewGroup parent, Context context) {
        if (ArchivedOPMLog.OPMLOG == null) {
            ArchivedOPMLog.OPMLOG = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_opm);
        }
        if (_thumbnail == null) {
            _thumbnail = ArchivedOPMLog.OPMLOG;
        }
        return super.getView(position, convertView, parent, context);
    }
}
