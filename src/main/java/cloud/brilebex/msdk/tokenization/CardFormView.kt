/*
 * Implements a card-entry view for React Native: four native inputs for card number, expiry, CVC
 * and an optional postal code, laid out in bordered rows. Each keystroke passes through a text
 * watcher that reformats the field, recolours it, and emits a change event with the current errors
 * from CardFormValidator.validateAll. Focus changes set per-field touched flags, update the
 * borders and emit blur events. tokenization() validates the whole form, checks the integration
 * key and both hosts, then chains CardFormService.getToken into submitCardData. It reports success
 * or failure as an "onFormSubmit" event addressed to this view's id. The card number drives shared
 * state: the detected type sets the CVC length filter, the number length filter and the icon.
 */
package cloud.brilebex.msdk.tokenization

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.json.JSONObject

/**
 * Builds the whole view tree in init, so the lateinit views below are usable as soon as
 * construction ends. The context must be a ReactContext, because events are sent through it.
 */
class CardFormView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Setting the format replaces the postal field's input type and filters. Format "us" (any
     * case) allows digits only, up to 5. Any other value, including null, allows free text up to
     * 15 characters.
     */
    var postalCodeFormat: String? = null
        set(value) {
            field = value
            // This branch runs only when the property is assigned. Until then the postal field
            // keeps the 15-character text settings from init.
            when (value?.lowercase()) {
                "us" -> {
                    postalCodeInput.inputType = InputType.TYPE_CLASS_NUMBER
                    // Strips non-digits from the inserted text and trims it to fit five digits.
                    // Example: dest "1234", "5678" pasted at the end, so dstart = dend = 4.
                    // newValue "12345678" is longer than 5, and allowed = 5 - (4 - 0) = 1, so only
                    // "5" is inserted.
                    postalCodeInput.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                        val input = source.subSequence(start, end).toString().replace(Regex("[^\\d]"), "")
                        val newValue = (dest.substring(0, dstart) + input + dest.substring(dend))
                        if (newValue.length > 5) {
                            // Counts the characters that stay after the replaced range is removed.
                            // The room left is five minus that count.
                            val allowed = 5 - (dest.length - (dend - dstart))
                            if (allowed > 0) input.substring(0, minOf(allowed, input.length)) else ""
                        } else {
                            input
                        }
                    })
                }

                else -> {
                    // Switching back from "us" swaps the digit filter for a plain length cap, so
                    // letters are accepted again.
                    postalCodeInput.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                    postalCodeInput.filters = arrayOf<InputFilter>(
                        InputFilter.LengthFilter(15)
                    )
                }
            }
        }
    /**
     * The assigned value goes through CardFormService.getUpdatedGatewayHost before it is stored.
     * tokenization() compares the stored value against the default to decide whether a host was
     * configured.
     */
    var gatewayHost: String = CardFormConstants.DEFAULT_GATEWAY_HOST
        set(value) {
            field = CardFormService.getUpdatedGatewayHost(value)
        }
    /**
     * Stored after CardFormService.getUpdatedTokenHost, and checked against its default the same
     * way as gatewayHost before submission.
     */
    var tokenizationHost:String = CardFormConstants.DEFAULT_TOKENIZATION_HOST
        set(value) {
            field = CardFormService.getUpdatedTokenHost(value)
        }
    /**
     * When true and the postal field is shown, tokenization() validates the postal code even if it
     * is empty. The flag is also passed on to validateAll.
     */
    var postalCodeRequired: Boolean = false
    var postalCodePlaceholder: String? = null
        set(value) {
            field = value
            // A null placeholder restores the "ZIP" hint that init sets.
            postalCodeInput.hint = value ?: "ZIP"
        }
    var fontFamily: String? = null
        set(value) {
            field = value
            applyFontFamily()
        }
    /**
     * Controls both the wrapper's visibility and whether the postal code is read. When false,
     * postal code values are null in validation, submission and the success event.
     */
    var showPostalCode: Boolean = false
        set(value) {
            field = value
            postalCodeToggle()
        }
    /**
     * The colour fields return to when they are not flagged red. setFontColor updates it, and
     * every watcher and focus handler restores text to this value.
     */
    private var defaultFontColor: Int = Color.BLACK
    /**
     * Digits expected after the slash in the expiry field. It is kept at 2 or 4 by setYearLength,
     * and both the expiry formatter and parseExpiryDate read it.
     */
    private var yearLength: Int = 4
    /**
     * Touched flags are set the first time each field loses focus. From then on the focus handler
     * recolours that field on both focus gain and loss.
     */
    private var panTouched = false
    private var expiryTouched = false
    private var cvvTouched = false
    private var postalCodeTouched = false
    var cvvMasking: Boolean = true
        set(value) {
            field = value
            updateCvvInputMasking(value)
        }
    /**
     * An empty key makes tokenization() emit ERROR_INTEGRATION_KEY_REQUIRED instead of contacting
     * either host.
     */
    var integrationKey: String = ""
    /**
     * Supplies the fallback card type wherever CardFormValidator.detectCardType returns null or a
     * null type is passed in.
     */
    private fun getDefaultCardType() = defaultCardType
    lateinit var cardImageView: ImageView
        private set
    lateinit var imageContainer: LinearLayout
        private set
    lateinit var cardNumberInput: EditText
        private set
    lateinit var expiryDateInput: EditText
        private set
    /**
     * Raised while the CVC input type is switched, so the CVC watcher ignores any text callback
     * fired during the switch.
     */
    private var suppressTextWatcher = false
    lateinit var cvvInput: EditText
    lateinit var postalCodeInput: EditText
        private set
    lateinit var reactContext: ReactContext
    private lateinit var expiryWrapper: LinearLayout
    private lateinit var cvvWrapper: LinearLayout
    private lateinit var postalWrapper: LinearLayout
    lateinit var formContainer: LinearLayout
        private set
    lateinit var rootContainer: FrameLayout
        private set
    lateinit var relativeContainer: LinearLayout
        private set
    private lateinit var cardDetailsLinerLayout: LinearLayout

    init {
        // Fails with ClassCastException if the view is created with a context that is not a
        // ReactContext.
        reactContext = context as ReactContext
        cardImageView = ImageView(context).apply {
            setImageResource(R.drawable.card_default)
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // Fixed 24x16 dp slot for the card brand icon, which sits to the left of the number field
        // in the first row.
        imageContainer = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            setBackgroundColor(0)
            layoutParams = LayoutParams(
                dpToPx(24), dpToPx(16)
            )
            addView(cardImageView)
        }
        // Weight 3 with zero width lets the number field fill the rest of the first row after the
        // fixed icon slot. The margins of 10 are raw pixels, not dp.
        cardNumberInput = EditText(context).apply {
            hint = "Card Number"
            setHintTextColor(Color.parseColor("#CCCCCC"))
            id = View.generateViewId()
            inputType = InputType.TYPE_CLASS_NUMBER
            imeOptions = EditorInfo.IME_ACTION_NEXT
            setBackgroundColor(0)
            compoundDrawablePadding = dpToPx(8)
            textSize = 15f
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setHorizontallyScrolling(true)
            layoutParams = LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 3f
            ).apply {
                setMargins(10, 0, 10, 0)
            }
            // Rejects the whole edit when the result would exceed 19 non-space characters.
            // Returning null accepts the edit unchanged. The first run of formatCardNumber
            // replaces this filter with a type-specific one.
            filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                val digits = dest.toString().substring(
                    0, dstart
                ) + source.toString() + dest.toString().substring(dend)
                if (digits.replace(
                        " ", ""
                    ).length > 19
                ) "" else null
            })
            // The Next action moves focus to the expiry field. The lambda reads expiryDateInput
            // only when it fires, so it can be set before that field is created.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    expiryDateInput.requestFocus()
                    true
                } else false
            }
        }
        // The hint and the 7-character cap assume the default four-digit year, as in "12/2025".
        // setYearLength changes both.
        expiryDateInput = EditText(context).apply {
            hint = "MM / YYYY"
            setHintTextColor(Color.parseColor("#CCCCCC"))
            id = View.generateViewId()
            inputType = InputType.TYPE_CLASS_NUMBER
            textSize = 15f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            imeOptions = EditorInfo.IME_ACTION_NEXT
            setBackgroundColor(0)
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cvvInput.requestFocus()
                    true
                } else {
                    false
                }
            }
        }
        // Masked numeric input by default. The cvvMasking setter toggles the password variation
        // through updateCvvInputMasking.
        cvvInput = EditText(context).apply {
            id = View.generateViewId()
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            hint = "CVC"
            setHintTextColor(Color.parseColor("#CCCCCC"))
            ellipsize = TextUtils.TruncateAt.END
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // Three digits until a card number is typed; updateCvvLengthForCard then swaps in the
            // detected type's length. A deletion arrives as empty source, which fails the digit
            // pattern, but returning "" is then the same as the deletion itself. A paste
            // containing any non-digit is dropped whole.
            filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(3), InputFilter { source, start, end, dest, dstart, dend ->
                    val input = source.toString()
                    if (!input.matches(Regex("\\d+"))) "" else source
                })
            textSize = 15f
            setBackgroundColor(0)
            visibility = View.VISIBLE
        }
        // Starts as free text capped at 15, which matches the non-"us" branch of the
        // postalCodeFormat setter.
        postalCodeInput = EditText(context).apply {
            id = View.generateViewId()
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            hint = "ZIP"
            setHintTextColor(Color.parseColor("#CCCCCC"))
            ellipsize = TextUtils.TruncateAt.END
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(15))
            textSize = 15f
            setBackgroundColor(0)
        }
        // Bordered wrappers for the expiry, CVC and postal code fields
        expiryWrapper = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(dpToPx(10), dpToPx(6), dpToPx(6), dpToPx(6))
            val border = GradientDrawable().apply {
                setStroke(3, Color.parseColor("#E3E7EE"))
                cornerRadius = dpToPx(6).toFloat()
                setColor(Color.WHITE)
            }
            background = border
            // Expiry, CVC and postal wrappers each take weight 1. The postal wrapper starts GONE,
            // so expiry and CVC split the row until showPostalCode is set.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dpToPx(4)
            }
            gravity = Gravity.CENTER_VERTICAL
            addView(expiryDateInput)
        }
        cvvWrapper = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(dpToPx(10), dpToPx(6), dpToPx(6), dpToPx(6))
            val border = GradientDrawable().apply {
                setStroke(3, Color.parseColor("#E3E7EE"))
                cornerRadius = dpToPx(6).toFloat()
                setColor(Color.WHITE)
            }
            background = border
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dpToPx(4)
                marginEnd = dpToPx(4)
            }
            gravity = Gravity.CENTER_VERTICAL
            addView(cvvInput)
        }
        postalWrapper = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(dpToPx(10), dpToPx(6), dpToPx(6), dpToPx(6))
            val border = GradientDrawable().apply {
                setStroke(3, Color.parseColor("#E3E7EE"))
                cornerRadius = dpToPx(6).toFloat()
                setColor(Color.WHITE)
            }
            background = border
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dpToPx(4)
            }
            gravity = Gravity.CENTER_VERTICAL
            // Hidden until showPostalCode becomes true. postalCodeToggle is the only code that
            // changes this visibility.
            visibility = GONE
            addView(postalCodeInput)
        }
        // Holds the vertical stack: the number row on top, and the expiry, CVC and postal row
        // below it.
        rootContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
        }
        cardDetailsLinerLayout = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
        }
        // Its GradientDrawable background is the one updateFieldBorders recolours when the card
        // number field gains or loses focus.
        formContainer = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(dpToPx(10), dpToPx(6), dpToPx(6), dpToPx(6))
            val border = GradientDrawable().apply {
                setStroke(3, Color.parseColor("#E3E7EE"))
                cornerRadius = dpToPx(6).toFloat()
                setColor(Color.WHITE)
            }
            background = border
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER_VERTICAL
        }
        relativeContainer = LinearLayout(context).apply {
            val whiteDrawable = GradientDrawable().apply {
                setColor(Color.WHITE)
            }
            orientation = HORIZONTAL
            background = whiteDrawable
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER_VERTICAL
        }
        // Focusable and clickable so taps on the form itself can take focus away from the inputs.
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        // Card icon and card number share the first row
        formContainer.addView(imageContainer)
        formContainer.addView(cardNumberInput)
        val inputRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(8)
            }
            gravity = Gravity.CENTER_VERTICAL
        }
        // Add wrapped views to the row
        inputRow.addView(expiryWrapper)
        inputRow.addView(cvvWrapper)
        inputRow.addView(postalWrapper)
        cardDetailsLinerLayout.addView(formContainer)
        cardDetailsLinerLayout.addView(inputRow)
        rootContainer.addView(cardDetailsLinerLayout)
        addView(rootContainer)
        // Listeners are attached only after every input exists, because each handler reads sibling
        // fields, and several move focus between them.
        setupCardFormattingListeners()
        expiryDateFocusListener()
        cvvFocusListener()
        postalCodeListener()
        setupFocusListeners()
        setupBackspaceChaining()
    }

    /**
     * Switches between masked and plain numeric input. The guard flag stays up only for the
     * duration of the type change.
     */
    fun updateCvvInputMasking(value: Boolean) {
        suppressTextWatcher = true
        cvvInput.inputType = if (value) {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_NUMBER
        }
        suppressTextWatcher = false
    }

    /**
     * Backspace in an empty field jumps to the end of the previous field in the chain. Postal goes
     * to CVC, CVC to expiry, expiry to card number.
     */
    private fun setupBackspaceChaining() {
        val editTexts = mapOf(
            cvvInput to expiryDateInput,
            expiryDateInput to cardNumberInput,
            postalCodeInput to cvvInput
        )

        // Each listener consumes the key only when it moves focus. Otherwise it returns false so
        // the field handles the delete normally.
        editTexts.forEach { (currentField, previousField) ->
            currentField.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                    if (currentField.text.isEmpty()) {
                        // The cursor is placed at the end first, so the next backspace removes the
                        // previous field's last character.
                        previousField.setSelection(previousField.text.toString().length)
                        previousField.requestFocus()
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }
    }

    /**
     * Rebuilds both CVC filters around the detected type's cvvLength. A null type falls back to
     * the default type.
     */
    fun updateCvvLengthForCard(cardType: CardType?) {
        val maxLength = (cardType ?: getDefaultCardType()).cvvLength
        cvvInput.filters = arrayOf(
            InputFilter.LengthFilter(maxLength), InputFilter { source, _, _, _, _, _ ->
                val input = source.toString()
                if (!input.matches(Regex("\\d+"))) "" else source
            })
    }

    /**
     * Caps the number at the largest of the type's valid lengths, counting digits only. Example:
     * if validLengths is [15], a 16th digit is rejected while the spaces in "3782 822463 10005"
     * are ignored.
     */
    fun updateLengthForCardInput(cardType: CardType?) {
        val maxLength = (cardType ?: getDefaultCardType()).validLengths.max()
        val lengthFilter = InputFilter { source, start, end, dest, dstart, dend ->
            val newText = StringBuilder(dest)
                .replace(
                    dstart, dend, source.subSequence(
                        start, end
                    ).toString()
                )
                .toString()
            // Returning "" rejects the entire insert, so a paste that would overflow is dropped
            // rather than truncated.
            if (newText.replace(" ", "").length > maxLength) "" else null
        }
        // Replaces all earlier filters on the number field, including the fixed 19-digit filter
        // set in init.
        cardNumberInput.filters = arrayOf(lengthFilter)
    }

    /**
     * Applies one size to all four inputs. The value is interpreted in the default unit of
     * EditText.textSize.
     */
    fun setFontSize(size: Float) {
        cardNumberInput.textSize = size
        expiryDateInput.textSize = size
        cvvInput.textSize = size
        postalCodeInput.textSize = size
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unparseable string. In that case only
     * the remembered colour resets to black and the fields keep their current colour.
     */
    fun setFontColor(hexColor: String) {
        try {
            val color = Color.parseColor(hexColor)
            defaultFontColor = color
            cardNumberInput.setTextColor(color)
            expiryDateInput.setTextColor(color)
            cvvInput.setTextColor(color)
            postalCodeInput.setTextColor(color)
        } catch (e: IllegalArgumentException) {
            // Later recolouring by the watchers uses black after a bad colour string.
            defaultFontColor = Color.BLACK
        }
    }

    /**
     * An unparseable colour is ignored, and the hint colours stay as they were.
     */
    fun setPlaceholderColor(hexColor: String) {
        try {
            val color = Color.parseColor(hexColor)
            cardNumberInput.setHintTextColor(color)
            expiryDateInput.setHintTextColor(color)
            cvvInput.setHintTextColor(color)
            postalCodeInput.setHintTextColor(color)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Runs the submit flow: local validation, then configuration checks, then the two-step network
     * call in cardTokenization.
     */
    fun tokenization() {
        val cardNumber = cardNumberInput.text.toString()
        val (expiryMonth, expiryYear) = parseExpiryDate()
        val cvv = cvvInput.text.toString()
        val postalCode = if (showPostalCode) postalCodeInput.text.toString() else null
        // The postal code is validated only when it is shown and either non-empty or required.
        // postalCode != null is true exactly when showPostalCode is true.
        val errors = listOf(
            CardFormValidator.validateCardNumber(cardNumber),
            CardFormValidator.validateExpiryMonth(expiryMonth),
            CardFormValidator.validateExpiryYear(expiryYear, expiryMonth),
            CardFormValidator.validateCVV(cvv, cardNumber),
            if (!postalCode.isNullOrEmpty() || (postalCodeRequired && postalCode != null)) CardFormValidator.validatePostalCode(
                postalCode, postalCodeFormat
            ) else null
        )

        // Any single error sends one "onFormSubmit" failure built by triggerValidationError. That
        // call re-validates every field, so the event lists all field errors, not only the first
        // one.
        errors.forEach {
            if (it != null) {
                triggerValidationError(
                    "onFormSubmit"
                ); return
            }
        }
        // Order of checks: integration key, then gateway host, then tokenization host. Each
        // failure emits its own constant as a submit error and stops.
        if(integrationKey.isNotEmpty()){
            val gatewayError = CardFormService.isURLNotSet(
                gatewayHost,
                CardFormConstants.DEFAULT_GATEWAY_HOST
            )
            if (gatewayError) {
                triggerSubmitError(CardFormConstants.ERROR_GATEWAY_HOST_REQUIRED)
                return
            }

            val tokenError = CardFormService.isURLNotSet(
                tokenizationHost,
                CardFormConstants.DEFAULT_TOKENIZATION_HOST
            )
            if (tokenError) {
                triggerSubmitError(CardFormConstants.ERROR_TOKENIZATION_HOST_REQUIRED)
                return
            }
            // Reached only when all fields pass validation and the key and both hosts are set.
            cardTokenization()
        }else {
            triggerSubmitError(
                CardFormConstants.ERROR_INTEGRATION_KEY_REQUIRED
            )
            return
        }
    }

    /**
     * Step one: fetch a token key from the gateway URI built from the integration key. Failures go
     * straight to triggerSubmitError.
     */
    private fun cardTokenization(){
        val uri = CardFormService.getTokenURI(integrationKey, gatewayHost)
        CardFormService.getToken(
            tokenURL = uri,
            onSuccess = { tokenKey ->
                makePaymentCall(tokenKey)
            },
            onError = { errorMessage ->
                triggerSubmitError(errorMessage)
            }
        )
    }

    /**
     * Step two: sends the card data to the payment URI built from the token key and
     * tokenizationHost. Fields are read when the token callback runs, not when submit was pressed.
     */
    private fun makePaymentCall(token:String){
        val cardNumber = cardNumberInput.text.toString()
        val (expiryMonth, expiryYear) = parseExpiryDate()
        // The postal code is not sent in this request. It is only passed through to the success
        // event.
        val postalCode = if (showPostalCode) postalCodeInput.text.toString().trim() else null
        val inputData = mapOf(
            "cardNumber" to cardNumber.trim(),
            "expiryMonth" to expiryMonth,
            "expiryYear" to expiryYear,
            "cvv" to cvvInput.text.toString().trim()
        )
        // The response's "token" and "fingerprint" become the event fields. optString gives an
        // empty string when a key is absent.
        val paymentURI = CardFormService.getPaymentURI(token,tokenizationHost)
        CardFormService.submitCardData(
            cardNumber = inputData["cardNumber"] ?: "",
            month = inputData["expiryMonth"] ?: "",
            year = inputData["expiryYear"] ?: "",
            cvv = inputData["cvv"] ?: "",
            fullURL = paymentURI,
            onSuccess = { response ->
                val token = response.optString("token")
                val fingerprint = response.optString("fingerprint")
                triggerSubmitSuccess(
                    token = token,
                    fingerprint = fingerprint,
                    postalCode = postalCode
                )
            },
            onError = { errorMessage ->
                triggerSubmitError(errorMessage)
            }
        )
    }

    /**
     * Emits "onFormSubmit" with success true to this view's id. A postal code is included only
     * when non-empty.
     */
    fun triggerSubmitSuccess(
        token:String,
        fingerprint:String,
        postalCode: String?

    ) {
        val event = Arguments.createMap()
        event.putString("token", token)
        event.putString("fingerprint", fingerprint)
        event.putBoolean("success", true)
        if (!postalCode.isNullOrEmpty()) {
            event.putString("postalCode", postalCode)
        }

        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            id, "onFormSubmit", event
        )
    }

    /**
     * Accepts a String, JSONObject, Map or anything else, and turns it into one JSON error shape
     * before emitting "onFormSubmit".
     */
    fun triggerSubmitError(
        errorMessage: Any?
    ) {
        // A String that parses as JSON is passed on unchanged. Any other text is wrapped. Example:
        // "timeout" becomes {"success":false,"errors":{"message":["timeout"]}}. Unrecognised types
        // become the same shape with "Unknown error".
        val errorJsonString = when (errorMessage) {
            is String -> {
                try {
                    JSONObject(
                        errorMessage
                    )
                    errorMessage
                } catch (e: Exception) {
                    JSONObject(
                        mapOf(
                            "success" to false,
                            "errors" to mapOf("message" to listOf(errorMessage))
                        )
                    ).toString()
                }
            }

            is JSONObject -> errorMessage.toString()
            is Map<*, *> -> JSONObject(errorMessage).toString()
            else -> JSONObject(
                mapOf(
                    "success" to false,
                    "errors" to mapOf("message" to listOf("Unknown error"))
                )
            ).toString()
        }
        // Parsing happens again here, even for the String case, so every branch is read the same
        // way.
        val errorJson = JSONObject(errorJsonString)
        val event = Arguments.createMap()
        // A missing or non-boolean "success" defaults to false.
        event.putBoolean("success", errorJson.optBoolean("success", false))
        // When "errors" is not an object, the event carries no "errors" map at all.
        val errorsJson = errorJson.optJSONObject("errors")
        if (errorsJson != null) {
            val errorsMap = Arguments.createMap()
            for (key in errorsJson.keys()) {
                val errorArray = errorsJson.optJSONArray(key)
                // Only array-valued entries are copied, each element as a string. An entry like
                // {"card":"bad"} is left out of the event.
                if (errorArray != null) {
                    val writableArray = Arguments.createArray()
                    for (i in 0 until errorArray.length()) {
                        writableArray.pushString(errorArray.optString(i))
                    }
                    errorsMap.putArray(key, writableArray)
                }
            }
            event.putMap("errors", errorsMap)
        }
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            id, "onFormSubmit", event
        )
    }

    /**
     * Moves focus forward on change events only. A pan with no "pan" error goes to expiry, and an
     * expiry with no "expiryDate" error goes to CVC.
     */
    fun switchToNextField(
        eventName: String, allErrors: Map<String, String>, fieldName: String? = null
    ) {
        // Automatically move focus to next input if no error
        if (eventName == "onPGCCardFormChange") {
            // Only the named field's key matters, so errors in other fields do not block the move.
            if (fieldName == "pan" && !allErrors.containsKey("pan")) {
                expiryDateInput.requestFocus()
            } else if (fieldName == "expiryDate" && !allErrors.containsKey("expiryDate")) {
                cvvInput.requestFocus()
            }
        }
    }

    /**
     * Re-validates all fields from the current text and emits eventName to this view's id. Each
     * message is sent as a one-element array under its field key.
     */
    fun triggerValidationError(
        eventName: String, fieldName: String? = null
    ) {
        val (expiryMonth, expiryYear) = parseExpiryDate()
        val cardNumber = cardNumberInput.text.toString()
        val cvv = cvvInput.text.toString()
        val postalCode = if (showPostalCode) postalCodeInput.text.toString() else null
        // postalCode is null when the postal field is hidden, which is how validateAll knows to
        // skip it.
        val errors = CardFormValidator.validateAll(
            cardNumber,
            expiryMonth,
            expiryYear,
            cvv,
            postalCode,
            postalCodeRequired,
            postalCodeFormat
        )
        // switchToNextField runs only here. When every field is valid there are no errors, so
        // focus does not move.
        if (errors.isNotEmpty()) {
            val errorMap = Arguments.createMap()
            errors.forEach { (field, message) ->
                val array = Arguments.createArray()
                array.pushString(message)
                errorMap.putArray(field, array)
            }
            switchToNextField(
                eventName, errors, fieldName
            )
            val event = Arguments.createMap()
            event.putMap("errors", errorMap)
            event.putBoolean("success", false)
            if (fieldName != null) event.putString("field", fieldName)
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                id, eventName, event
            )
        } else {
            // On success the event still carries an explicit null "errors" entry beside success
            // true.
            val event = Arguments.createMap()
            event.putMap("errors", null)
            event.putBoolean("success", true)
            if (fieldName != null) event.putString("field", fieldName)
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                id, eventName, event
            )
        }
    }

    /**
     * Attaches one shared handler per input. The string key selects that field's branch in
     * setFocusListener and names the field in blur events.
     */
    private fun setupFocusListeners() {
        setFocusListener(
            cardNumberInput, "pan"
        )
        setFocusListener(
            expiryDateInput, "expiryDate"
        )
        setFocusListener(
            cvvInput, "cvv"
        )
        setFocusListener(
            postalCodeInput, "postalCode"
        )
    }

    /**
     * Outlines the wrapper of the active field in purple and all others in gray. Passing null
     * resets every border. The stroke width of 3 is in raw pixels.
     */
    private fun updateFieldBorders(activeField: EditText?) {
        val purple = Color.parseColor("#A259FF")
        val gray = Color.parseColor("#E3E7EE")

        (formContainer.background as? GradientDrawable)?.setStroke(
            3, if (activeField == cardNumberInput) purple else gray
        )

        (expiryWrapper.background as? GradientDrawable)?.setStroke(
            3, if (activeField == expiryDateInput) purple else gray
        )

        (cvvWrapper.background as? GradientDrawable)?.setStroke(
            3, if (activeField == cvvInput) purple else gray
        )

        (postalWrapper.background as? GradientDrawable)?.setStroke(
            3, if (activeField == postalCodeInput) purple else gray
        )
    }

    /**
     * Keeps expiry text in "MM/Y..." form while the user types, and emits a change event after
     * each edit.
     */
    fun expiryDateFocusListener() {
        expiryDateInput.addTextChangedListener(object : TextWatcher {
            // Set while this watcher rewrites the text, so the nested afterTextChanged calls
            // caused by setText or delete return at once.
            private var isFormatting = false
            private var beforeText = ""
            private var deletingSlash = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                beforeText = s?.toString() ?: ""
                // Detects a single-character delete of the slash. Without this, reformatting would
                // just put the slash back and backspace would get stuck.
                deletingSlash = count == 1 && after == 0 && s?.getOrNull(start) == '/'
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting || s == null) return
                isFormatting = true

                val originalText = s.toString()
                val digitsOnly = originalText.replace(Regex("[^\\d]"), "")
                val expectedYearLength = yearLength
                // Parsed from the text before reformatting, so the colour below reflects what was
                // typed and not the formatted result.
                val (currentMonthPart, currentYearPart) = parseExpiryDate()
                val isFullDate =
                    (currentYearPart.length == 2 || currentYearPart.length == 4) && currentMonthPart.length == 2
                // Stays neutral until the field has been blurred once or holds a complete month
                // and year. A complete value is then shown red when validateExpiryYear reports an
                // error.
                if (!expiryTouched && !isFullDate) {
                    expiryDateInput.setTextColor(defaultFontColor)
                } else {
                    val selectedYear = currentYearPart
                    val selectedMonth = currentMonthPart
                    val yearError = CardFormValidator.validateExpiryYear(
                        selectedYear, selectedMonth
                    )
                    expiryDateInput.setTextColor(
                        if (yearError != null && selectedMonth.isNotEmpty()) Color.RED
                        else defaultFontColor
                    )
                }

                // When the slash was deleted, the digit before it goes too. Example: "04/" plus
                // backspace gives beforeClean "04", then "0", so the field shows "0".
                val cleanDigits = if (deletingSlash && beforeText.isNotEmpty()) {
                    val beforeClean = beforeText.replace(Regex("[^\\d]"), "")
                    if (beforeClean.isNotEmpty()) beforeClean.dropLast(1) else ""
                } else {
                    digitsOnly
                }

                // "00" is never a valid month, keep only the first zero
                if (cleanDigits.length == 2 && cleanDigits == "00") {
                    // setText re-enters this watcher while isFormatting is still true, so the
                    // nested call returns without formatting again.
                    expiryDateInput.setText("0")
                    expiryDateInput.setSelection(1)
                    isFormatting = false
                    triggerValidationError(
                        "onPGCCardFormChange", "expiryDate"
                    )
                    return
                }

                // Example with a 4-digit year: typing "4" gives "04/". Digits "122025" give
                // "12/2025". An invalid month such as "13" becomes "01", and the "3" starts the
                // year, giving "01/3".
                val formatted = when (cleanDigits.length) {
                    0 -> ""
                    1 -> {
                        val first = cleanDigits[0]
                        // A first digit of 2 to 9 can only be a month like 02 to 09, so a leading
                        // zero and the slash are added. This is skipped while deleting, or when
                        // the previous text was already 3 or more characters.
                        if (first > '1' && !deletingSlash && beforeText.length < 3) {
                            "0$first/"
                        } else {
                            first.toString()
                        }
                    }

                    else -> {
                        val monthPart = cleanDigits.take(2)
                        val monthInt = monthPart.toIntOrNull() ?: 0

                        val formattedMonth = when {
                            monthInt in 1..12 -> String.format("%02d", monthInt)
                            else -> "0" + monthPart[0]
                        }

                        // When the first two digits are not a month, only the first digit was used
                        // for the month, so the year starts at index 1.
                        val yearStart = if (monthInt in 1..12) 2 else 1
                        val yearPart = cleanDigits.drop(yearStart).take(expectedYearLength)

                        "$formattedMonth/$yearPart"
                    }
                }

                // When the new text is a longer copy that starts with the formatted text, the
                // extra tail is deleted in place and the cursor stays put. Otherwise the text is
                // replaced and the cursor moves to the end.
                if (originalText != formatted) {
                    if (originalText.length > formatted.length && originalText.startsWith(formatted)) {
                        s.delete(formatted.length, originalText.length)
                    } else {
                        expiryDateInput.setText(formatted)
                        expiryDateInput.setSelection(formatted.length)
                    }
                }
                // Cleared before emitting, so later edits that the listener may cause are
                // formatted again.
                isFormatting = false
                triggerValidationError(
                    "onPGCCardFormChange", "expiryDate"
                )
            }
        })
    }

    /**
     * Recolours the CVC once it reaches the detected type's length, and advances to the postal
     * field when the code is valid and that field is shown.
     */
    private fun cvvFocusListener() {
        cvvInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (suppressTextWatcher) return
                val cvv = s.toString()
                val cardNumber = cardNumberInput.text.toString()
                // The length comes from the current card number, so a CVC of the same length can
                // be flagged for one card type and not for another.
                val maxCvvLen =
                    (CardFormValidator.detectCardType(cardNumber)
                        ?: getDefaultCardType()).cvvLength
                // Shorter or longer input stays in the default colour. Only a complete code is
                // validated for colour.
                if (cvv.length == maxCvvLen) {
                    val cvvError = CardFormValidator.validateCVV(
                        cvv, cardNumber
                    )
                    cvvInput.setTextColor(if (cvvError != null) Color.RED else defaultFontColor)
                    // With the postal field hidden, focus stays on the CVC field after a valid
                    // code.
                    if (cvvError == null && showPostalCode) postalCodeInput.requestFocus()
                } else {
                    cvvInput.setTextColor(defaultFontColor)
                }
                triggerValidationError(
                    "onPGCCardFormChange", "cvv"
                )
            }

        })
    }

    /**
     * Every postal edit clears any red colour from the last blur and emits a change event. The
     * postal code is not validated locally while typing.
     */
    private fun postalCodeListener() {
        postalCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                postalCodeInput.setTextColor(defaultFontColor)
                triggerValidationError(
                    "onPGCCardFormChange", "postalCode"
                )
            }
        })
    }

    /**
     * Handles border updates, touched-state colouring and blur events for one input. The field
     * string picks the branch.
     */
    private fun setFocusListener(input: EditText, field: String) {
        input.setOnFocusChangeListener { _, hasFocus ->
            // Update focus border colors
            if (hasFocus) {
                updateFieldBorders(input)
            } else {
                // Checks whether one of the four inputs now holds focus. Borders reset only when
                // none does, so moving between fields does not flash every border gray.
                val currentFocused = findFocus()
                val isStillInsideForm = currentFocused is EditText && (currentFocused == cardNumberInput || currentFocused == expiryDateInput || currentFocused == cvvInput || currentFocused == postalCodeInput)
                if (!isStillInsideForm) {
                    updateFieldBorders(
                        null
                    ) // Reset all to default if focus is fully outside the form
                }
            }

            // Each branch marks its field touched on the first blur. After that, both focus gain
            // and focus loss recolour the field from its validator result.
            when (field) {
                "pan" -> {
                    if (!hasFocus) panTouched = true
                    if (panTouched) {
                        val cardNumber = cardNumberInput.text.toString()
                        val cardError = CardFormValidator.validateCardNumber(cardNumber)
                        // A single digit is never shown red, even when the validator rejects it.
                        cardNumberInput.setTextColor(if (cardError != null && cardNumber.length > 1) Color.RED else defaultFontColor)
                    }
                }

                "expiryDate" -> {
                    if (!hasFocus) expiryTouched = true
                    if (expiryTouched) {
                        val (expiryMonth, expiryYear) = parseExpiryDate()
                        val yearError = CardFormValidator.validateExpiryYear(
                            expiryYear, expiryMonth
                        )
                        expiryDateInput.setTextColor(if (yearError != null && expiryDateInput.text.length > 0) Color.RED else defaultFontColor)
                    }
                }

                "cvv" -> {
                    if (!hasFocus) cvvTouched = true
                    if (cvvTouched) {
                        val cardNumber = cardNumberInput.text.toString()
                        val cvv = cvvInput.text.toString()
                        val cvvError = CardFormValidator.validateCVV(
                            cvv, cardNumber
                        )
                        cvvInput.setTextColor(if (cvvError != null && cvvInput.text.length > 0) Color.RED else defaultFontColor)
                    }
                }

                "postalCode" -> {
                    if (!hasFocus) postalCodeTouched = true
                    if (postalCodeTouched) {
                        val postalCode = postalCodeInput.text.toString()
                        val postalError = CardFormValidator.validatePostalCode(
                            postalCode, postalCodeFormat
                        )
                        postalCodeInput.setTextColor(if (postalError != null && postalCode.isNotEmpty()) Color.RED else defaultFontColor)
                    }
                }
            }
            // Only focus loss emits "onPGCCardFormBlur". Gaining focus changes borders and colours
            // only.
            if (!hasFocus) {
                triggerValidationError(
                    "onPGCCardFormBlur", field
                )
            }
        }
    }

    /**
     * Groups the card number into spaced blocks, updates the brand-dependent limits and the icon,
     * and emits a change event for "pan".
     */
    fun setupCardFormattingListeners() {
        cardNumberInput.addTextChangedListener(object : TextWatcher {
            private var isFormatting = false
            private var deletingSpace = false
            private var cursorPosition = 0

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Records whether a single-character delete removed a space, and where it
                // happened.
                if (s != null && count == 1 && after == 0) {
                    if (s[start] == ' ') {
                        deletingSpace = true
                        cursorPosition = start
                    } else {
                        deletingSpace = false
                    }
                } else {
                    deletingSpace = false
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // isFormatting stops the re-entry caused by the in-place deletes below. The setText
            // branch detaches this watcher instead.
            override fun afterTextChanged(s: Editable?) {
                if (isFormatting || s == null) return

                // Only spaces are stripped. The numeric input type and the length filter limit
                // what else can arrive.
                val digitsOnly = s.toString().replace(" ", "")
                isFormatting = true

                val formatted = formatCardNumber(
                    digitsOnly
                )
                val cardType = CardFormValidator.detectCardType(digitsOnly)
                val maxLength = (cardType ?: getDefaultCardType()).validLengths.max()

                // When the only difference is trailing whitespace, characters are removed from the
                // end in place, which keeps the cursor. Otherwise the text is replaced with the
                // cursor at the end.
                if (s.toString() != formatted) {
                    if (s.toString().trimEnd() == formatted) {
                        while (s.length > formatted.length) {
                            s.delete(s.length - 1, s.length)
                        }
                    } else {
                        // The watcher is removed around setText so the replacement does not
                        // trigger formatting again.
                        cardNumberInput.removeTextChangedListener(this)
                        cardNumberInput.setText(formatted)
                        cardNumberInput.setSelection(formatted.length)
                        cardNumberInput.addTextChangedListener(this)
                    }
                }
                isFormatting = false
                // Runs after formatting so the colour check sees the final digit string.
                CardErrorSelection(digitsOnly)
                triggerValidationError(
                    "onPGCCardFormChange", "pan"
                )
            }
        })
    }

    /**
     * Flags the number red only at the detected type's maximum length, when it then fails
     * validation. Shorter input stays in the default colour.
     */
    fun CardErrorSelection(digitsOnly: String) {
        val cardType = CardFormValidator.detectCardType(digitsOnly)
        val maxLength = (cardType ?: getDefaultCardType()).validLengths.max()

        if (digitsOnly.length == maxLength) {
            val cardError = CardFormValidator.validateCardNumber(digitsOnly)
            cardNumberInput.setTextColor(if (cardError != null) Color.RED else defaultFontColor)
        } else {
            cardNumberInput.setTextColor(defaultFontColor)
        }
    }

    /**
     * Besides returning the spaced number, each call updates the CVC and number length filters and
     * the icon for the detected type.
     */
    fun formatCardNumber(input: String): String {
        val cleaned = input.replace(" ", "")
        val cardType = CardFormValidator.detectCardType(cleaned) ?: getDefaultCardType()
        updateCvvLengthForCard(cardType)
        updateLengthForCardInput(cardType)

        // Icon names are matched as-is, while the spacing lookup below lowercases the name first.
        // Unmatched names show the default card image.
        val iconResId = when (cardType.name) {
            "visa" -> R.drawable.card_visa
            "mastercard" -> R.drawable.card_mastercard
            "amex" -> R.drawable.card_amex
            "discover" -> R.drawable.card_discover
            "diners" -> R.drawable.card_diners
            "jcb" -> R.drawable.card_jcb
            else -> R.drawable.card_default
        }
        setCardIcon(iconResId)

        val sb = StringBuilder()
        // Spaces go after these digit counts. Example: "378282246310005" as amex becomes "3782
        // 822463 10005", and "4111111111111111" becomes "4111 1111 1111 1111".
        val spacingIndices = when (cardType.name?.lowercase()) {
            "amex", "diners" -> listOf(4, 10)
            else -> listOf(4, 8, 12, 16)
        }

        cleaned.forEachIndexed { i, c ->
            sb.append(c)
            // The length check keeps a space from being added after the last digit, so "4111" does
            // not become "4111 ".
            if (i + 1 in spacingIndices && i + 1 < cleaned.length) {
                sb.append(" ")
            }
        }
        return sb.toString()
    }

    /**
     * A touch-down outside the focused input's on-screen rectangle hides the keyboard and clears
     * focus.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val focusedView = findFocus()
            if (focusedView is EditText) {
                val outRect = Rect()
                // Raw screen coordinates are compared with the global visible rectangle, so nested
                // scrolling or offsets inside the form do not matter.
                focusedView.getGlobalVisibleRect(outRect)
                if (!outRect.contains(
                        ev.rawX.toInt(), ev.rawY.toInt()
                    )
                ) {
                    hideKeyboard(
                        focusedView
                    )
                }
            }
        }
        // The event is never consumed here, so the touched child still receives the tap and can
        // take focus.
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Hides the soft keyboard for the given view's window, then clears focus and resets all
     * borders.
     */
    fun hideKeyboard(view: View) {
        val imm = context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.hideSoftInputFromWindow(
            view.windowToken, 0
        )
        // Clearing focus fires the focused field's listener, so a blur event and touched-state
        // colouring follow.
        findFocus()?.clearFocus()
        updateFieldBorders(null)
    }

    /**
     * Any value other than 2 or 4 becomes 4. Existing expiry text is not reformatted here.
     */
    fun setYearLength(length: Int) {
        val validLength = if (length == 2 || length == 4) length else 4
        yearLength = validLength
        // Three extra characters cover "MM/": a 4-digit year allows 7 characters as in "12/2025",
        // and a 2-digit year allows 5 as in "12/25".
        val maxLength = yearLength + 3
        expiryDateInput?.filters = arrayOf<InputFilter>(
            InputFilter.LengthFilter(maxLength)
        )
        if (yearLength == 2) {
            expiryDateInput.hint = "MM / YY"
        } else {
            expiryDateInput.hint = "MM / YYYY"
        }
    }

    /**
     * Called from the showPostalCode setter. The layout request also posts the manual measure pass
     * below.
     */
    private fun postalCodeToggle() {
        postalWrapper.visibility = if (showPostalCode) VISIBLE else GONE
        requestLayout()
    }

    /**
     * The result is truncated, not rounded. Example: at density 2.75, 6 dp gives 16.5, stored as
     * 16.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    fun setCardIcon(drawableResId: Int) {
        cardImageView.setImageResource(drawableResId)
    }

    /**
     * Does nothing while fontFamily is null. Otherwise one typeface is applied to all four inputs.
     */
    fun applyFontFamily() {
        val name = fontFamily ?: return
        val views = listOf(
            cardNumberInput, expiryDateInput, cvvInput, postalCodeInput
        )
        val extensions = listOf(
            ".otf", ".ttf"
        )
        var typeface: Typeface? = null
        // Tries "fonts/<name>.otf" and then "fonts/<name>.ttf" in the app assets. createFromAsset
        // throws for a missing file, and that exception is swallowed so the next extension is
        // tried.
        for (ext in extensions) {
            try {
                typeface = Typeface.createFromAsset(context.assets, "fonts/$name$ext")
                if (typeface != null) break
            } catch (_: Exception) {}
        }
        // If no bundled font is found, fall back to a system font family of that name
        if (typeface == null) {
            typeface = Typeface.create(
                name, Typeface.NORMAL
            )
        }
        // Font size and colour set elsewhere are kept, because only the typeface changes.
        views.forEach { it.typeface = typeface }
    }

    /**
     * Returns (month, four-digit year) only when the text matches the configured year length.
     * "12/25" with yearLength 2 gives ("12","2025"), and "12/2025" with yearLength 4 gives
     * ("12","2025"). Anything else, including partial input, gives ("","").
     */
    fun parseExpiryDate(): Pair<String, String> {
        val parts = expiryDateInput.text.toString().trim().split("/")
        if (parts.size != 2) return Pair(
            "", ""
        )
        val month = parts[0]
        val year = parts[1]
        return when {
            // Two-digit years are always placed in the 2000s by prefixing "20".
            month.length == 2 && yearLength == 2 && year.length == 2 -> Pair(
                month, "20$year"
            )

            month.length == 2 && yearLength == 4 && year.length == 4 -> Pair(
                month, year
            )

            else -> Pair("", "")
        }
    }

    /**
     * After the normal request, a measure and layout pass is posted at the current bounds: exact
     * width, and height at most the current height. This lets children re-arrange even if no
     * parent pass follows.
     */
    override fun requestLayout() {
        super.requestLayout()
        // The post runs on the next main-thread turn. width and height are read then, not when the
        // layout was requested.
        post {
            measure(
                MeasureSpec.makeMeasureSpec(
                    width, MeasureSpec.EXACTLY
                ), MeasureSpec.makeMeasureSpec(
                    height, MeasureSpec.AT_MOST
                )
            )
            layout(
                left, top, right, bottom
            )
        }
    }
}
