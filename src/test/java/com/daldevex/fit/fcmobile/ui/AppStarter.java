package com.daldevex.fit.fcmobile.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.daldevex.fit.fcmobile.application.IApplicationStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Boots the app as Android does: Robolectric has made the manifest's Application; this starts the
 * launcher activity, follows each activity the app starts, and saves a screenshot of each screen
 * reached into target/screens/. The start command and the job tests both start the app here.
 */
public final class AppStarter
{
    private static int _screenCount;

    private AppStarter()
    {
    }

    /**
     * Starts the launcher activity and follows the app until its main screen is up, then attaches
     * the stand-ins that the system property "attach" names (comma-separated, none by default):
     * "microscope" runs hosts.MicroscopeStandIn.attach(), and so on.
     */
    public static Activity start()
    {
        Activity main = startApp();
        attach();
        return main;
    }

    /** Attaches the stand-ins that the system property "attach" names. */
    public static void attach()
    {
        for (String name : System.getProperty("attach", "").split(","))
        {
            if (name.trim().isEmpty())
                continue;
            String cls = "hosts." + Character.toUpperCase(name.trim().charAt(0)) + name.trim().substring(1) + "StandIn";
            try
            {
                Class.forName(cls).getMethod("attach").invoke(null);
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError("cannot attach " + cls, e);
            }
        }
    }

    /** Starts the launcher activity and follows the app until its main screen is up. */
    public static Activity startApp()
    {
        // The host's storage: the public Download folder lies under the external storage root, as
        // on a device, so FileProvider finds its configured root.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                new java.io.File(com.daldevex.fit.dotnetcommons.Folders.Downloads).getParentFile().toPath());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = launch(launch);
        // The boot screen hands over to the main screen once the bootstrap thread has finished.
        Activity next = null;
        long end = System.currentTimeMillis() + 60000;
        while (next == null && System.currentTimeMillis() < end)
        {
            next = followStarted();
            if (next == null)
                idleFor(20);
        }
        if (next == null)
            throw new AssertionError("the app did not leave " + activity.getClass().getSimpleName());
        return next;
    }

    /** Builds and shows the activity an intent names, then saves a screenshot of it. */
    public static Activity launch(Intent intent)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            idle();
            screenshot(controller.get());
            return controller.get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Launches the next activity the app has started, or returns null if it started none. */
    public static Activity followStarted()
    {
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null || started.getComponent() == null ? null : launch(started);
    }

    /**
     * Follows the activities the app starts until one of the given class shows, then waits out the
     * wait dialog over it, as a person does (a device's arrival keeps the app busy past its screen).
     */
    public static <T extends Activity> T followTo(Class<T> screen, long timeoutMillis)
    {
        final Activity[] reached = new Activity[1];
        idleUntil(() -> screen.isInstance(reached[0] = followStarted()), timeoutMillis);
        waitWhileBusy(reached[0]);
        return screen.cast(reached[0]);
    }

    /** Follows every activity the app starts during the given time; returns the last one reached. */
    public static Activity followFor(long millis)
    {
        Activity last = null;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            Activity next = followStarted();
            if (next != null)
                last = next;
            else
                idleFor(20);
        }
        return last;
    }

    /**
     * Clicks the options-menu entry whose title starts with the given text, looking in the menu
     * and in the overflow submenu the app fills, as a person opening the menu would.
     */
    public static void clickMenu(Activity activity, String titleStart)
    {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null)
        {
            activity.openOptionsMenu();
            idle();
            menu = shadowOf(activity).getOptionsMenu();
        }
        activity.onPrepareOptionsMenu(menu);
        android.view.MenuItem item = findItem(menu, titleStart);
        if (item == null)
            throw new AssertionError("no menu entry " + titleStart);
        try
        {
            item.getClass().getMethod("invoke").invoke(item);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        idle();
    }

    private static android.view.MenuItem findItem(android.view.Menu menu, String titleStart)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            android.view.MenuItem item = menu.getItem(i);
            if (item.getTitle() != null && item.getTitle().toString().startsWith(titleStart))
                return item;
            if (item.hasSubMenu())
            {
                android.view.MenuItem found = findItem(item.getSubMenu(), titleStart);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, letting the app's other threads work. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            idleFor(20);
        }
    }

    public static void idleFor(long millis)
    {
        idle();
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        idle();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into target/screens/NN-Name.png. */
    public static File screenshot(Activity activity)
    {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs have windows of their own: draw each one that shows over the activity, centred.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
        {
            if (f instanceof android.app.DialogFragment && ((android.app.DialogFragment) f).getDialog() != null
                    && ((android.app.DialogFragment) f).getDialog().isShowing())
            {
                View d = ((android.app.DialogFragment) f).getDialog().getWindow().getDecorView();
                canvas.save();
                canvas.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
            }
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++_screenCount, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * Waits as a person on the given screen waits out its wait dialog: until the app is no longer
     * busy (a device's arrival, a load, an import) and no wait dialog shows over that screen.
     */
    public static void waitWhileBusy(Activity screen)
    {
        final IApplicationStatus status = FCMobileApp.getCurrent().getContainer(null).Resolve(IApplicationStatus.class);
        idleUntil(() -> !status.getIsBusy() && !waitDialogShown(screen), 60000);
    }

    /** Whether the app's wait dialog (the one with the progress text) is showing. */
    public static boolean waitDialogShown()
    {
        return waitDialogShown(null);
    }

    /** Whether the wait dialog shows over the given screen (over any, for null). */
    private static boolean waitDialogShown(Activity screen)
    {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(com.daldevex.fiberchekmobile.classic.R.id.progressText) != null
                    && (screen == null || d.getOwnerActivity() == screen))
                return true;
        return false;
    }
}
