/*
 * Gives the controller a single way to get a Context, request permissions and start activities for
 * a result, whether it is hosted by an Activity or a Fragment. Each call forwards to whichever of
 * the two is set, checking activity first. With neither set, getContext returns null and the other
 * calls do nothing.
 */
package app.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class PermissionRequester {

    private Activity activity;
    private Fragment fragment = null;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fragment.getContext returns null while the fragment is detached, so getContext can yield
     * null in this mode.
     */
    public PermissionRequester(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public Context getContext() {
        return activity != null ? activity : (fragment != null ? fragment.getContext() : null);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    public final void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (activity != null) {
            ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode, options);
        }
    }

}
