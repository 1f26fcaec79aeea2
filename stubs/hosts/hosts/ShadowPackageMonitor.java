package hosts;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's package-change callbacks: Robolectric's package manager does not take
 * registerPackageMonitorCallback, which ShareActionProvider's chooser model asks for when a share
 * menu item shows. No packages change under Robolectric, so registering does nothing.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor
{
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler)
    {
    }

    @Implementation
    protected void unregister()
    {
    }
}
