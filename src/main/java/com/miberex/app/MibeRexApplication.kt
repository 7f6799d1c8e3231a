/*
 * Creates the AppContainer on first access and reuses that instance.
 */
package com.miberex.app

import android.app.Application

class MibeRexApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
