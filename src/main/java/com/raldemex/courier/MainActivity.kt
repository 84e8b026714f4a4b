package com.raldemex.courier

import android.app.Activity

/** The launcher Activity, which hosts the React Native UI. */
class MainActivity : Activity() {

    override fun onResume() {
        super.onResume()
        inForeground = true
    }

    override fun onPause() {
        inForeground = false
        super.onPause()
    }

    companion object {
        @Volatile
        private var inForeground = false

        /** True from onResume to onPause. */
        @JvmStatic
        fun isInForeground(): Boolean = inForeground
    }
}
