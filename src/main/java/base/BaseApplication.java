package base;

import android.app.Application;

/**
 * The application base class that Startup extends.
 */
public class BaseApplication extends Application {
}
