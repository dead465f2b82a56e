/*
 * Tests the IOU contract with Corda's ledger DSL, and the issue and transfer flows over a
 * four-node stub network whose last node is the notary. Flow tests start flows with network.run,
 * which rethrows the flow's failure. They then read vaults through ious. JUnit builds a fresh
 * IOUTest, and so a fresh network, for each test.
 */
package com.example.iou

import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FlowException
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria.LinearStateQueryCriteria
import net.corda.finance.DOLLARS
import net.corda.testing.core.SerializationEnvironmentRule
import net.corda.testing.node.ledger
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import stubs.Network

class IOUTest {
    @Rule @JvmField val serialization = SerializationEnvironmentRule(inheritable = true)
    private val network = Network("PartyA", "PartyB", "PartyC", "Notary")
    private val a = network.nodes.getValue("PartyA")
    private val b = network.nodes.getValue("PartyB")
    private val c = network.nodes.getValue("PartyC")
    private val iou = IOU(a.id.party, b.id.party, 5.DOLLARS, UniqueIdentifier("iou-1"))
    private val keys = listOf(a, b, c).map { it.id.publicKey }

    /**
     * The criteria's status defaults to UNCONSUMED, so an IOU a node has transferred drops out of
     * its result.
     */
    private fun ious(node: Network.Node) =
            node.vaultService.queryBy<IOU>(LinearStateQueryCriteria(participants = listOf(node.id.party))).states

    /**
     * Only a FlowException whose message holds the text passes. The AssertionError from fail(), or
     * any other exception, escapes and fails the test.
     */
    private fun fails(message: String, run: () -> Unit) =
            try { run(); fail() } catch (e: FlowException) { assertTrue(e.message!!.contains(message)) }

    @Test
    fun `contract needs the signers' keys and keeps a transfer's amount`() {
        val issue = IOUContract.IssueIOU(iou, "circle", "now")
        val transfer = IOUContract.TransferIOU(iou, c.id.party, "now", "circle")
        a.ledger {
            transaction {
                output(IOUContract.IOU_CONTRACT_ID, iou)
                // Only A's key signs, so the owner's signature is missing. The tweak discards this
                // command afterwards.
                tweak { command(keys[0], issue); failsWith("the issuer and the owner must both sign") }
                command(keys.take(2), issue)
                verifies()
            }
            transaction {
                input(IOUContract.IOU_CONTRACT_ID, iou)
                tweak {
                    // The amount goes from 5 to 6 dollars, so the output copied back to owner B no
                    // longer equals the input.
                    output(IOUContract.IOU_CONTRACT_ID, iou.copy(owner = c.id.party, amt = 6.DOLLARS))
                    command(keys, transfer)
                    failsWith("the issuer, amount and linearId must not change")
                }
                output(IOUContract.IOU_CONTRACT_ID, iou.copy(owner = c.id.party))
                // B and C sign without the issuer A. The expected text is the end of the
                // contract's signer message.
                tweak { command(keys.drop(1), transfer); failsWith("the issuer must all sign") }
                command(keys, transfer)
                verifies()
            }
        }
    }

    @Test
    fun `issue puts the IOU in the issuer's and the owner's vaults`() {
        network.run(a, IOUIssueInitiatorFlow(5.DOLLARS, b.id.party, "iou-1"))
        // Copying in the expected linearId takes it out of the comparison, since the flow makes
        // its own. Issuer, owner and amount must still match.
        for (node in listOf(a, b)) assertEquals(iou, ious(node).single().state.data.copy(linearId = iou.linearId))
    }

    @Test
    fun `transfer moves the IOU to the new owner, notarised, and only once`() {
        // Issues iou-1 from A to B first, so B has something to transfer.
        `issue puts the IOU in the issuer's and the owner's vaults`()
        network.run(b, IOUTransferInitiatorFlow("iou-1", c.id.party))
        val moved = ious(c).single()
        assertEquals(c.id.party, moved.state.data.owner)
        assertTrue(ious(b).isEmpty())
        assertTrue(c.validatedTransactions.getTransaction(moved.ref.txhash)!!.sigs.any { it.by == network.notary.owningKey })
        // B no longer holds the IOU, so a second transfer from B must be refused.
        fails("unconsumed IOU iou-1 is not found") { network.run(b, IOUTransferInitiatorFlow("iou-1", a.id.party)) }
        // C now holds two IOUs with externalId iou-1. Transferring one to B leaves C with 1, so a
        // transfer moves a single state.
        network.run(a, IOUIssueInitiatorFlow(7.DOLLARS, c.id.party, "iou-1"))
        network.run(c, IOUTransferInitiatorFlow("iou-1", b.id.party))
        assertEquals(1, ious(c).size)
    }

    @Test
    fun `unknown IOU and over-limit issue are refused`() {
        fails("unconsumed IOU iou-9 is not found") { network.run(b, IOUTransferInitiatorFlow("iou-9", c.id.party)) }
        // 1001 dollars must be refused by the issue flow, leaving B's vault empty.
        fails("the IOU's value can't be too high") { network.run(a, IOUIssueInitiatorFlow(1001.DOLLARS, b.id.party, "iou-2")) }
        assertTrue(ious(b).isEmpty())
    }
}
