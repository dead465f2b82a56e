// Stand-in for the Corda node shell: PartyA, PartyB, PartyC and a Notary, one command a line from
// standard input: "<party> flow start <flow> <name>: <value>, ..." or "<party> run vaultQuery".
package stubs

import com.example.iou.IOU
import net.corda.core.contracts.Amount
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria.LinearStateQueryCriteria
import net.corda.testing.internal.setGlobalSerialization
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    setGlobalSerialization(true)
    val network = Network("PartyA", "PartyB", "PartyC", "Notary")
    val node = { name: String -> network.nodes[name] ?: throw IllegalArgumentException("no party $name") }
    for (line in generateSequence(::readLine).filter { it.isNotBlank() }) try {
        val (name, flowName, argText) = Regex("\\s*(\\w+) (?:run vaultQuery|flow start (\\w+)(.*))").matchEntire(line)?.destructured
                ?: throw IllegalArgumentException("expected '<party> flow start <flow> <arguments>' or '<party> run vaultQuery'")
        if (flowName.isEmpty()) {
            // Lists only the IOUs this party takes part in, as text. Corda's shell instead
            // requires a contractStateType argument to run vaultQuery.
            val ious = node(name).vaultService.queryBy<IOU>(LinearStateQueryCriteria(participants = listOf(node(name).id.party))).states
            println("$name holds ${ious.size} IOU(s)")
            for (iou in ious.map { it.state.data }) println("  ${iou.linearId.externalId}: ${iou.amt}, " +
                    "issuer ${iou.issuer.name.organisation}, owner ${iou.owner.name.organisation}")
        } else {
            val values = argText.split(",").associate { it.substringBefore(":").trim() to it.substringAfter(":").trim() }
            val constructor = Class.forName("com.example.iou.$flowName").constructors.single()
            network.run(node(name), constructor.newInstance(*constructor.parameters.map {
                val value = values[it.name] ?: throw IllegalArgumentException("missing argument ${it.name}")
                when (it.type) {
                    Party::class.java -> node(value).id.party
                    Amount::class.java -> Amount.parseCurrency(value)
                    else -> value
                }
            }.toTypedArray()) as FlowLogic<*>)
            println("Flow $flowName completed")
        }
    } catch (e: Exception) {
        println(if (e is ClassNotFoundException) "Error: no flow ${e.message}" else "Error: ${e.message}")
    }
    exitProcess(0) // the stand-in leaves worker threads behind
}
