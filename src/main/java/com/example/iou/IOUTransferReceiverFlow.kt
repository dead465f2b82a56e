/*
 * Answers IOUTransferInitiatorFlow on both the issuer's and the new owner's nodes, because that
 * initiator opens a session to each; either node signs only when checkTransaction accepts the
 * proposal.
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
@InitiatedBy(IOUTransferInitiatorFlow::class)
class IOUTransferReceiverFlow(private val otherPartySession: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val signTransactionFlow = object : SignTransactionFlow(otherPartySession, SignTransactionFlow.tracker()) {
            override fun checkTransaction(stx: SignedTransaction) = requireThat {

                val output = stx.tx.outputs.single().data
                "this must be an IOU transaction" using (output is IOU)
                // Besides the single IOU output, the transfer needs exactly one TransferIOU
                // command and one input, and the value must be strictly under 100000 smallest
                // units, so 99999 passes and 100000 fails, unlike the issue check.
                val iou = output as IOU

                "this must be an IOU transfer" using (stx.tx.commands.single().value is IOUContract.TransferIOU)
                "the transfer must consume exactly one IOU" using (stx.tx.inputs.size == 1)
                "the IOU's value can't be too high (limit $1000)" using (iou.amt.quantity < 100000)
                "we must be the IOU's issuer or new owner" using
                        (iou.issuer.owningKey == ourIdentity.owningKey || iou.owner.owningKey == ourIdentity.owningKey)

            }
        }
        subFlow(signTransactionFlow)
    }
}
