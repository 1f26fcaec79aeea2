/*
 * Shows a saved OPM log as a list of readings and lets the user share the log file. On first
 * creation, restoreState builds a persistent-state fragment from the container and log model that
 * the launching Intent passes as TempRefs keys, and attaches it to the fragment manager. After
 * that, the container and model are always read back from that helper. onStart titles the action
 * bar with the log's name and date and binds the records to an adapter whose rows open a notes
 * dialog. The share menu item sends the log file through ACTION_SEND_MULTIPLE.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.archives.IOPMLogViewer;
import com.daldevex.fit.fcmobile.ui.adapter.OPMRecord;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentActivity;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentSettingsActivity;
import com.daldevex.fit.fcmobile.ui.persistence.PersistentActivitySettingsHelper;
import com.daldevex.fit.fcmobile.ui.persistence.TempRefs;

import java.util.ArrayList;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_opm_log_viewer)
public class ActivityOPMLogViewer extends Window
{
    @ViewById
    TextView logViewerTime;
    @ViewById
    ListView records;

    private IOPMLogViewer _opmLogModel;

    @Override
    protected void restoreState()
    {
        // Null means no helper has been set up yet, so one is built from the Intent extras.
        if (_PersistentState == null)
        {
            _PersistentState = new PersistentActivitySettingsHelper();
            Bundle ex = getIntent().getExtras();
            // Both keys must be present; if either is missing, the activity cannot get its
            // container or model and fails at once.
            if (!ex.containsKey("CONTAINER_KEY") || !ex.containsKey("SETUP_KEY"))
            {
                throw new RuntimeException("Cannot instantiate ActivityOPMLogViewer without Intent");
            }
            // The Intent carries only integer keys, and TempRefs maps them to the live objects.
            IUnityContainer container = (IUnityContainer) TempRefs.get(ex.getInt("CONTAINER_KEY"));
            assert container != null;
            ((IPersistentActivity) _PersistentState).setContainer(container);
            IOPMLogViewer setup = (IOPMLogViewer) TempRefs.get(ex.getInt("SETUP_KEY"));
            assert setup != null;
            ((IPersistentSettingsActivity) _PersistentState).setSetup(setup);

            // Adds the helper under this tag so the fragment manager keeps it with the activity.
            getFragmentManager().beginTransaction()
                    .add((Fragment) _PersistentState, "PERSISTENT_STATE_KEY").commit();
        }

        // Runs both for a helper just built above and for one already present, so the fields are
        // filled either way.
        if (_PersistentState != null)
        {
            _container = ((IPersistentActivity) _PersistentState).getContainer();
            _opmLogModel = (IOPMLogViewer) ((IPersistentSettingsActivity) _PersistentState).getSetup();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        _ActionBar.setDisplayShowTitleEnabled(true);
        // Four spaces separate the log name from its date in the title.
        _ActionBar.setTitle(_opmLogModel.getName() + "    " + _opmLogModel.getDate());


        // Notes dialogs use this Holo dialog theme whatever the activity's theme is.
        final Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
        ArrayAdapter<OPMRecord> adapter = new ArrayAdapter<OPMRecord>(this, R.layout.list_item_opm_log, _opmLogModel.getRecords())
        {
            int light = Color.rgb(241, 242, 242);

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                // Drop-down entries reuse the normal row layout.
                return getView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LayoutInflater vi = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(R.layout.list_item_opm_log, parent, false);

                final OPMRecord rec = getItem(position);

                TextView txtreading = (TextView) v.findViewById(R.id.logReading);
                TextView txtunits = (TextView) v.findViewById(R.id.logUnits);
                TextView txtwavelength = (TextView) v.findViewById(R.id.logWavelength);
                TextView txtfreq = (TextView) v.findViewById(R.id.logFreq);
                TextView txttime = (TextView) v.findViewById(R.id.logTime);
                ImageView image = (ImageView) v.findViewById(R.id.logNotes);
                FrameLayout frame = (FrameLayout) v.findViewById(R.id.logNotesFrame);

                // Set background based on position
                if (position % 2 == 0)
                {
                    v.setBackgroundResource(R.drawable.activated_light_background);
                } else
                {
                    v.setBackgroundResource(R.drawable.activated_background);
                }

                // Set data from current record from the object item
                txtreading.setText(rec.reading);
                txtunits.setText(rec.units);
                txtwavelength.setText(rec.wavelength);
                txtfreq.setText(rec.freq);
                txttime.setText(rec.time);

                // Add callbacks for Notes field
                View.OnClickListener callback = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Add alert dialog that will display notes in a modal
                        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                        // The row stays checked, and so highlighted, while its notes dialog is
                        // open.
                        records.setItemChecked(position, true);
                        builder.setMessage(rec.notes);

                        Dialog modal = builder.create();
                        modal.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                // Clearing the check on dismiss removes the highlight however the
                                // dialog was closed.
                                records.setItemChecked(position, false);
                            }
                        });

                        modal.show();
                    }
                };

                // Records without notes get a disabled frame and a hidden icon, so there is
                // nothing to tap.
                frame.setEnabled(rec.hasNotes);
                frame.setOnClickListener(callback);

                image.setEnabled(rec.hasNotes);
                image.setVisibility(rec.hasNotes ? View.VISIBLE : View.GONE);
                image.setOnClickListener(callback);

                return v;
            }
        };

        // Single choice mode lets setItemChecked highlight one row at a time.
        records.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        records.setAdapter(adapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu can't be built before the container has been restored
        if(this._container == null){
            return false;
        }
        _MainMenu = menu;
        // The overflow submenu is rebuilt below, on every prepare.
        SubMenu sub = menu.findItem(R.id.overflow).getSubMenu();

        MenuItem share = menu.findItem(R.id.share);
        share.setVisible(true);
        share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                onShareClick();
                return true;
            }
        });

        // Clearing first keeps repeated menu preparation from adding the About entry twice.
        sub.clear();
        addAboutOption(sub);

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back finishes this viewer directly instead of going through the base key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        } else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void onShareClick()
    {
        Intent emailIntent = new Intent();
        // The multiple-send action is used with a one-item URI list.
        emailIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("multipart/mixed");
        ArrayList<Uri> uris = new ArrayList<Uri>();

        Uri u = null;
        if (android.os.Build.VERSION.SDK_INT > 23)
        {
            // Newer platforms need a content URI from the FileProvider to share the file
            u = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", _opmLogModel.getFile());
        } else
        {
            // API level 23 and below share a plain file URI.
            u = Uri.fromFile(_opmLogModel.getFile());
        }
        uris.add(u);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try
        {
            // If no app can handle the share, the exception is swallowed and the tap has no
            // effect.
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex)
        {
            /* Do nothing */
        }
    }
}
