/*
 * A ledger state recording that issuer owes owner an amount of currency, tracked across transfers
 * by its linearId, with both parties as participants so both vaults hold it.
 */
package com.example.iou

import net.corda.core.contracts.Amount
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import java.util.Currency

data class IOU(val issuer: Party,
               val owner: Party,
               val amt: Amount<Currency>,
               override val linearId: UniqueIdentifier) : LinearState {
    override val participants: List<AbstractParty> get() = listOf(issuer, owner)
}
