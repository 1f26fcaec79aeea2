/*
 * Builds a PicoUnityContainer by hand with settings over Robolectric's SharedPreferences, stub
 * services and a one-profile store, resolves SoftwareSetup from it and records the payload of
 * every SoftwareSetupClosed event. Each test moves the profile to the active list, runs the Back
 * sequence, then reads the profile's active flag straight from preferences. A static Bootstrapper
 * flag is switched off for each test and restored afterwards.
 */
package com.daldevex.fit.applications.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.EventScope;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.SubscriptionHandle;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.applications.unity.LifetimeManagement;
import com.daldevex.fit.applications.unity.PicoUnityContainer;
import com.daldevex.fit.devices.bluetooth.BluetoothBroadcastReceiver;
import com.daldevex.fit.devices.bluetooth.IBluetoothBroadcastReceiver;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnetcommons.treesettings.AndroidPreferencesStorage;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IValidateInputs;
import com.daldevex.fit.fcmobile.application.ValidationFailedEventArgs;
import com.daldevex.fit.fcmobile.application.settings.FCMobileAppSettings;
import com.daldevex.fit.fcmobile.application.settings.IBluetooth;
import com.daldevex.fit.fcmobile.application.settings.IOPM;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.setup.ProfilesSetup;
import com.daldevex.fit.fcmobile.application.setup.SoftwareSetup;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.profiles.IProfileStore;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.settings.FCMobileUISettings;
import com.daldevex.fit.fcmobile.ui.settings.ILanguageSettings;
import com.daldevex.fit.fcmobile.ui.settings.IOrientationSettings;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILoggerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The real SoftwareSetup tree over real settings in SharedPreferences: Back (commit, then
 * Close(false)) saves a changed page and every page's closed event says committed. The profiles
 * page is the one changed, since it writes only when committed (settings leaves save on set).
 */
@RunWith(RobolectricTestRunner.class)
public class SetupGroupTest
{
	private SharedPreferences _prefs;
	private IEventScope _events;
	private SoftwareSetup _setup;
	private final List<SetupClosedEventArgs> _closed = new ArrayList<SetupClosedEventArgs>();
	private SubscriptionHandle _handle;
	/**
	 * Holds the static StrataSync flag's value from before the test so tearDown can put it back;
	 * the flag is shared by every test in the process.
	 */
	private boolean _strataSync;

	@Before
	public void setUp()
	{
		_strataSync = Bootstrapper.IS_STRATASYNC_ENABLED;
		Bootstrapper.IS_STRATASYNC_ENABLED = false; // its page needs the sync client

		// The settings storage and storedActive both go through this same preferences instance, so
		// what the setup writes is what the check reads.
		_prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);
		IStorageProvider storage = new AndroidPreferencesStorage(_prefs);
		FCMobileAppSettings settings = new FCMobileAppSettings(storage);
		FCMobileUISettings uiSettings = new FCMobileUISettings(storage);

