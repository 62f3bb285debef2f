/*
 * The three outcomes of a pairing check: paired, still waiting, or failed.
 */
package store.televizia.app

enum class PairState { OK, PENDING, ERROR }
