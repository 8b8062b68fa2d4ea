/*
 * Keeps the typed expression as one string, appending tokens from the buttons and showing them.
 * equals first compares the expression with the stored PIN and opens the app on a match. Otherwise
 * it passes the expression to evaluate and replaces it with the result, so calculation can
 * continue from there. Fingerprint listening starts on each resume when enabled and is cancelled
 * on pause; the cancellationSignal field links the two.
 */
package com.garnetia.Main

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garnetia.R
import com.garnetia.Utils.SharedPrefUtils
import com.garnetia.Utils.checkVersion
import com.garnetia.Utils.firebaseAnalytics
import java.math.BigDecimal
import java.math.MathContext

/**
 * The camouflage screen (IntroLogo opens it while the calculator is on): a working calculator.
 * Entering the PIN and "=" opens MainActivity; so does a known fingerprint when "fingerprint on
 * calculator" is set and the phone has one enrolled. Anything else is just calculated.
 */
class Calculator : AppCompatActivity() {

    private lateinit var sharedPref: SharedPrefUtils
    private var expression = ""
    private var cancellationSignal: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calculator)
        sharedPref = SharedPrefUtils(this)

        // DIGIT_BUTTONS is ordered 0 to 9, so each button's index is its digit.
        DIGIT_BUTTONS.forEachIndexed { digit, id ->
            findViewById<Button>(id).setOnClickListener { append(digit.toString()) }
        }
        findViewById<Button>(R.id.btnDot).setOnClickListener { append(".") }
        findViewById<Button>(R.id.btnPlus).setOnClickListener { append("+") }
        findViewById<Button>(R.id.btnMinus).setOnClickListener { append("-") }
        findViewById<Button>(R.id.btnMultiply).setOnClickListener { append("×") }
        findViewById<Button>(R.id.btnDivide).setOnClickListener { append("÷") }
        findViewById<Button>(R.id.btnClear).setOnClickListener { expression = ""; showExpression("") }
        // Delete drops the last character. Both clear and delete blank the result line.
        findViewById<Button>(R.id.btnDelete).setOnClickListener { expression = expression.dropLast(1); showExpression("") }
        findViewById<Button>(R.id.btnEquals).setOnClickListener { equals() }
        firebaseAnalytics(this, "calculator_viewed")
    }

    override fun onResume() {
        super.onResume()
        if (sharedPref.fingerprintOnCalculator) fingerprintAuth()
    }

    override fun onPause() {
        cancellationSignal?.cancel()
        cancellationSignal = null
        super.onPause()
    }

    private fun append(token: String) {
        expression += token
        showExpression("")
    }

    private fun showExpression(result: String) {
        findViewById<TextView>(R.id.expression).text = expression
        findViewById<TextView>(R.id.result).text = result
    }

    private fun equals() {
        // The PIN check runs before evaluation, so typing the PIN and pressing equals opens the
        // app instead of showing the number. An empty PIN never matches, because the expression
        // must be non-empty.
        if (expression.isNotEmpty() && expression == sharedPref.pin) {
            openApp()
            return
        }
        val result = evaluate(expression)
        // On an error the expression resets to empty while the screen shows the error text. On
        // success the result becomes the new starting point: for example, "12+3×4" leaves "24".
        expression = result ?: ""
        showExpression(result ?: getString(R.string.calculator_error))
    }

    private fun openApp() {
        firebaseAnalytics(this, "calculator_unlocked")
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the calculator from the back stack, so pressing back in MainActivity
        // does not return to it.
        finish()
    }

    private fun fingerprintAuth() {
        // FingerprintManager needs API 23. Missing hardware, an unsecured lock screen or no
        // enrolled finger each skip listening silently.
        if (!checkVersion(Build.VERSION_CODES.M)) return
        val fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager? ?: return
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        try {
            if (!fingerprintManager.isHardwareDetected || !keyguardManager.isKeyguardSecure || !fingerprintManager.hasEnrolledFingerprints()) return
            cancellationSignal = CancellationSignal()
            // Only success is handled; failed reads and errors leave the calculator as it is.
            fingerprintManager.authenticate(null, cancellationSignal, 0, object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                    cancellationSignal = null
                    openApp()
                }
            }, null)
        } catch (_: Exception) {
        }
    }

    companion object {
        private val DIGIT_BUTTONS = listOf(
            R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9
        )

        /** "12+3×4" → "24"; × and ÷ before + and -; null when the expression is incomplete or divides by 0. */
        fun evaluate(expression: String): String? {
            // Splits between a number and an operator and after every operator, keeping the
            // operators as tokens. For example, "12+3×4" gives [12, +, 3, ×, 4] and "-5" gives [-,
            // 5].
            val tokens = Regex("(?<=\\d|\\.)(?=[+\\-×÷])|(?<=[+\\-×÷])").split(expression).filter { it.isNotEmpty() }
            if (tokens.isEmpty()) return null
            val terms = ArrayList<BigDecimal>()
            var sign = BigDecimal.ONE
            var index = 0
            try {
                // A leading minus negates the first number.
                if (tokens[0] == "-") { sign = BigDecimal.ONE.negate(); index = 1 }
                // A lone "-" leaves no token at index 1, so this throws and the catch returns
                // null.
                var current = BigDecimal(tokens[index]).multiply(sign)
                index++
                while (index < tokens.size) {
                    val operator = tokens[index]
                    // A trailing operator leaves no tokens[index + 1], and two operators in a row
                    // make BigDecimal parse an operator, as in "5×-2". Both cases throw and return
                    // null.
                    val number = BigDecimal(tokens[index + 1])
                    // × and ÷ fold into the running term at once, while + or - closes the term and
                    // starts a new one. For example, 12+3×4 yields terms 12 and 12, which sum to
                    // 24. Division uses DECIMAL64, 16 significant digits, so 1÷3 gives
                    // 0.3333333333333333. Dividing by zero throws and returns null.
                    when (operator) {
                        "×" -> current = current.multiply(number)
                        "÷" -> current = current.divide(number, MathContext.DECIMAL64)
                        else -> { terms.add(current); current = if (operator == "-") number.negate() else number }
                    }
                    index += 2
                }
                terms.add(current)
            } catch (_: Exception) {
                return null
            }
            val sum = terms.fold(BigDecimal.ZERO) { total, term -> total.add(term) }
            // Rounds to 16 digits, drops trailing zeros and avoids exponent form: 2.50 becomes
            // "2.5", and 100, which stripTrailingZeros turns into 1E+2, prints as "100".
            return sum.round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString()
        }
    }
}
