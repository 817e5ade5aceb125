// Stand-in for Expo's ReactActivityDelegateWrapper, which only Expo's Gradle plugin builds. With no
// Expo modules to notify, the wrapper would only pass each call on, so the wrapped delegate itself
// is handed to ReactActivity and gets every call.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

@Suppress("FunctionName", "UNUSED_PARAMETER")
fun ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    delegate: ReactActivityDelegate,
) = delegate
