/*
 * Outcome of one pairing check: its state, with token and name set only on OK.
 */
package store.televizia.app

class PairResult(
    val state: PairState,
    val token: String? = null,
    val name: String = "",
    val message: String = "",
)
