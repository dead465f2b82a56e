package com.example.iou

import co.paralleluniverse.fibers.Suspendable
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists
import net.corda.core.contracts.Command
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.node.services.Vault
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker
import java.time.Instant
import java.util.Arrays
import java.util.UUID

// ******************
// * Initiator Flow *
// ******************
@InitiatingFlow
@StartableByRPC
class IOUTransferInitiatorFlow(private val iouId: String,
                               private val newOwner: Party) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        /** Obtain a reference to the notary we wish to use:
         *  the first notary on the network is taken.
         */
        val notary = serviceHub.networkMapCache.notaryIdentities[0]

        /** Stage 1. Get old IOU state */
        val criteria = QueryCriteria.LinearStateQueryCriteria(participants = Lists.newArrayList(ourIdentity),
                uuid = null,
                externalId = Arrays.asList(iouId),
                status = Vault.StateStatus.UNCONSUMED)
        // Matches by externalId among unconsumed IOUs we participate in; several IOUs may share
        // one externalId.
        val results = serviceHub.vaultService.queryBy<IOU>(criteria)

        // Raised as a FlowException so the RPC caller receives this message.
        if (results.states.size == 0) {throw   FlowException("unconsumed IOU $iouId is not found")}

        // Reads the first match; the transaction below consumes that same state.
        val iouState = results.states[0].state
        // Issuer, amount and linearId are carried over, so only the owner changes and the state
        // keeps its identity.
        val transferredState = IOU(iouState.data.issuer, newOwner, iouState.data.amt, iouState.data.linearId)
        val transferCommand = IOUContract.TransferIOU(
                iou = iouState.data,
                newOwner = newOwner, timestamp = Instant.now().toString(), biz_circle_id = UUID.randomUUID().toString())

        /** Stage 2.
         * Generate an unsigned transaction.
         */
        val requiredSigners = ImmutableList.of(ourIdentity.owningKey, newOwner.owningKey, iouState.data.issuer.owningKey)
        // Our key, the new owner's and the issuer's must all sign.
        val txCommand = Command(transferCommand, requiredSigners)
        val txBuilder = TransactionBuilder(notary).addInputState(results.states[0]).addOutputState(transferredState, IOUContract.IOU_CONTRACT_ID).addCommand(txCommand)

        /** Step 3. Verify and sign it with our KeyPair. */
        txBuilder.verify(serviceHub)
        val ptx = serviceHub.signInitialTransaction(txBuilder)

        /** Stage 4. Collect signature from lender and borrower, and the new lender.
         */
        val borrowerSession = initiateFlow(iouState.data.issuer)
        // One session per required signer other than ourselves; CollectSignaturesFlow needs each
        // of them.
        val newLenderSession = initiateFlow(newOwner)

        val stx = subFlow(CollectSignaturesFlow(ptx, ImmutableList.of(borrowerSession,newLenderSession), CollectSignaturesFlow.tracker()))


        /** Stage 5. Notarise and record the transaction in all parties' vaults.
        */
        subFlow(FinalityFlow(stx))
    }
    override val progressTracker = ProgressTracker()
}
