/*
 * Example: Dashboard runs a few instructions (push 17, push 5, add, push 4, remainder, pop the
 * result), then an unknown one, which it hands back.
 */
package example

import com.stripe.cots.aidlservice.Dashboard

fun main() {
    val dashboard = Dashboard()
    fun run(instruction: Int, operand: Int? = null) {
        operand?.let { dashboard.intOperand = it }
        println("execute($instruction${operand?.let { ", intOperand=$it" } ?: ""}) -> ${dashboard.execute(instruction)}")
    }
    run(8, 17)
    run(8, 5)
    run(42)
    run(26)
    run(11)
    run(24)
    println("result: ${dashboard.intResult}")
    println("unknown instruction: execute(99) -> ${dashboard.execute(99)}")
}
