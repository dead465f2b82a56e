/*
 * Answers IOUIssueInitiatorFlow by running SignTransactionFlow over the session, so this node
 * signs the issue transaction only when checkTransaction accepts it.
 */
package com.example.iou

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.contracts.requireThat
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.transactions.SignedTransaction

// ******************
// * Responder flow *
// ******************
@InitiatedBy(IOUIssueInitiatorFlow::class)
class IOUIssueReceiverFlow(private val otherPartySession: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {


        val signTransactionFlow = object : SignTransactionFlow(otherPartySession, SignTransactionFlow.tracker()) {
            override fun checkTransaction(stx: SignedTransaction) = requireThat {

                // single() throws when there are zero or several outputs, so only one-output
                // proposals pass this line.
                val output = stx.tx.outputs.single().data

                "this must be an IOU transaction" using (output is IOU)
                // The cast is safe after the check above; quantity counts the currency's smallest
                // units, so 100000 is the most accepted.
                val iou = output as IOU

                "the IOU's value can't be too high (limit $10000)" using (iou.amt.quantity <= 100000)
                "the IOU's owner is self" using (iou.owner.owningKey == ourIdentity.owningKey)

            }
        }

        subFlow(signTransactionFlow)
    }
}
