/*
 * The label this app's phone account is registered under: the app's own label.
 */
package telecom

import android.content.Context

object PhoneAccountLabel {
    fun getLabel(context: Context): CharSequence = context.applicationInfo.loadLabel(context.packageManager)
}
