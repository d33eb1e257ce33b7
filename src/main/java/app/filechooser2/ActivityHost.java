/*
 * Wraps the screen that hosts a file chooser, so callers can get a Context, request runtime
 * permissions and start activities for a result without knowing whether it is an Activity or a
 * Fragment. Every method tries the activity field first and falls back to the fragment. With
 * neither set, the calls do nothing and getContext returns null.
 */
package app.filechooser2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/**
 * Class đại diện cho 1 Activity/Fragment chứa component sử dụng FileChooser
 */
public class ActivityHost {
    private Fragment fragment;
    /**
     * Checked before the fragment in every method; the only constructor leaves it null.
     */
    private Activity activity = null;

    public ActivityHost(Fragment fragment) {
        this.fragment = fragment;
    }

    public Context getContext() {
        if (activity != null) {
            return activity;
        }

        if (fragment != null) {
            return fragment.getContext();
        }

        return null;
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        if (fragment != null) {
            // For a Fragment, the results arrive in that fragment's onRequestPermissionsResult,
            // not in the activity's.
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    public final void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (activity != null) {
            ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
            return;
        }

        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode, options);
        }
    }
}
