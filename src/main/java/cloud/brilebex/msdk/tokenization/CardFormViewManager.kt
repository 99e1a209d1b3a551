/*
 * Exposes CardFormView to React Native as a native UI component: it creates the view, copies each
 * JavaScript prop onto it through the @ReactProp setters, and forwards commands to it. Commands
 * arrive either as the integer ids listed in getCommandsMap or as strings, and both paths end in
 * tokenization or hideKeyboard on the view. The event constant maps register the names under which
 * the view's form submit, change and blur events reach JavaScript.
 */
package cloud.brilebex.msdk.tokenization

import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.io.UnsupportedEncodingException

class CardFormViewManager : SimpleViewManager<CardFormView>() {
  override fun getName(): String {
    // JavaScript uses this name to look up the native view.
    return "PGCClient"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): CardFormView {
    return CardFormView(reactContext)
  }

  /**
   * These ids must match the numbers handled in the integer receiveCommand.
   */
  override fun getCommandsMap(): Map<String, Int> {
    return mapOf(
       "submit" to 1,
       "dismissKeyboard" to 2
    )
  }

  @Deprecated("Deprecated in React Native Fabric")
  override fun receiveCommand(root: CardFormView, commandId: Int, args: ReadableArray?) {
     // Command arguments are ignored, and an unknown id does nothing.
     when (commandId) {
          1 -> root.tokenization()
          2 -> root.hideKeyboard(root)
     }
  }

  override fun receiveCommand(root: CardFormView, commandId: String, args: ReadableArray?) {
      // The string form also accepts "tokenization" as another name for "submit"; unknown names
      // are ignored.
      when (commandId) {
          "submit", "tokenization" -> root.tokenization()
          "dismissKeyboard" -> root.hideKeyboard(root)
      }
  }

  @Override
  override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
    // onFormSubmit is registered as a bubbling event, so it propagates up through parent views
    // under the same name.
    return mutableMapOf(
      "onFormSubmit" to mapOf(
        "phasedRegistrationNames" to mapOf("bubbled" to "onFormSubmit")
        )
    )
  }

  @Override
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Map<String, String>> {
    // Change and blur are direct events, delivered only to this view's own handlers.
    return mapOf(
      "onPGCCardFormChange" to mapOf("registrationName" to "onPGCCardFormChange"),
      "onPGCCardFormBlur" to mapOf("registrationName" to "onPGCCardFormBlur")
    )
  }

  fun dismissKeyboard(view: CardFormView) {
    view.hideKeyboard(view)
  }

  @ReactProp(name = "gatewayHost")
  @Throws(UnsupportedEncodingException::class)
  fun setGatewayHost(view: CardFormView, value: String){
    // React Native calls each setter when its prop is set or changed, so these view fields can
    // change after the view is created.
    view.gatewayHost = value
  }

  @ReactProp(name = "tokenizationHost")
  @Throws(UnsupportedEncodingException::class)
  fun setTokenizationHost(view: CardFormView, value: String){
    view.tokenizationHost = value
  }

  @ReactProp(name = "integrationKey")
  fun setIntegrationKey(view: CardFormView, value: String){
    view.integrationKey = value
  }

  @ReactProp(name = "fontSize")
  fun setFontSize(view: CardFormView, fontSize: Dynamic) {
    // A numeric string such as "16" is parsed; a string that is not a number, or any other type,
    // leaves the current font size unchanged.
    when (fontSize.type) {
      ReadableType.Number -> {
        // Handle case when fontSize is a number
        view.setFontSize(fontSize.asDouble().toFloat())
      }
      ReadableType.String -> {
        // Handle case when fontSize is a string (try to parse it)
        fontSize.asString().toFloatOrNull()?.let { view.setFontSize(it) }
      }
      else -> {
        // Other types are ignored
      }
    }
  }

  @ReactProp(name = "fontColor")
  fun setFontColor(view: CardFormView, fontColor: String) {
    view.setFontColor(fontColor)
  }

  @ReactProp(name = "placeholderColor")
  fun setPlaceholderColor(view: CardFormView, placeholderColor: String) {
    view.setPlaceholderColor(placeholderColor)
  }

  @ReactProp(name = "yearLength")
  fun setYearLength(view: CardFormView, yearLength: Int) {
    view.setYearLength(yearLength)
  }

  @ReactProp(name = "fontFamily")
  fun setFontFamily(view: CardFormView, fontFamily: String?) {
    view.fontFamily = fontFamily
  }

  @ReactProp(name = "cvvMask")
  fun setCVVMask(view: CardFormView, value: Boolean) {
    view.cvvMasking = value
  }

  @ReactProp(name = "showPostalCode")
  fun setShowPostalCode(view: CardFormView, value: Boolean) {
    view.showPostalCode = value
  }

  @ReactProp(name = "postalCodeRequired")
  fun setPostalCodeRequired(view: CardFormView, value: Boolean) {
    view.postalCodeRequired = value
  }

  @ReactProp(name = "postalCodePlaceholder")
  fun setPostalCodePlaceholder(view: CardFormView, value: String?) {
    view.postalCodePlaceholder = value
  }

  @ReactProp(name = "postalCodeFormat")
  fun setPostalCodeFormat(view: CardFormView, value: String?) {
    view.postalCodeFormat = value
  }
}
