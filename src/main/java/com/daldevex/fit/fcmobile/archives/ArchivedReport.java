/*
 * Represents an archived inspection report in the archive list. The constructor tags the metadata
 * with the Reports category. getView picks a grouped or single-report icon from the GroupedReport
 * flag and lets the inherited getView build the row. It then fills the report-only widgets from
 * metadata: a pass or fail icon from Passes, and the JobID and Location texts. The widget
 * references are collected into a Report_List_Item stored as the view's tag.
 */
package com.daldevex.fit.fcmobile.archives;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;

import java.io.File;

public class ArchivedReport extends ArchivedFile {

    public ArchivedReport(File file) {
        super(file);
        _metadata.setString("Category", ArchiveCategory.Reports.toString());
    }

    /**
     * Both icons are decoded lazily on first use and shared across instances; a thumbnail the item
     * already has is never replaced by them.
     */
    private static Bitmap GROUPTHUMBNAIL;
    private static Bitmap REPORTTHUMBNAIL;

    @Override public View getView(int position, View convertView, ViewGroup parent, Context context) {
        // canGetBool is checked first, so a report without the GroupedReport key falls to the
        // single-report branch.
        if (_metadata.canGetBool("GroupedReport") && _metadata.getBool("GroupedReport")) {
            if (ArchivedReport.GROUPTHUMBNAIL == null) {
                ArchivedReport.GROUPTHUMBNAIL = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_group_notes);
            }
            if (_thumbnail == null) {
                _thumbnail = ArchivedReport.GROUPTHUMBNAIL;
            }
        } else {
            if (ArchivedReport.REPORTTHUMBNAIL == null) {
                ArchivedReport.REPORTTHUMBNAIL = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notes);
            }
            if (_thumbnail == null) {
                _thumbnail = ArchivedReport.REPORTTHUMBNAIL;
            }
        }

        View v = super.getView(position, convertView, parent, context);
        Report_List_Item row = new Report_List_Item();
        //set up the references to ui components in view
        row.icon = (ImageView)v.findViewById(android.support.v4.R.id.icon);
        row.passedInspection = (ImageView)v.findViewById(R.id.passIcon);
        if (_metadata.canGetBool("Passes")) {
            if (_metadata.getBool("Passes")) {
                row.passedInspection.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_pass));
            } else {
                row.passedInspection.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_fail));
            }
            row.passedInspection.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's layout space, so the row layout does not
            // shift for reports with no Passes entry.
            row.passedInspection.setVisibility(View.INVISIBLE);
        }
        row.includesLinkedOPM = (ImageView)v.findViewById(R.id.includesLinkedOPMIcon);
        row.name = (TextView)v.findViewById(R.id.name);
        row.date = (TextView)v.findViewById(R.id.date);
        row.size = (TextView)v.findViewById(R.id.size);
        row.jobID = (TextView)v.findViewById(R.id.jobID);
        row.location = (TextView)v.findViewById(R.id.location);

        // A missing key yields empty text rather than leaving whatever text the view already held.
        row.jobID.setText(_metadata.canGetString("JobID") ? _metadata.getString("JobID") : "");
        row.location.setText(_metadata.canGetString("Location") ? _metadata.getString("Location") : "");

        v.setTag(row);
        v.invalidate();
        return v;
    }

    protected static class Report_List_Item extends Basic_List_Item {
        public ImageView passedInspection;
        public ImageView includesLinkedOPM;
        public TextView jobID;
        public TextView location;
    }
}
