package store.televizia.app

import android.app.Application

// Initializes language and remote config at startup.
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs before any activity exists, so Lang is ready when attachBaseContext wraps.
        Lang.init(this)
        RemoteConfig.init(this)
    }
}
