/*
 * Tests the dependency container's contract: singleton versus per-resolve lifetimes, one singleton
 * reached through every key that leads to it, building unregistered concrete classes, per-call
 * overrides, @Inject method injection, lookup of already built instances, and registration from
 * inside a constructor during a resolve. JUnit 4 makes a new test-class instance for each test
 * method, so each test gets a fresh container from the field and shares no registrations with the
 * others.
 */
package com.daldevex.fit.applications.unity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.picocontainer.annotations.Inject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The container rules the boot rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PicoUnityContainerTest {

    /**
     * IModel extends IStatus so a lookup by the supertype, which is never registered, can be
     * checked to reach the Model singleton.
     */
    public interface IStatus {}
    public interface IModel extends IStatus {}
    public static class Model implements IModel {}
    public interface IA {}
    public interface IB {}
    /**
     * Implements two interfaces so two registrations can be checked to share one instance.
     */
    public static class Both implements IA, IB {}
    public interface IDevice {}
    public static class Device implements IDevice {}

    /**
     * Takes IDevice only through its constructor, so resolving Page shows constructor injection
     * and the effect of overrides.
     */
    public static class Page {
        final IDevice Device;
        public Page(IDevice device) { Device = device; }
    }

    public static class Dialog {
        IUnityContainer Container;
        @Inject public void inject(IUnityContainer container) { Container = container; }
    }

    /**
     * Registers IA while it is itself being resolved, which tests registration from inside a
     * Resolve call.
     */
    public static class Module {
        public Module(IUnityContainer container) {
            container.RegisterType(IA.class, Both.class, LifetimeManagement.Singleton);
        }
    }

    private final IUnityContainer _container = new PicoUnityContainer();

    @Test
    public void singletonKeepsOneInstanceOtherwiseEachResolveBuildsOne() {
        _container.RegisterType(IModel.class, Model.class, LifetimeManagement.Singleton);
        _container.RegisterType(IDevice.class, Device.class);
        assertSame(_container.Resolve(IModel.class), _container.Resolve(IModel.class));
        // IDevice was registered without a lifetime, and two resolves give different objects, so
        // the default lifetime builds a new instance per resolve.
        assertNotSame(_container.Resolve(IDevice.class), _container.Resolve(IDevice.class));
    }

    @Test
    public void aliasesShareTheSingletonAndLeaveByTypeLookupsUnambiguous() {
        _container.RegisterType(IA.class, Both.class, LifetimeManagement.Singleton);
        _container.RegisterType(IB.class, Both.class, LifetimeManagement.Singleton);
        _container.RegisterType(IModel.class, Model.class, LifetimeManagement.Singleton);
        Object both = _container.Resolve(IA.class);
        assertSame(both, _container.Resolve(IB.class));
        // Both itself was never registered, yet it resolves to the same instance as IA and IB.
        assertSame(both, _container.Resolve(Both.class));
        assertSame(_container.Resolve(IModel.class), _container.Resolve(IStatus.class));
    }

    @Test
    public void unregisteredConcreteClassIsBuiltByItsConstructor() {
        _container.RegisterType(IDevice.class, Device.class);
        // Page is unregistered; its IDevice argument comes from the IDevice registration.
        assertTrue(_container.Resolve(Page.class).Device instanceof Device);
    }

    @Test
    public void overridesHoldForTheirCallOnly() {
        Device a = new Device(), b = new Device();
        assertSame(a, _container.Resolve(Page.class, new DependencyOverride(IDevice.class, a)).Device);
        // A second override on the same type gives its own instance, so the first override did not
        // stick.
        assertSame(b, _container.Resolve(Page.class, new DependencyOverride(IDevice.class, b)).Device);

        _container.RegisterType(IDevice.class, Device.class, LifetimeManagement.Singleton);
        assertSame(a, _container.Resolve(Page.class, new DependencyOverride(IDevice.class, a)).Device);
        // With a singleton registered, the override still wins for its call, and a call without an
        // override gets the singleton, not a.
        assertNotSame(a, _container.Resolve(Page.class).Device);
    }

    @Test
    public void injectMethodsRunAfterTheConstructor() {
        assertSame(_container, _container.Resolve(Dialog.class).Container);
    }

    @Test
    public void createdInstancesAreRecordedForResolveExistingAndGetInstancesOfType() {
        _container.RegisterType(IModel.class, Model.class, LifetimeManagement.Singleton);
        IModel model = _container.Resolve(IModel.class);
        assertSame(model, _container.ResolveExisting(IModel.class));
        // Looking up by the supertype IStatus finds the recorded Model instance.
        assertTrue(_container.getInstancesOfType(IStatus.class).iterator().next() == model);
    }

    @Test
    public void registrationsMadeWhileResolvingAreUsable() {
        assertNotNull(_container.Resolve(Module.class));
        // IA resolves only because Module's constructor registered it during the previous Resolve.
        assertTrue(_container.Resolve(IA.class) instanceof Both);
    }
}
