/*
 * Shows archived items from an IArchiveModel: a drawer list of sort options, five filter spinners,
 * an action-bar list of categories, and a list of filtered items that can be opened or
 * multi-selected to share, open or delete. restoreState gets the model and container from a helper
 * fragment, which is seeded the first time from TempRefs keys in the launching intent. onStart
 * then wires everything in order: drawer, sort list, filters, category navigation, item list and
 * the report-filter binding. UI choices go into the model through its setters, and the model's
 * collections feed the adapters; sort-collection changes are posted back to the thread that ran
 * onStart. onStop disposes the bindings, removes the sort handler and saves the drawer state,
 * which afterViews reads on the next start.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.archives.ArchiveCategory;
import com.daldevex.fit.fcmobile.archives.ArchivedImage;
import com.daldevex.fit.fcmobile.archives.ArchivedOPMLog;
import com.daldevex.fit.fcmobile.archives.ArchivedReport;
import com.daldevex.fit.fcmobile.archives.IArchivable;
import com.daldevex.fit.fcmobile.archives.IArchiveModel;
import com.daldevex.fit.fcmobile.archives.IFilter;
import com.daldevex.fit.fcmobile.archives.IOPMLogViewer;
import com.daldevex.fit.fcmobile.ui.adapter.ArchivesAdapter;
import com.daldevex.fit.fcmobile.ui.adapter.ArchivesSortAdapter;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentActivity;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentSettingsActivity;
import com.daldevex.fit.fcmobile.ui.persistence.PersistentActivitySettingsHelper;
import com.daldevex.fit.fcmobile.ui.persistence.TempRefs;
import com.daldevex.fit.googleanalytics.Breadknife;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_archives)
public class ActivityArchives extends Window implements ActionBar.OnNavigationListener, INotifyPropertyChanged
{
    private final ILogger _Logger = FCMLog.getLogger(this);
    /**
     * This list belongs to one window. Its onStop disposes and clears all bindings in it.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<>();
    private ArrayList<Object> _keepAliveRefs = new ArrayList<>();
    /**
     * Event returned by PropertyChanged() and raised by NotifyPropertyChanged with this activity
     * as sender.
     */
    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so a non-null value means a
     * multi-select session is running; the long-click listener checks it so a second session is
     * not started.
     */
    private ActionMode _actionMode;
    /**
     * One instance serves both the list's multi-choice listener and the action mode started by a
     * long click, so its selection count and menu references are shared.
     */
    private MultiChoiceItemListener _actionCallback = new MultiChoiceItemListener();
    /**
     * Obtained in restoreState; onStart finishes the activity when it is still null.
     */
    private IArchiveModel _archiveModel;
    /**
     * Taken from the share menu item in onCreateOptionsMenu; updateShareIntent replaces its intent
     * on each checked-state change.
     */
    private ShareActionProvider _shareActionProvider;
    /**
     * Snapshot of the checked rows, replaced on each getSelectedArchivable call; the share-target
     * listener reads its counts.
     */
    private com.daldevex.fit.fcmobile.ui.ActivityArchives.SelectedArchivableItems _selectedItems;
    /**
     * The collection and handler are both kept so onStop can remove the handler from the same
     * collection it was added to.
     */
    private ReadOnlyObservableCollection<Comparator<IArchivable>> _sortOptionsSource;
    private ICollectionChangedEventHandler<Comparator<IArchivable>> _sortOptionsHandler;
    /**
     * Found in afterViews; it stays null when the layout has no view with that id, and every
     * drawer call checks for that.
     */
    private DrawerLayout archivesLayout;

    @ViewById ListView masterList;
    @ViewById FrameLayout masterFrame;
    @ViewById FrameLayout detailFrame;

    @ViewById Spinner filterByDate;
    @ViewById Spinner filterByJobID;
    @ViewById Spinner filterByLocation;
    @ViewById Spinner filterByResult;
    @ViewById Spinner filterByDevice;
    @ViewById ListView filteredItems;
    @ViewById TextView categoryTitle;
    /**
     * Visible only while the selected category is Reports, through the binding made in onStart.
     */
    @ViewById ObservableLinearLayout reportFilters;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only when afterViews found a drawer, so it may be null here.
        if(_ActionBarDrawerToggle != null){
            _ActionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChanged;
    }

    /**
     * Listeners get this activity as sender and the given property name in the event args.
     */
    protected void NotifyPropertyChanged(String propertyName){
        if(_propertyChanged != null) {
            _propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }

    /**
     * Runs on each onStart, so every start builds a new drawer toggle and listener. The drawer
     * opens when the saved "Archives.MenuOpen" flag is true. The default is true, so the drawer
     * starts open until onStop has stored a value.
     */
    public void afterViews(){
        archivesLayout = (DrawerLayout) findViewById(R.id.settingsLayout);

        if(archivesLayout != null){
            _ActionBarDrawerToggle = new ActionBarDrawerToggle(this, archivesLayout,
                    R.drawable.action_drawer, R.string.OpenNavigationDrawer, R.string.CloseNavigationDrawer){
                // Showing the title again on close keeps the action bar readable once the drawer
                // is out of the way.
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    getActionBar().setDisplayShowTitleEnabled(true);
                }
            };

            archivesLayout.setDrawerListener(_ActionBarDrawerToggle);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            _ActionBarDrawerToggle.setDrawerIndicatorEnabled(true);

            SharedPreferences settings = getSharedPreferences("ArchivesPref", MODE_PRIVATE);
            boolean menuOpen = settings.getBoolean("Archives.MenuOpen", true);
            if (menuOpen){
                archivesLayout.openDrawer(masterFrame);
                masterList.setSelection(0);
            }

            // Run after the optional openDrawer so the indicator matches the drawer's actual open
            // state.
            _ActionBarDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The toggle consumes home-button presses that open or close the drawer; any other item
        // falls through to the superclass.
        if(_ActionBarDrawerToggle != null && _ActionBarDrawerToggle.onOptionsItemSelected(item)) {
            result = true;
        }
        else {
            switch (item.getItemId())
            {
                case R.id.overflow:
                    result = super.onOptionsItemSelected(item);
                    break;
                default:
                    result =  super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    protected void restoreState() {
        // create the fragment and data the first time
        if(_PersistentState == null)
        {
            // First creation: the helper receives the container and model from TempRefs. It looks
            // them up by the integer keys in the intent, the same hashCode scheme this class uses
            // below when it launches the OPM log viewer.
            _PersistentState = new PersistentActivitySettingsHelper();
            Bundle extras = getIntent().getExtras();
            if(extras.containsKey("CONTAINER_KEY") && extras.containsKey("SETUP_KEY"))
            {
                IUnityContainer container = (IUnityContainer)TempRefs.get(extras.getInt("CONTAINER_KEY"));
                assert container != null;
                ((IPersistentActivity)_PersistentState).setContainer(container);

                IArchiveModel setup = (IArchiveModel) TempRefs.get(extras.getInt("SETUP_KEY"));
                assert setup != null;
                ((IPersistentSettingsActivity)_PersistentState).setSetup(setup);

                // The helper is registered with the fragment manager under a fixed tag after the
                // container and setup have been given to it.
                getFragmentManager().beginTransaction().add((Fragment) _PersistentState, "PERSISTENT_STATE_KEY").commit();
            }
            else
            {
                // Both keys are required; an intent missing either one ends construction with this
                // exception.
                throw new RuntimeException("Cannot instantiate ActivityArchives without Intent");
            }
        }

        // restore from the fragment
        if(_PersistentState != null)
        {
            // Runs whether the helper was just created or already existed, so the container and
            // model always come from the helper.
            _container = ((IPersistentActivity)_PersistentState).getContainer();
            _archiveModel = (IArchiveModel) ((IPersistentSettingsActivity)_PersistentState).getSetup();
        }
    }

    /**
     * The adapter shows the model's filtered sort options. Changes to that collection are posted
     * through a Handler made on the thread running onStart, so notifyDataSetChanged runs there
     * whichever thread raises the event. Tapping row n hands the nth comparator from the same
     * collection to setSelectedSortOption and closes the drawer when one exists.
     */
    private void setupSortOptions() {
        final ReadOnlyObservableCollection<Comparator<IArchivable>> _sortOptions =
                _archiveModel.getFilteredSortingOptions();

        final ArchivesSortAdapter sortOptions = new ArchivesSortAdapter(getApplicationContext(),
                android.R.layout.simple_list_item_activated_1, _sortOptions);

        //  bind the visualization
        final Handler handler = new Handler();

        _sortOptionsHandler = new ICollectionChangedEventHandler<Comparator<IArchivable>>() {
            @Override
            public void Invoke(final CollectionChangedAction action, final Comparator<IArchivable> oldItem, final Comparator<IArchivable> newItem, final int index) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                       sortOptions.notifyDataSetChanged();
                    }
                });
            }
        };
        _sortOptions.CollectionChanged().AddHandler(_sortOptionsHandler);
        // Stored so onStop can unsubscribe _sortOptionsHandler from this exact collection.
        _sortOptionsSource = _sortOptions;
        sortOptions.notifyDataSetChanged();

        final ActivityArchives archives = this;
        // After every data change, and once more at the end of setup, the list is passed to
        // FCWindowManager.resizeListView.
        sortOptions.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                FCWindowManager.resizeListView(masterList, archives);
            }
        });

        // assign the adapter
        masterList.setAdapter(sortOptions);
        masterList.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        masterList.setSelection(position);
                        // The position indexes the same collection the adapter shows, so the
                        // chosen row and the comparator stay in step.
                        _archiveModel.setSelectedSortOption((Comparator) _archiveModel.getFilteredSortingOptions().get(position));

                        if (archivesLayout != null){
                            archivesLayout.closeDrawers();
                        }
                    }
                }
        );

        FCWindowManager.resizeListView(masterList, this);
    }

    /**
     * Each of the five spinners gets an ObservableArrayAdapter over one model filter list, and its
     * selection writes the item at that position back into the matching setter. For example,
     * picking the third date entry calls setSelectedDateFilter(getDateFilters().get(2)).
     * onNothingSelected leaves the model unchanged.
     */
    private void setupFilterOptions() {
        // date
        filterByDate.setAdapter(new ObservableArrayAdapter(getApplicationContext(),
                R.layout.simple_list_item_activated,
                _archiveModel.getDateFilters())
        );

        // listener
        filterByDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                filterByDate.setSelection(position);
                _archiveModel.setSelectedDateFilter(_archiveModel.getDateFilters().get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // job
        filterByJobID.setAdapter(new ObservableArrayAdapter(getApplicationContext(),
                R.layout.simple_list_item_activated,
                _archiveModel.getJobIDFilters())
        );

        // listener
        filterByJobID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                filterByJobID.setSelection(position);
                _archiveModel.setSelectedJobIDFilter(_archiveModel.getJobIDFilters().get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // location
        filterByLocation.setAdapter(new ObservableArrayAdapter(
                getApplicationContext(),
                R.layout.simple_list_item_activated,
                _archiveModel.getLocationFilters())
        );

        filterByLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                filterByLocation.setSelection(position);
                _archiveModel.setSelectedLocationFilter(_archiveModel.getLocationFilters().get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // result
        filterByResult.setAdapter(new ObservableArrayAdapter(
                getApplicationContext(),
                R.layout.simple_list_item_activated,
                _archiveModel.getResultFilters())
        );

        filterByResult.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                filterByResult.setSelection(position);
                _archiveModel.setSelectedResultFilter(_archiveModel.getResultFilters().get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // device filter
        filterByDevice.setAdapter(new ObservableArrayAdapter(
                getApplicationContext(),
                R.layout.simple_list_item_activated,
                _archiveModel.getDeviceFilters())
        );

        // listener
        filterByDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                filterByDevice.setSelection(position);
                _archiveModel.setSelectedDeviceFilter(_archiveModel.getDeviceFilters().get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * The list uses modal multiple choice, so checking rows runs the action mode through
     * _actionCallback. A plain tap opens the item according to its archive type.
     */
    private void setupFilteredItems()
    {
        final ArchivesAdapter items = new ArchivesAdapter(
                getApplicationContext(),
                R.layout.list_item_with_thumbnail,
                _archiveModel.getFilteredItems());

        // assign the adapter
        registerForContextMenu(filteredItems);
        filteredItems.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        filteredItems.setAdapter(items);
        filteredItems.setMultiChoiceModeListener(_actionCallback);
        // Returns false when an action mode already exists, so the list handles the press itself;
        // otherwise it starts the shared action mode and reports the press consumed.
        filteredItems.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener()
                {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        boolean result = true;

                        // start CAB
                        if(_actionMode != null)
                        {
                            result = false;
                        }
                        else
                        {
                            startActionMode(_actionCallback);
                            view.setSelected(true);
                        }

                        // done
                        return result;
                    }
                }
        );
        filteredItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                Intent newIntent = null;

                // The adapter item at the tapped position must be an IArchivable; its file is
                // turned into a Uri before the type dispatch.
                IArchivable item = (IArchivable) filteredItems.getAdapter().getItem(position);

                Uri fileUri = null;

                // Obtain a file URI from the File, through the FileProvider above SDK 23.
                if(android.os.Build.VERSION.SDK_INT > 23){
                    fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", item.getFile());
                } else {
                    // For SDK 23 and below, a plain file Uri is used instead of a provider Uri.
                    fileUri = Uri.fromFile(item.getFile());
                }

                // Images get a view intent with read permission, reports go to openInBrowser, and
                // OPM logs open ActivityOPMLogViewer_ only when the model's viewer reports itself
                // valid; otherwise a toast is shown.
                if(item instanceof ArchivedImage)
                {
                    newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    newIntent.setDataAndType(fileUri, "image/*");
                }
                else if(item instanceof ArchivedReport)
                {
                    openInBrowser(fileUri);
                }
                else if(item instanceof ArchivedOPMLog)
                {
                    IOPMLogViewer viewer = _archiveModel.getOPMLogViewer(item);
                    if(viewer.getIsValid())
                    {
                        Intent newActivity = new Intent(v.getContext(), ActivityOPMLogViewer_.class);
                        newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The container and viewer are put into TempRefs under their hashCodes,
                        // and those ints go into the intent. The new activity can look them up the
                        // way restoreState does here.
                        TempRefs.put(_container.hashCode(), _container);
                        TempRefs.put(viewer.hashCode(), viewer);

                        newActivity.putExtra("CONTAINER_KEY", _container.hashCode());
                        newActivity.putExtra("SETUP_KEY", viewer.hashCode());

                        startActivity(newActivity);
                    }
                    else
                    {
                        Toast.makeText(v.getContext(), "Error opening file.", Toast.LENGTH_LONG).show();
                    }
                }

                // Only the image branch sets newIntent. A missing viewer app raises
                // ActivityNotFoundException, which becomes a toast instead of a crash.
                if(newIntent != null){
                    try{
                        startActivity(newIntent);
                    } catch (ActivityNotFoundException e){
                        Toast.makeText(v.getContext(), "No application installed to view this file.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Finds the activities that handle a view intent for a web address, builds an explicit view
     * intent for the given Uri aimed at each one, and starts the first. With two matches, the
     * first entry PackageManager returns wins; with none, a toast is shown.
     */
    protected void openInBrowser(Uri uri) {
        Intent TEST_FOR_BROWSERS = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));

        PackageManager pm = getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(TEST_FOR_BROWSERS,0);

        List<Intent> intents = new ArrayList<Intent>();

        for(int i=0; i<infos.size(); i++) {
            ResolveInfo info = infos.get(i);
            ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(uri);
            intent.setComponent(componentName);
            intents.add(intent);
        }

        if(intents.size() > 0) {
            startActivity(intents.get(0));
        } else {
            Toast.makeText(this, "No application installed to view this file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no model, the superclass still gets onStart before finish. Otherwise setup runs in
     * order, and super.onStart comes last, after all views and bindings are wired.
     */
    @Override
    protected void onStart()
    {
        // must exist
        if(_archiveModel == null)
        {

            super.onStart();
            super.finish();

        }
        else
        {
            // initialize our window
            afterViews();

            // data navigation
            setupSortOptions();

            // data filtering
            setupFilterOptions();

            // mode navigation
            ArrayAdapter<String> categories = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_activated_1,
                    getResources().getStringArray(R.array.archive_categories));

            // Category positions map to ArchiveCategory through getValue here and fromInteger in
            // onNavigationItemSelected, so the archive_categories string array must list
            // categories in value order.
            _ActionBar.setListNavigationCallbacks(categories, this);
            _ActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            _ActionBar.setSelectedNavigationItem(_archiveModel.getSelectedCategory().getValue());

            // data display
            setupFilteredItems();

            // One-way binding from the model's SelectedCategory to reportFilters' IsVisible; the
            // converter turns the category into a boolean.
            _bindings.add(new Binding(_archiveModel, "SelectedCategory",
                        reportFilters, "IsVisible",
                        BindingMode.OneWay, new IConverter()
            {
                @Override
                public Object Convert(Object source)
                {
                    // The instanceof test maps null or any non-category value to false, hiding the
                    // report filters.
                    return source instanceof ArchiveCategory && (ArchiveCategory) source == ArchiveCategory.Reports;

                }

                @Override
                public Object ConvertBack(Object dest)
                {
                    // Returns null; the converter gives no value in the reverse direction.
                    return null;
                }
            }));

            // parent
            super.onStart();
        }
    }

    /**
     * Raises ArchivesClosed with this activity as sender and false before finishing; _container
     * must already be set by restoreState.
     */
    protected void onBack()
    {
        // get the event scope
        IEventScope eventScope = _container.Resolve(IEventScope.class);
        eventScope.getRaisableEvent(EventIDs.Window.ArchivesClosed)
                .RaiseEvent(new CATEventArgsT(this, EventIDs.Window.ArchivesClosed, false));

        // quit the activity
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean bResult = true;

        switch (keyCode) {
            // Back is handled on key-up and reported as consumed, so the superclass does not
            // process it a second time.
            case KeyEvent.KEYCODE_BACK:
                onBack();

                break;
            default:
                bResult = super.onKeyUp(keyCode, event);
                break;
        }
        return bResult;
    }

    @Override
    protected void onStop()
    {
        // clean up the bindings
        for(IBinding binding : _bindings)
        {
            // Each binding made in onStart is disposed here, and the list is cleared so the next
            // onStart begins empty.
            binding.Dispose();
        }

        // dispose all and done
        _bindings.clear();

        if(_sortOptionsHandler != null)
        {
            // Removing the handler and nulling it means a second onStop without an onStart between
            // them skips this step.
            _sortOptionsSource.CollectionChanged().RemoveHandler(_sortOptionsHandler);
            _sortOptionsHandler = null;
        }

        if(_actionMode != null)
        {
            // Ending an open action mode clears the list's checked rows through
            // onDestroyActionMode.
            _actionMode.finish();
        }

        unregisterForContextMenu(filteredItems);

        SharedPreferences settings = getSharedPreferences("ArchivesPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stores false when there is no drawer; afterViews reads this flag on the next start.
        editor.putBoolean("Archives.MenuOpen",
                archivesLayout != null?  archivesLayout.isDrawerOpen(masterFrame) : false);
        editor.commit();

        // parent
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // already shutting down
        if(_container == null)
        {
            // Returning false while _container is null keeps the menu from showing.
            return false;
        }

        _MainMenu = menu;

        final SubMenu mainForm = menu.findItem(R.id.overflow).getSubMenu();
        // The overflow submenu is cleared before each fill so the about entry is not added twice.
        mainForm.clear();

        addAboutOption(mainForm);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        _shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        // When a share target is chosen, a share breadcrumb is logged with the target's short
        // class name and the per-type counts from the latest selection snapshot.
        _shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                if(_selectedItems != null){
                    String appName = intent.getComponent().getShortClassName();
                    Breadknife.makeShareBreadcrumb(appName, _selectedItems.NumReadings,
                            _selectedItems.NumReports,_selectedItems.NumGroupedReports,
                            _selectedItems.NumImages);
                }
                return false;
            }
        });
        return ret;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPos, long itemId) {
        // The position becomes a category through fromInteger and is given to the model; the call
        // always reports the event handled.
        _archiveModel.setSelectedCategory(ArchiveCategory.fromInteger(itemPos));
        return true;
    }

    /**
     * Snapshot of the checked rows, built from the list's checked positions and split into
     * per-type counts.
     */
    private class SelectedArchivableItems {

        public int NumReadings = 0;
        public int NumReports = 0;
        public int NumGroupedReports = 0;
        public int NumImages = 0;
        public Collection<IArchivable> Items;

        public SelectedArchivableItems(SparseBooleanArray checkedItems){
            ArrayList<IArchivable> files = new ArrayList<IArchivable>();
            // The array can hold false entries for unchecked positions, so only keys whose value
            // is true are counted. Example: a grouped report, a plain report and an image give
            // NumGroupedReports 1, NumReports 1, NumImages 1 and three Items.
            int numChecked = checkedItems.size();
            for (int i = 0; i < numChecked; i++) {
                int pos = checkedItems.keyAt(i);
                if (checkedItems.get(pos) == true) {
                    IArchivable pObj = (IArchivable) filteredItems.getAdapter().getItem(pos);
                    if(pObj instanceof ArchivedReport) {
                        // A report counts as grouped only when its metadata has a readable
                        // "GroupedReport" boolean set to true; all other reports count as plain.
                        if(pObj.getMetadata().canGetBool("GroupedReport")
                                && pObj.getMetadata().getBool("GroupedReport")){
                            NumGroupedReports++;
                        } else {
                            NumReports++;
                        }
                    } else if(pObj instanceof ArchivedOPMLog){
                        NumReadings++;
                    } else if(pObj instanceof ArchivedImage){
                        NumImages++;
                    }
                    // Items of any other type are still added to Items but are counted in none of
                    // the totals.
                    files.add(pObj);
                }
            }
            // copy the results
            Items = files;
        }
    }

    /**
     * Drives the contextual action bar. It counts checked rows to switch between select-all and
     * deselect-all, rebuilds the share intent on each change, and routes the open and delete
     * entries.
     */
    private class MultiChoiceItemListener implements AbsListView.MultiChoiceModeListener {

        int _itemsSelected = 0;
        SubMenu _overflow;
        MenuItem _selectAll, _deselectAll, _details;

        Menu _menu;

        /**
         * Returns false; the menu items get their own click listeners in onPrepareActionMode.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Publishes the mode to the activity so the long-click listener and onStop can see
            // that a session is running.
            _actionMode = mode;

            getMenuInflater().inflate(R.menu.activity_main, menu);

            _itemsSelected = 0;
            _menu = menu;
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Clearing choices and resetting the count makes the next session start from zero;
            // nulling _actionMode lets a long click start a new one.
            filteredItems.clearChoices();
            _itemsSelected = 0;

            _actionMode = null;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem pItem = _menu.findItem(R.id.share);
            // Share is always shown, while Open is shown and wired only when the model's category
            // is Reports.
            pItem.setVisible(true);

            pItem = _menu.findItem(R.id.open);
            if (_archiveModel.getSelectedCategory() == ArchiveCategory.Reports)
            {
                pItem.setVisible(true);
                pItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onOpenClick();
                        return true;
                    }
                });
            }

            // Select-all checks every row, and each setItemChecked call goes back through
            // onItemCheckedStateChanged. Deselect-all ends the mode, which clears the checks.
            _selectAll = _menu.findItem(R.id.addAllItems);
            _selectAll.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // check every item in the list
                            for(int i = 0; i < filteredItems.getCount(); i++)
                            {
                                filteredItems.setItemChecked(i, true);
                            }
                            return true;
                        }
                    }
            );

            _deselectAll = _menu.findItem(R.id.removeAllItems);
            _deselectAll.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // finishing the action mode clears all of the checked items
                            _actionMode.finish();
                            return true;
                        }
                    }
            );

            pItem = _menu.findItem(R.id.overflow);
            _overflow = pItem.getSubMenu();
            _overflow.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);


            // Cleared first so repeated prepares do not stack up several Delete entries.
            _overflow.clear();
            MenuItem deleteItem = _overflow.add(FCMobileApp.getLocalized("Delete..."));
            deleteItem.setIcon(android.R.drawable.ic_menu_delete).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            onDeleteClick();
                            return true;
                        }
                    }
            );

            return true;
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            if(checked)
                _itemsSelected++;
            else
                _itemsSelected--;

            // The check callback can run before onPrepareActionMode has set these items, so they
            // are fetched and wired lazily from the stored menu.
            if(_selectAll == null)
            {
                _selectAll = _menu.findItem(R.id.addAllItems);
                _selectAll.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                for(int i = 0; i < filteredItems.getCount(); i++)
                                {
                                    filteredItems.setItemChecked(i, true);
                                }
                                return true;
                            }
                        }
                );
            }

            if(_deselectAll == null)
            {
                _deselectAll = _menu.findItem(R.id.removeAllItems);
                _deselectAll.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                _actionMode.finish();
                                return true;
                            }
                        }
                );
            }

            // toggle between select all and deselect all
            if(_itemsSelected >= filteredItems.getCount())
            {
                _itemsSelected = filteredItems.getCount();
                _selectAll.setVisible(false);
                _deselectAll.setVisible(true);
            }
            else
            {
                _selectAll.setVisible(true);
                _deselectAll.setVisible(false);
            }

            // The share intent is rebuilt from the current checked positions on every change, so
            // it always matches the selection.
            updateShareIntent();

            mode.setTitle(_itemsSelected + " selected");
        }

        /**
         * Builds an ACTION_SEND_MULTIPLE intent of type multipart/mixed with one stream Uri per
         * selected file. It also refreshes _selectedItems, which the share-target listener reads.
         */
        protected void updateShareIntent(){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("multipart/mixed");

            // Add the files one by one to the intent
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            // getSelectedArchivable replaces the activity's snapshot as a side effect.
            Collection<IArchivable> files = getSelectedArchivable().Items;
            for (IArchivable file : files){
                Uri fileUri = null;

                // Obtain a file URI from the File, through the FileProvider above SDK 23.
                if(android.os.Build.VERSION.SDK_INT > 23){
                    fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file.getFile());
                } else {
                    fileUri = Uri.fromFile(file.getFile());
                }

                uriList.add(fileUri);
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

            // Give permission to read the URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            _shareActionProvider.setShareIntent(intent);
        }

        protected void onOpenClick()
        {
            Intent newIntent = new Intent();
            newIntent.setAction(Intent.ACTION_VIEW);
            Collection<IArchivable> files = getSelectedArchivable().Items;

            // Each selected report goes through openInBrowser separately, so three selected
            // reports start three browser activities; then the action mode ends.
            if (_archiveModel.getSelectedCategory() == ArchiveCategory.Reports){
                for (IArchivable file : files){
                    Uri fileUri = null;

                    // Obtain a file URI from the File, through the FileProvider above SDK 23.
                    if(android.os.Build.VERSION.SDK_INT > 23){
                        fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file.getFile());
                    } else {
                        fileUri = Uri.fromFile(file.getFile());
                    }
                    openInBrowser(fileUri);
                }
            }

            _actionMode.finish();
        }

        private SelectedArchivableItems getSelectedArchivable(){
            // Each call builds a fresh snapshot from the list's current checked positions and
            // stores it in the activity field.
            _selectedItems = new SelectedArchivableItems(filteredItems.getCheckedItemPositions());
            return _selectedItems;
        }

        /**
         * The selection is marked in the model first, then a Notification fragment is shown with
         * an action labelled with the item count. Its undo callback calls undoDeletion and its
         * dismiss callback calls deleteMarkedItems. Finishing the mode afterwards clears the
         * checked rows.
         */
        protected void onDeleteClick()
        {
            // mark them
            Collection<IArchivable> files = getSelectedArchivable().Items;

            _archiveModel.markForDeletion(files);
            Notification deleteNotification = new Notification();

            Bundle args = new Bundle();
            int n = files.size();

            Notification.Action action = new Notification.Action(
                    "deleted.",
                    new Notification.INotification(){

                        @Override
                        public void onAction() {
                            _archiveModel.undoDeletion();
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            _archiveModel.deleteMarkedItems();
                        }},
                    "UNDO",
                    R.drawable.ic_undo,
                    n
                    );

            // The action goes into the fragment's arguments under "DEPENDENCIES", so it must be
            // serializable.
            args.putSerializable("DEPENDENCIES", action);

            deleteNotification.setArguments(args);
            deleteNotification.show(getFragmentManager(), "DELETE_NOTIFICATION");

            _actionMode.finish();
        }

    }
}
