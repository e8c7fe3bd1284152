/*
 * Looks up this app's ApplicationInfo and PackageInfo once, during construction, and exposes them
 * together with the PackageManager used. Both lookups ask for metadata, the package lookup also
 * asks for services, and a failure in either aborts construction with IllegalStateException.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppControllerAccessor {

    private final PackageManager mPackageManager;
    private final ApplicationInfo mApplicationInfo;
    private final PackageInfo mPackageInfo;

    public AppControllerAccessor(Context context) {
        // The package manager is stored first because both lookups below use it.
        this.mPackageManager = context.getPackageManager();
        this.mApplicationInfo = getApplicationInfo(context, mPackageManager);
        this.mPackageInfo = getPackageInfo(context, mPackageManager);
    }

    public PackageManager getPackageManager() {
        return mPackageManager;
    }

    public ApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    private ApplicationInfo getApplicationInfo(Context context, PackageManager packageManager) {
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package becomes an unchecked exception that names the package, so callers
            // need not catch NameNotFoundException.
            throw new IllegalStateException(String.format("Package (%s) not found.", context.getPackageName()));
        } catch (Exception e) {
            // Any other failure from the package manager is logged before being rethrown as
            // IllegalStateException.
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("PackageManager is dead");
        }
        return ai;
    }

    private PackageInfo getPackageInfo(Context context, PackageManager packageManager) {
        PackageInfo pi;
        try {
            // GET_SERVICES adds the declared services to the returned PackageInfo alongside the
            // metadata.
            pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(String.format("Package (%s) not found.", context.getPackageName()));
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("PackageManager is dead");
        }
        return pi;
    }

}
