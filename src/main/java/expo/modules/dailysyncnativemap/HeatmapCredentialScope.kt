/*
 * Reads the identity and entitlements out of the middle dot-separated segment of a token and
 * compares two tokens by them. parse yields null for anything malformed, and isRenewal treats a
 * null on either side as not a renewal.
 */
package expo.modules.dailysyncnativemap

import android.util.Base64
import org.json.JSONObject

/** The identity and entitlements carried in a credential token's payload. */
data class HeatmapCredentialScope(
    val user: String,
    val scope: String,
    val range: String,
    val advanced: Boolean,
) {
    companion object {
        /**
         * Any exception, such as bad Base64 or JSON, ends in null through the catch, and each
         * early return also yields null.
         */
        private fun parse(token: String): HeatmapCredentialScope? = try {
            val parts = token.split('.')
            if (parts.size != 3) {
                null
            } else {
                val raw = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
                val user = raw.opt("sub") as? String ?: return null
                val scope = raw.opt("scope") as? String ?: return null
                val entitlements = raw.optJSONObject("entitlements") ?: return null
                val range = entitlements.opt("heatmapRange") as? String ?: return null
                // Only a JSON boolean is accepted, so a string such as "true" rejects the token.
                val advanced = when (val value = entitlements.opt("advancedVisualizations")) {
                    is Boolean -> value
                    else -> return null
                }
                if (user.isEmpty() || scope.isEmpty() || range.isEmpty()) {
                    null
                } else {
                    HeatmapCredentialScope(user, scope, range, advanced)
                }
            }
        } catch (_: Throwable) {
            null
        }

        /** True when both tokens parse and carry the same user, scope and entitlements. */
        fun isRenewal(previous: String, next: String): Boolean {
            val previousScope = parse(previous)
            val nextScope = parse(next)
            // Data-class equality compares all four fields, and two unparseable tokens give false.
            return previousScope != null && previousScope == nextScope
        }
    }
}