		IUnityContainer container = new PicoUnityContainer();
		// A singleton, so the scope resolved for the handler below is the one SoftwareSetup and
		// its pages publish on.
		container.RegisterType(IEventScope.class, EventScope.class, LifetimeManagement.Singleton);
		container.RegisterInstance(ILoggerFactory.class, FCMLog.getLoggerFactory());
		container.RegisterInstance(IStorageProvider.class, storage);
		container.RegisterInstance(com.daldevex.fit.fcmobile.ui.settings.IFCMobileUISettings.class, uiSettings);
		container.RegisterInstance(ILanguageSettings.class, uiSettings.getLanguageSettings());
		container.RegisterInstance(IOrientationSettings.class, uiSettings.getOrientationSettings());
		container.RegisterInstance(com.daldevex.fit.fcmobile.application.settings.IMicroscope.class, settings.getMicroscope());
		container.RegisterInstance(IOPM.class, settings.getOPM());
		container.RegisterInstance(IReporting.class, settings.getReporting());
		container.RegisterInstance(IUserInfo.class, settings.getUserInfo());
		container.RegisterInstance(IBluetooth.class, settings.getBluetooth());
		container.RegisterInstance(IBluetoothBroadcastReceiver.class, new BluetoothBroadcastReceiver());
		container.RegisterInstance(com.daldevex.fit.fcmobile.application.settings.IWifi.class, settings.getWifi());
		container.RegisterType(com.daldevex.fit.devices.network.IWifiBroadcastReceiver.class, com.daldevex.fit.devices.network.WifiBroadcastReceiver.class, LifetimeManagement.Singleton);
		// A dynamic proxy whose every call returns null, so calls to the message box service have
		// no effect here.
		container.RegisterInstance(IMessageBoxService.class, (IMessageBoxService) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IMessageBoxService.class }, (p, m, a) -> null));
		// One object serves as both the store map and the store, so every microscope sees the same
		// profile.
		container.RegisterInstance(IProfileStoreMap.class, new OneProfile());

		_events = container.Resolve(IEventScope.class);
		// Collects each SoftwareSetupClosed payload in firing order, so the last element is the
		// latest close.
		_handle = _events.getEvent(EventIDs.Window.SoftwareSetupClosed).AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>()
		{
			@Override
			public void Invoke(CATEventArgsT<SetupClosedEventArgs> args)
			{
				_closed.add(args.getPayload());
			}
		}, SetupClosedEventArgs.class);
		_setup = container.Resolve(SoftwareSetup.class);
	}

	@After
	public void tearDown()
	{
		// Restores the flag so later tests see its previous value.
		Bootstrapper.IS_STRATASYNC_ENABLED = _strataSync;
	}

	/** Moves the one profile to the active list, as the profiles page does. */
	private void activateProfile()
	{
		for (ISetupGroup page : _setup.getChildren())
			if (page instanceof ProfilesSetup)
			{
				ProfilesSetup profiles = (ProfilesSetup) page;
				// OneProfile's single profile is the first item of the left list.
				profiles.setLeftSelectedItem(profiles.getLeftItems().get(0));
				// ExecuteNow runs the move at once; it changes the page but saves nothing by
				// itself.
				profiles.getMoveRight().ExecuteNow();
				return;
			}
		throw new AssertionError("no profiles page");
	}

	private boolean storedActive()
	{
		// Reads through a fresh storage object over the same preferences, so only what was written
		// to them counts; the default false means an unsaved flag reads as not active.
		return new AndroidPreferencesStorage(_prefs).getStorageDelegate("FCMobileAppSettings.ProfilesMetadata", Boolean.class)
				.getValue("Test.IsActive[FBPi]", false);
	}

	/** ActivitySettings.onBack, run inline. */
	private void back()
	{
		// Commit runs before Close, and Close is given false; since the tests expect close events
		// to report the commit outcome, that result comes from this commit step, not from the
		// argument.
		_setup.getCommitChanges().ExecuteNow();
		_setup.getClose().ExecuteNow(false);
	}

	@Test
	public void backCommitsChangedPageAndEveryClosedEventSaysCommitted()
	{
		// A one-element array so the lambda can set the flag.
		final boolean[] finalClosed = { false };
		_setup.FinalClosedEvent().AddHandler(() -> finalClosed[0] = true);
		activateProfile();

		back();

		assertTrue(storedActive());
		// One close event per child page plus one for SoftwareSetup itself; with, say, four pages
		// that is five events.
		assertEquals(_setup.getChildren().size() + 1, _closed.size());
		for (SetupClosedEventArgs e : _closed)
		{
			// The page name is the failure message, so a failing assertion names the page.
			assertTrue(e.getSource().getName(), e.getCommitChanges());
			assertTrue(e.getSource().getIsClosed());
		}
		// The root closes last, after all its children.
		assertTrue(_closed.get(_closed.size() - 1).getSource() == _setup);
		assertTrue(finalClosed[0]);
	}

	@Test
	public void refusedInputCommitsNoPage()
	{
		// Added beside the real pages; its failing validation must stop the commit of every page,
		// including the changed profiles page.
		_setup.AddChild(new RefusingPage(_events));
		activateProfile();

		back();

		assertFalse(storedActive());
		// Keeps the loop below from passing with no events at all.
		assertFalse(_closed.isEmpty());
		for (SetupClosedEventArgs e : _closed)
			assertFalse(e.getSource().getName(), e.getCommitChanges());
	}

	/** A page whose inputs are never valid. */
	private static class RefusingPage extends SetupGroup implements IValidateInputs
	{
		RefusingPage(IEventScope events)
		{
			// Publishes on the same closed event as the real pages, so its close is recorded in
			// _closed too.
			super("Refusing", events, FCMLog.getLoggerFactory(), EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);
		}

		@Override
		public void CommitChanges()
		{
			// Reaching commit on a page that refused its inputs fails the test at once.
			throw new AssertionError("committed a refused page");
		}

		@Override
		public IEventHandlerT<ValidationFailedEventArgs> ValidationFailed()
		{
			return null;
		}

		@Override
		public boolean ValidateInputs()
		{
			return false;
		}
	}

	/** A profile store holding one inactive profile, "Test". */
	private static class OneProfile implements IProfileStoreMap, IProfileStore
	{
		private final EventHandlerDelegate _committed = new EventHandlerDelegate();
		private final InspectionProfile _profile = new InspectionProfile();

		/**
		 * The name Test is what the preferences key read by storedActive begins with.
		 */
		OneProfile() { _profile.Name = "Test"; }

		/**
		 * Returns itself for the default store and for any microscope.
		 */
		@Override public IProfileStore GetDefaultStore() { return this; }
		@Override public IProfileStore GetStore(IMicroscope microscope) { return this; }
		@Override public EventHandlerDelegate ChangesCommitted() { return _committed; }
		@Override public Iterable<InspectionProfile> GetProfiles() { return Collections.singletonList(_profile); }
		/**
		 * Does nothing, so the profile's active state is observed only through preferences.
		 */
		@Override public void CommitChanges(Iterable<InspectionProfile> added, Iterable<InspectionProfile> removed) { }
	}
}
