/*
 * Result of asking for a pairing code: the code when ok, else a message.
 */
package store.televizia.app

class PairStart(val ok: Boolean, val code: String = "", val message: String = "")
