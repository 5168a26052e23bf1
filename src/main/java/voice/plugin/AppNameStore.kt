/*
 * Keeps the app name the last push payload carried, null when it carried none.
 */
package voice.plugin

object AppNameStore {
    private var appName: String? = null

    fun setAppName(appName: String?) {
        this.appName = appName
    }

    fun getAppName(): String? = appName
}
