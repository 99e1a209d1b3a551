package com.belnevio.uba

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

internal object UbaKeyboardCollector {

    //Entries for the keyboardList are created by joining the package name and the service name, separated by a semicolon.
    // This creates a list of keyboards on the device.
    private const val entryFormat = "%s;%s"

    /**
     * Reports every enabled input method as a "package;service" entry, plus the entry of the
     * default one, for pageId. Any exception becomes an error event and is not thrown.
     */
    fun collectKeyboardInfo(pageId: Long) {
        val keyboardList = mutableListOf<String>()
        var currentKeyboard: String? = null
        try {
            val context: Context = UbaManager.checkedInstance().application
            val inputManager =
                ContextCompat.getSystemService(
                    context.applicationContext,
                    InputMethodManager::class.java
                )
            val activeInputName =
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.DEFAULT_INPUT_METHOD
                )
            // If either lookup is null, an empty list and a null current keyboard are still
            // reported.
            if (inputManager != null && activeInputName != null) {
                for (input in inputManager.enabledInputMethodList) {
                    val keyboardName =
                        String.format(entryFormat, input.packageName, input.serviceName)
                    keyboardList.add(keyboardName)
                    // The secure setting holds the input method id, so it is matched against
                    // input.id rather than the joined entry.
                    if (activeInputName == input.id) {
                        //this keyboard is the currently selected keyboard.
                        currentKeyboard = keyboardName
                    }
                }
            }
            UbaManager.checkedInstance().keyboardTypes(pageId, keyboardList, currentKeyboard)
        } catch (e: Exception) {
            UbaManager.instance?.errorEvent(ErrorCodes.COLLECT_KEYBOARD_INFO.code, e.message)
        }
    }
}
