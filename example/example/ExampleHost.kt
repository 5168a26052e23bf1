/*
 * The example host: starts the plugin through Host, replays the method calls of a JSON file (a list
 * of {"method", "arguments"}; -Dcalls=PATH, example/calls.json by default) and prints each reply
 * and each event. It runs under Robolectric, so Maven's test runner starts it (see README).
 */
package example

import android.app.Activity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = Host(activity) { println("  event: $it") }
        val calls = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val arguments = toJava(call.opt("arguments"))
            println("> ${call.getString("method")} $arguments")
            println("  reply: ${host.call(call.getString("method"), arguments)}")
        }
    }

    /** JSON objects become java.util.HashMap, as the engine's codec delivers arguments. */
    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().apply { value.keys().forEach { put(it, toJava(value.get(it))) } }
        is JSONArray -> ArrayList<Any?>().apply { for (i in 0 until value.length()) add(toJava(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }
}
