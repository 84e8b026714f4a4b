/*
 * Stand-in for React Native's ReactPackage (React Native is the host that loads this app's
 * modules; it is not served in a form that runs here). Only the member that the app uses.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
