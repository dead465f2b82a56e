package com.example.iou

import co.paralleluniverse.fibers.Suspendable
import com.google.common.collect.ImmutableList
import net.corda.core.contracts.Amount
import net.corda.core.contracts.Command
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker
import java.time.Instant
import java.util.Currency
import java.util.UUID

// ******************
// * Initiator Flow *
// ******************
@InitiatingFlow
@StartableByRPC
class IOUIssueInitiatorFlow(private val iouValue: Amount<Currency>,
                            private val owner: Party,
                            externalId : String) : FlowLogic<Unit>() {
    /**
     * Fixed when the flow is constructed; the transfer flow later finds this IOU by the caller's
     * externalId, not the random UUID.
     */
    private val identifier : UniqueIdentifier = UniqueIdentifier(externalId, UUID.randomUUID())

    @Suspendable
    override fun call() {
        /** Obtain a reference to the notary we wish to use:
         *  the first notary on the network is taken.
         */
        val notary = serviceHub.networkMapCache.notaryIdentities[0]

        /** Stage 1.
         * Generate an unsigned transaction.
         */
        val iouState = IOU(ourIdentity, owner, iouValue, identifier)
        // The biz_circle_id is fresh per call, so no two issue commands share one. The timestamp is
        // ISO-8601 text of the initiator's clock at build time; it travels only inside the command.
        val issueCommand = IOUContract.IssueIOU(iou = iouState, biz_circle_id = UUID.randomUUID().toString(), timestamp = Instant.now().toString())

        // Both keys are required signers, so the transaction is invalid until the owner signs too.
        val txCommand = Command(
                issueCommand,
                ImmutableList.of(ourIdentity.owningKey, this.owner.owningKey))
        val txBuilder = TransactionBuilder(notary)
                .addOutputState(iouState, IOUContract.IOU_CONTRACT_ID)
                .addCommand(txCommand)

        /** Stage 2.
         * Verify and sign it with our KeyPair.
         */
        txBuilder.verify(serviceHub)
        // CollectSignaturesFlow expects our signature to be present already.
        val ptx = serviceHub.signInitialTransaction(txBuilder)


        /** Stage 3.
         * Send the state to the counterparty, and receive it back with their signature.
         */
        val otherPartySession = initiateFlow(owner)
        val stx = subFlow(CollectSignaturesFlow(ptx, ImmutableList.of(otherPartySession), CollectSignaturesFlow.tracker()))


        /** Stage 4.
         * Notarise and record the transaction in both parties' vaults.
         */
        subFlow(FinalityFlow(stx))
    }
    override val progressTracker = ProgressTracker()
}
