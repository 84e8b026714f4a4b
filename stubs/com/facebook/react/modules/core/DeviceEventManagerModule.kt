/*
 * Stand-in for React Native's DeviceEventManagerModule: only RCTDeviceEventEmitter, the JS side
 * that native events are emitted to. The host hands it out through ReactApplicationContext.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
