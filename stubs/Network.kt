// Stand-in for the Corda node, which can't run on Java 17: a MockServices per party with a vault over its
// transactions, a non-validating notary, and each flow on a thread, talking to its responders' threads.
package stubs

import net.corda.core.contracts.*
import net.corda.core.crypto.*
import net.corda.core.flows.*
import net.corda.core.identity.*
import net.corda.core.internal.FlowStateMachine
import net.corda.core.node.services.*
import net.corda.core.node.services.vault.QueryCriteria.LinearStateQueryCriteria
import net.corda.core.serialization.*
import net.corda.core.utilities.UntrustworthyData
import net.corda.node.internal.cordapp.CordappProviderImpl
import net.corda.node.services.FinalityHandler
import net.corda.node.services.transactions.NonValidatingNotaryFlow
import net.corda.testing.core.TestIdentity
import net.corda.testing.node.MockServices
import net.corda.testing.node.makeTestIdentityService
import org.slf4j.LoggerFactory
import java.lang.reflect.*
import java.util.concurrent.*
import kotlin.concurrent.thread

inline fun <reified T> proxy(crossinline answer: (Method, Array<Any?>) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m, a ?: arrayOf()) } as T

/** Nodes by organisation name; the last one is the notary. */
class Network(vararg names: String) {
    private val ids = names.map { TestIdentity(CordaX500Name(it, "London", "GB")) }
    private val identityService = makeTestIdentityService(*ids.map { it.identity }.toTypedArray())
    val nodes = ids.associate { it.name.organisation to Node(it) }
    val notary = ids.last().party
    private val threads = ConcurrentLinkedQueue<Thread>()

    private val notaryService = object : TrustedAuthorityNotaryService() {
        private val spentBy = HashMap<StateRef, SecureHash>()
        override val services get() = nodes.getValue(notary.name.organisation)
        override val notaryIdentityKey get() = notary.owningKey
        override fun start() {}
        override fun stop() {}
        override fun createServiceFlow(otherPartySession: FlowSession) = NonValidatingNotaryFlow(otherPartySession, this)
        override val uniquenessProvider = object : UniquenessProvider {
            override fun commit(states: List<StateRef>, txId: SecureHash, callerIdentity: Party) = synchronized(spentBy) {
                val spent = states.filter { it in spentBy }
                if (spent.isNotEmpty()) throw NotaryInternalException(NotaryError.Conflict(txId,
                        spent.associate { it to StateConsumptionDetails(spentBy.getValue(it).sha256()) }))
                states.forEach { spentBy[it] = txId }
            }
        }
    }

    /** Runs [flow] at [node] and waits for it and all its responders; rethrows its failure. */
    fun run(node: Node, flow: FlowLogic<*>) {
        var failure: Throwable? = null
        node.launch(flow, null) { failure = it }
        while (true) (threads.poll() ?: break).join()
        failure?.let { throw it }
    }

    class Session(override val counterparty: Party) : FlowSession() {
        val inbox = LinkedBlockingQueue<Any>()
        lateinit var peer: Session
        /**
         * Throws NotImplementedError in this stub, unlike Corda's FlowSession, which returns the
         * counterparty's FlowInfo.
         */
        override fun getCounterpartyFlowInfo(maySkipCheckpoint: Boolean) = TODO()
        override fun getCounterpartyFlowInfo() = TODO()
        override fun <R : Any> sendAndReceive(receiveType: Class<R>, payload: Any, maySkipCheckpoint: Boolean) =
                send(payload).let { receive(receiveType) }
        override fun <R : Any> sendAndReceive(receiveType: Class<R>, payload: Any) = sendAndReceive(receiveType, payload, false)
        override fun <R : Any> receive(receiveType: Class<R>, maySkipCheckpoint: Boolean) = inbox.take().let {
            if (it is Throwable) throw it // the counterparty's FlowException, or its end
            UntrustworthyData(receiveType.cast((it as SerializedBytes<Any>).deserialize()))
        }
        override fun <R : Any> receive(receiveType: Class<R>) = receive(receiveType, false)
        override fun send(payload: Any, maySkipCheckpoint: Boolean) = peer.inbox.put(payload.serialize())
        override fun send(payload: Any) = send(payload, false)
    }

    inner class Node(val id: TestIdentity) : MockServices(listOf("com.example.iou"), id, identityService) {
        // getNotaryIdentities, isNotary and isValidatingNotary (false)
        override val networkMapCache = proxy<NetworkMapCache> { m, a ->
            if (m.name == "getNotaryIdentities") listOf(notary) else m.name == "isNotary" && a[0] == notary
        }

        // _queryBy: unconsumed (or consumed) states of the asked type, by participants and externalId
        override val vaultService = proxy<VaultService> { _, a ->
            val criteria = a[0] as LinearStateQueryCriteria
            val txs = validatedTransactions.track().snapshot
            val spent = txs.flatMap { it.inputs }.toSet()
            val states = txs.flatMap { it.tx.outRefsOfType<LinearState>() }.filter {
                val state = it.state.data
                (a[3] as Class<*>).isInstance(state) && (criteria.status == Vault.StateStatus.UNCONSUMED) != (it.ref in spent) &&
                        criteria.participants?.all { it in state.participants } ?: true &&
                        criteria.externalId?.contains(state.linearId.externalId) ?: true
            }
            // Whatever vault method is called, the answer is this one page holding every match,
            // with its count as the total. Paging and sorting are ignored, unlike Corda's vault,
            // which honours them.
            Vault.Page(states, listOf(), states.size.toLong(), criteria.status, listOf())
        }

        fun launch(flow: FlowLogic<*>, session: Session?, done: (Throwable?) -> Unit) {
            val sessions = listOfNotNull(session).toMutableList()
            val machine = proxy<FlowStateMachine<Any?>> { m, a ->
                when (m.name) {
                    "getServiceHub" -> this@Node
                    "getOurIdentityAndCert" -> id.identity
                    "getLogger" -> LoggerFactory.getLogger(flow.javaClass)
                    else -> connect(a[0] as Party, a[1] as FlowLogic<*>).also { sessions += it } // initiateFlow
                }
            }
            flow.stateMachine = object : FlowStateMachine<Any?> by machine {
                override fun <T : Any> sendAndReceive(receiveType: Class<T>, otherParty: Party, payload: Any,
                                                      sessionFlow: FlowLogic<*>, retrySend: Boolean, maySkipCheckpoint: Boolean) =
                        sessions.last { it.counterparty == otherParty }.sendAndReceive(receiveType, payload)
            }
            threads += thread {
                val failure = try { flow.call(); null } catch (e: Throwable) { e }
                sessions.forEach { it.peer.inbox.put(failure as? FlowException ?: UnexpectedFlowEndException("${flow.javaClass} ended")) }
                done(failure)
            }
        }

        private fun connect(party: Party, initiator: FlowLogic<*>): Session {
            val ours = Session(party)
            val theirs = Session(id.party)
            ours.peer = theirs
            theirs.peer = ours
            val responder = when (initiator) {
                is FinalityFlow -> FinalityHandler(theirs)
                is NotaryFlow.Client -> notaryService.createServiceFlow(theirs)
                else -> (cordappProvider as CordappProviderImpl).cordapps.flatMap { it.initiatedFlows }
                        .single { it.getAnnotation(InitiatedBy::class.java).value.java == initiator.javaClass }
                        .getConstructor(FlowSession::class.java).newInstance(theirs)
            }
            nodes.getValue(party.name.organisation).launch(responder, theirs) {}
            return ours
        }
    }
}
