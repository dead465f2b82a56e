/*
 * Validates IOU transactions by the one command they carry. An IssueIOU must create exactly one
 * IOU from no inputs, signed by its issuer and owner. A TransferIOU must turn one IOU into one IOU
 * that differs only in owner, signed by the old owner, the new owner and the issuer. Any other
 * command type throws IllegalArgumentException.
 */
package com.example.iou

import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.requireSingleCommand
import net.corda.core.contracts.requireThat
import net.corda.core.identity.Party
import net.corda.core.transactions.LedgerTransaction

class IOUContract : Contract {
    companion object {
        const val IOU_CONTRACT_ID = "com.example.iou.IOUContract"
    }

    data class IssueIOU(val iou: IOU, val biz_circle_id: String, val timestamp: String) : CommandData
    data class TransferIOU(val iou: IOU, val newOwner: Party, val timestamp: String, val biz_circle_id: String) : CommandData

    override fun verify(tx: LedgerTransaction) {
        // Fails the transaction unless it carries exactly one command of any type.
        val command = tx.commands.requireSingleCommand<CommandData>()
        val value = command.value
        when (value) {
            is IssueIOU -> requireThat {
                "an issue consumes no input and creates one output" using (tx.inputs.isEmpty() && tx.outputs.size == 1)
                // This is null when the single output is some other state type, which the next
                // check rejects.
                val iou = tx.outputsOfType<IOU>().singleOrNull()
                "the output must be an IOU" using (iou != null)
                "the issuer and the owner must both sign" using
                        (command.signers.containsAll(listOf(iou!!.issuer.owningKey, iou.owner.owningKey)))
            }
            is TransferIOU -> requireThat {
                "a transfer consumes one IOU and creates one IOU" using (tx.inputs.size == 1 && tx.outputs.size == 1)
                val old = tx.inputsOfType<IOU>().singleOrNull()
                val new = tx.outputsOfType<IOU>().singleOrNull()
                "the input and the output must be IOUs" using (old != null && new != null)
                "the issuer, amount and linearId must not change" using (new!!.copy(owner = old!!.owner) == old)
                "the output's owner must be the new owner" using (new.owner == value.newOwner)
                "the old owner, the new owner and the issuer must all sign" using
                        (command.signers.containsAll(listOf(old.owner.owningKey, new.owner.owningKey, old.issuer.owningKey)))
            }
            else -> throw IllegalArgumentException("unknown IOU command: $value")
        }
    }
}
