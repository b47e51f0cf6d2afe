/*
 * Stand-in for the engine's servers: a folder on this machine, named by the system property
 * qmail.network.dir. It holds
 *   lockers/<CODE>.json                       {"coins":[{"sn":1234,"dn":0,"fracked":false}, ...]}
 *   raida<N>/                                 one folder per server, N = 0 until SERVER_COUNT - 1;
 *                                             a server whose folder holds a file named "down" is unreachable
 *   raida<N>/mailboxes/<address>/<guid>.json  a message waiting for <address> on that server
 * Without the property every network operation fails with network/transport_unavailable.
 */
package global.cloudcoin.qmail.enginestub

import java.io.File
import org.json.JSONObject

internal class EngineNetwork(private val root: File) {

    fun locker(code: String): File = File(File(root, "lockers"), "$code.json")

    fun server(id: Int): File = File(root, "raida$id")

    fun reachable(id: Int): Boolean = !File(server(id), "down").exists()

    fun mailbox(id: Int, address: String): File = File(File(server(id), "mailboxes"), address)

    /** Stores [message] in [address]'s mailbox on every reachable server; returns how many took it. */
    fun deliver(address: String, guid: String, message: JSONObject): Int =
        (0 until SERVER_COUNT).count { id ->
            reachable(id) && File(mailbox(id, address).apply { mkdirs() }, "$guid.json")
                .runCatching { writeText(message.toString()) }.isSuccess
        }

    /** Reads and removes the coins of a locker; null when there is no such locker. */
    fun takeLocker(code: String): List<Coin>? {
        val file = locker(code)
        if (!file.isFile) return null
        val coins = JSONObject(file.readText()).getJSONArray("coins")
        file.delete()
        return List(coins.length()) { Coin.fromJson(coins.getJSONObject(it)) }
    }

    fun putLocker(code: String, coins: List<Coin>) {
        val file = locker(code)
        file.parentFile?.mkdirs()
        file.writeText(JSONObject().put("coins", Coin.toJson(coins)).toString())
    }

    companion object {
        const val SERVER_COUNT = 25

        /** The network named by qmail.network.dir, or null when none is set. */
        fun fromSystemProperty(): EngineNetwork? =
            System.getProperty("qmail.network.dir")?.takeIf { it.isNotBlank() }?.let { EngineNetwork(File(it)) }
    }
}

/** A coin: serial number and denomination code; its value is 10^dn CC. */
internal data class Coin(val sn: Long, val dn: Int, val fracked: Boolean = false) {
    val value: Double get() = Math.pow(10.0, dn.toDouble())

    fun toJson(): JSONObject = JSONObject().put("sn", sn).put("dn", dn).put("fracked", fracked)

    companion object {
        fun fromJson(json: JSONObject) = Coin(json.getLong("sn"), json.optInt("dn", 0), json.optBoolean("fracked", false))

        fun toJson(coins: List<Coin>) = org.json.JSONArray().apply { coins.forEach { put(it.toJson()) } }
    }
}
