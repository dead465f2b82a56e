package com.example.iou

import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.CordaX500Name
import net.corda.finance.DOLLARS
import net.corda.testing.core.SerializationEnvironmentRule
import net.corda.testing.core.TestIdentity
import net.corda.testing.node.MockServices
import net.corda.testing.node.ledger
import org.junit.Rule
import org.junit.Test

class IOUContractTest {
    @Rule @JvmField val serialization = SerializationEnvironmentRule()
    private val a = TestIdentity(CordaX500Name("PartyA", "London", "GB"))
    private val b = TestIdentity(CordaX500Name("PartyB", "London", "GB"))
    private val c = TestIdentity(CordaX500Name("PartyC", "London", "GB"))
    private val services = MockServices(listOf("com.example.iou"), a)
    private val iou = IOU(a.party, b.party, 5.DOLLARS, UniqueIdentifier("iou-1"))
    private val moved = iou.copy(owner = c.party)
    private val issue = IOUContract.IssueIOU(iou, "circle", "now")
    private val transfer = IOUContract.TransferIOU(iou, c.party, "now", "circle")

    @Test
    fun `issue needs the issuer's and the owner's signatures`() {
        services.ledger {
            transaction {
                output(IOUContract.IOU_CONTRACT_ID, iou)
                tweak {
                    command(a.publicKey, issue)
                    failsWith("the issuer and the owner must both sign")
                }
                command(listOf(a.publicKey, b.publicKey), issue)
                verifies()
            }
        }
    }

    @Test
    fun `transfer keeps the amount and needs the issuer's signature`() {
        services.ledger {
            transaction {
                input(IOUContract.IOU_CONTRACT_ID, iou)
                output(IOUContract.IOU_CONTRACT_ID, moved)
                tweak {
                    command(listOf(b.publicKey, c.publicKey), transfer)
                    failsWith("the old owner, the new owner and the issuer must all sign")
                }
                command(listOf(a.publicKey, b.publicKey, c.publicKey), transfer)
                verifies()
            }
            transaction {
                input(IOUContract.IOU_CONTRACT_ID, iou)
                output(IOUContract.IOU_CONTRACT_ID, moved.copy(amt = 6.DOLLARS))
                command(listOf(a.publicKey, b.publicKey, c.publicKey), transfer)
                failsWith("the issuer, amount and linearId must not change")
            }
        }
    }
}
