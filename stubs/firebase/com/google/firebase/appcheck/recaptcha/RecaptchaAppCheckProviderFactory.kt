// Stand-in for com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory (Firebase is
// not served here): a provider factory bound to a reCAPTCHA site key.
package com.google.firebase.appcheck.recaptcha

import com.google.firebase.appcheck.AppCheckProviderFactory

class RecaptchaAppCheckProviderFactory private constructor(val siteKey: String) : AppCheckProviderFactory {
    companion object {
        @JvmStatic
        fun getInstance(siteKey: String): RecaptchaAppCheckProviderFactory = RecaptchaAppCheckProviderFactory(siteKey)
    }
}
