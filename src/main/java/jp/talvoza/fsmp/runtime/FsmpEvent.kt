/*
 * The closed set of runtime events carried by the event bus; because it is sealed, a when over it
 * can cover every case without an else.
 */
package jp.talvoza.fsmp.runtime

import jp.talvoza.fsmp.anchor.Boundary
import jp.talvoza.fsmp.error.FsmpError
import jp.talvoza.fsmp.pipeline.TransferPlan

sealed interface FsmpEvent {
    data class TransferPlanned(val plan: TransferPlan) : FsmpEvent
    data class BoundaryDetected(val boundary: Boundary) : FsmpEvent
    data class PeerStateChanged(val peerId: String, val state: String) : FsmpEvent
    data class ErrorOccurred(val error: FsmpError) : FsmpEvent
}
