/*
 * Hosts a settings screen for one setup group: a master list of its child groups and a detail pane
 * that shows a fragment for the chosen child, with the list optionally inside a navigation drawer.
 * restoreState must run before onStart, because onStart uses the _container and _settings it fills
 * in. On first creation, restoreState takes the container and setup out of TempRefs using integer
 * keys from the intent extras and keeps them in a helper fragment. onStart rebuilds the drawer,
 * subscribes to three events and fills the list, then opens the selected child or the first one.
 * The back key commits changes and then closes the setup, a device disconnect closes it without
 * committing, and either setup-closed event finishes the activity.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEventHandler;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.applications.setup.SetupClosedEventArgs;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.ui.adapter.IconListAdapter;
import com.daldevex.fit.fcmobile.ui.adapter.IconResolver;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.fcmobile.ui.adapter.SetupViewResolver;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentActivity;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentSettingsActivity;
import com.daldevex.fit.fcmobile.ui.persistence.PersistentActivitySettingsHelper;
import com.daldevex.fit.fcmobile.ui.persistence.TempRefs;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_settings)
public class ActivitySettings extends Window
{
    /**
     * Shared by every instance; it maps a setup group's class to the drawable id used for that
     * group's row icon.
     */
    private static IconResolver IconResolver = new IconResolver();
    private final ILogger       _Logger      = FCMLog.getLogger(this);

    /**
     * Kept in the saved instance state, so the drawer opens by itself on the first start only and
     * not again after the activity is recreated.
     */
    @InstanceState
    boolean                     activityOpened;

    @ViewById
    FrameLayout                 masterFrame;
    @ViewById
    FrameLayout                 detailFrame;
    @ViewById
    ListView                    masterList;
    @ViewById
    TextView                    setupTitle;

    /**
     * _settings is the root group whose children are the pages. _currentPage is the last page
     * openPage showed; it is used to skip reopening the same page and to restore the title when
     * the drawer closes.
     */
    private ISetupGroup         _settings;
    private ISetupGroup         _currentPage;
    private DrawerLayout        settingsLayout;

    /**
     * Holds the objects returned by AddHandler from onStart until onStop clears them.
     */
    private ArrayList<Object>   _keepAliveRefs = new ArrayList<Object>();

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle is null until afterViews finds a DrawerLayout, and it stays null when the
        // inflated layout has none.
        if (_ActionBarDrawerToggle != null)
        {
            _ActionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void restoreState()
    {
        // The helper is null only on first creation. The intent must carry both keys, otherwise
        // the activity cannot start and this throws.
        if (_PersistentState == null)
        {
            _PersistentState = new PersistentActivitySettingsHelper();
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("CONTAINER_KEY") && extras.containsKey("SETUP_KEY"))
            {
                // TempRefs hands back objects that were stored under integer keys, and those keys
                // travel in the extras.
                IUnityContainer container = (IUnityContainer) TempRefs.get(extras.getInt("CONTAINER_KEY"));
                assert container != null;
                ((IPersistentActivity) _PersistentState).setContainer(container);
                ISetupGroup setup = (ISetupGroup) TempRefs.get(extras.getInt("SETUP_KEY"));
                assert setup != null;
                ((IPersistentSettingsActivity) _PersistentState).setSetup(setup);
                // Registers the helper with the fragment manager under a fixed tag, beside the
                // activity's own fragments.
                getFragmentManager().beginTransaction()
                    .add((Fragment) _PersistentState, "PERSISTENT_STATE_KEY")
                    .commit();
            }
            else
            {
                throw new RuntimeException("Cannot instantiate ActivitySettings without Intent");
            }
        }

        // The helper is always set by this point, so the container and setup are read back from it
        // on every call, not only on first creation.
        if (_PersistentState != null)
        {
            _container = ((IPersistentActivity) _PersistentState).getContainer();
            _settings = (ISetupGroup) ((IPersistentSettingsActivity) _PersistentState).getSetup();
        }
    }

    @Override
    public void onStop()
    {
        // onStart adds the three handler results again on each start, so clearing them here keeps
        // the list from growing with every stop/start cycle.
        _keepAliveRefs.clear();
        super.onStop();
    }

    public void afterViews()
    {
        // The layout may have no drawer. In that case no toggle is made, the list stays visible
        // and clicks skip closing the drawer.
        settingsLayout = (DrawerLayout) findViewById(R.id.settingsLayout);
        if (settingsLayout != null)
        {
            _ActionBarDrawerToggle = new ActionBarDrawerToggle(this, settingsLayout, R.drawable.action_drawer, R.string.OpenNavigationDrawer, R.string.CloseNavigationDrawer)
            {

                @Override
                public void onDrawerClosed(View view)
                {
                    super.onDrawerClosed(view);
                    getActionBar().setDisplayShowTitleEnabled(true);
                    // A group without pages opens none, and then the title stays as it is.
                    if (_currentPage != null)
                        setTitle(String.format("%s", RStringResolver.getLocalized(_currentPage.getName())));

                }

            };
            settingsLayout.setDrawerListener(_ActionBarDrawerToggle);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            _ActionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            // Opens the drawer only on the first start, so the user sees the page list at once.
            // The saved flag stops this from happening again after rotation.
            if (!activityOpened)
            {
                settingsLayout.openDrawer(masterFrame);
                activityOpened = true;
            }
            // Syncs the indicator with the drawer's current open or closed state once the toggle
            // is wired up.
            _ActionBarDrawerToggle.syncState();
        }
    }

    @Override
    protected void onStart()
    {
        // Runs on every start, so the drawer toggle and its listener are created again each time
        // the activity becomes visible.
        afterViews();

        // attach handlers
        IEventScope eventScope = _container.Resolve(IEventScope.class);

        // On a disconnect, onDeviceDisconnected closes the setup without committing any changes.
        _keepAliveRefs.add(eventScope.getEvent(EventIDs.Window.DeviceDisconnected).AddHandler(new ICATEventHandler()
        {

            @Override
            public void Invoke(CATEventArgs args)
            {
                onDeviceDisconnected();

            }
        }));

        // Both setup-closed events finish the activity. These handlers are invoked through the UI
        // thread executor, so finish() is called from the UI thread.
        _keepAliveRefs.add(eventScope.getEvent(EventIDs.Window.SoftwareSetupClosed).AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>()
        {

            @Override
            public void Invoke(CATEventArgsT<SetupClosedEventArgs> args)
            {
                finish();
            }
        }, SetupClosedEventArgs.class, 0, UIThreadExecutor.getCurrent()));

        _keepAliveRefs.add(eventScope.getEvent(EventIDs.Window.DeviceSetupClosed).AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>()
        {

            @Override
            public void Invoke(CATEventArgsT<SetupClosedEventArgs> args)
            {
                finish();
            }
        }, SetupClosedEventArgs.class, 0, UIThreadExecutor.getCurrent()));

        setupTitle.setText(RStringResolver.getLocalized(_settings.getName()));

        // Fills each row with the group's icon and localized name. A row is left untouched while
        // getApplication() returns null.
        IconListAdapter.IIconListTransformer<ISetupGroup> transformer = new IconListAdapter.IIconListTransformer<ISetupGroup>()
        {
            @Override
            public void MutateRow(IconListAdapter.Row row, ISetupGroup item)
            {
                Context application = getApplication();
                if (application != null)
                {
                    row.icon.setImageDrawable(application.getResources().getDrawable(IconResolver.resolve(item.getClass())));
                    row.text.setText(RStringResolver.getLocalized(item.getName()));
                    row.text.setTextColor(Color.BLACK);
                }
            }
        };

        // The adapter is built over the children list, and click positions index back into that
        // same list.
        IconListAdapter<ISetupGroup> pages = new IconListAdapter<ISetupGroup>(getApplicationContext(), android.R.layout.simple_list_item_activated_1, _settings.getChildren(), transformer);
        masterList.setAdapter(pages);
        masterList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Records the choice in the model through its selected-child command before the
                // page is opened.
                ISetupGroup setupGroup = _settings.getChildren().get(position);
                _settings.getSetSelectedChild().Execute(setupGroup);
                masterList.setSelection(position);
                openPage(setupGroup);
                if (settingsLayout != null)
                {
                    settingsLayout.closeDrawers();
                }
            }
        });

        // With no stored selection, this simulates a click on row 0 so the click handler does the
        // work: it records the selection, opens the page and closes the drawer. With an empty list
        // nothing opens and the detail frame stays empty.
        if (_settings.getSelectedChild() == null)
        {
            if (masterList.getAdapter().getCount() > 0)
                masterList.performItemClick(masterList.getAdapter().getView(0, null, null), 0, masterList.getAdapter().getItemId(0));
        }
        else
        {
            // An existing selection is opened and highlighted directly, so the selection command
            // is not run again.
            openPage(_settings.getSelectedChild());
            masterList.setSelection(_settings.getChildren().indexOf(_settings.getSelectedChild()));
        }

        super.onStart();
    }

    private void openPage(ISetupGroup page)
    {
        // Compares by identity, so asking for the page already shown only logs.
        if (page != _currentPage)
        {
            _Logger.Debug("Opening " + page.getName());
            _ActionBar.setDisplayShowTitleEnabled(true);
            setTitle(String.format("%s", RStringResolver.getLocalized(page.getName())));
            SetupViewResolver viewResolver = _container.Resolve(SetupViewResolver.class);
            // The resolver maps a page class to a fragment class. When it returns null, the detail
            // frame keeps its previous fragment, but _currentPage and the title still move to the
            // new page.
            Class<?> fragmentClass = (Class<?>) viewResolver.resolve(page.getClass());
            if (fragmentClass != null)
            {
                UserControl fragment = (UserControl) Fragment.instantiate(this, ((Class<?>) viewResolver.resolve(page.getClass())).getName());
                // The model is set before the transaction is committed, so the fragment already
                // has its page when it is attached.
                fragment.setModel(page);

                if (fragment != null)
                {
                    getFragmentManager().beginTransaction();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.detailFrame, fragment);
                    // Allowing state loss means the replace does not throw if the activity's state
                    // was already saved.
                    transaction.commitAllowingStateLoss();
                }
            }
            _currentPage = page;
        }
        else
        {
            _Logger.Debug(page.getName() + " is already open");
        }
    }

    protected void onDeviceDisconnected()
    {
        // false is passed with no commit first, unlike onBack.
        _settings.getClose().Execute(false);
    }

    protected void onBack()
    {
        _Logger.Debug("Committing changes...");
        // Commits before closing, so edits are applied before the close command runs.
        _settings.getCommitChanges().Execute();
        _Logger.Debug("Closing setup...");
        _settings.getClose().Execute(false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back is always consumed here, so the base class never gets it. Every other key goes to
        // the base class.
        boolean returnValue = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBack();
        }
        else
        {
            returnValue = super.onKeyUp(keyCode, event);
        }
        return returnValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean res = true;
        // Returning false until the container is set keeps the menu from being shown.
        if (_container == null)
        {
            res = false;
        }
        else
        {
            // The overflow submenu is cleared and rebuilt on every prepare, so the About entry is
            // never added twice.
            _MainMenu = menu;
            SubMenu subMenu = menu.findItem(R.id.overflow).getSubMenu();
            subMenu.clear();
            addAboutOption(subMenu);
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ran = false;

        // The drawer toggle gets the first look at the home icon press. Items it does not handle
        // fall through to the base class.
        if (_ActionBarDrawerToggle != null)
        {
            if (_ActionBarDrawerToggle.onOptionsItemSelected(item))
            {
                ran = true;
            }
        }

        if (!ran)
        {
            switch (item.getItemId())
            {
                case R.id.overflow:
                    ran = super.onOptionsItemSelected(item);
                    break;
                default:
                    ran = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return ran;
    }

    @Override
    public void onDestroy()
    {
        // Drops the references to the setup model when the activity is destroyed.
        _settings = null;
        _currentPage = null;
        super.onDestroy();
    }

}
