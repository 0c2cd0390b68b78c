// STAND-IN for the licence service's POST /rtve/activate. It checks the request as the app's contract
// (LicenseCode) states it and then always refuses: it knows no code, so it grants nothing.
package com.norvavia.rtveprep.stubs

import com.norvavia.rtveprep.LicenseCode
import com.norvavia.rtveprep.MiniJson
import com.sun.net.httpserver.HttpExchange

object LicenceStandIn {
    /** Every request it has been sent, for tests to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        requests += body
        val request = runCatching { MiniJson.parseObject(body) }.getOrNull()
        val wellFormed = exchange.requestMethod == "POST" && request != null &&
            (request["code"] as? String)?.let(LicenseCode::valid) == true &&
            (request["installationId"] as? String).isNullOrBlank().not() &&
            (request["packageName"] as? String).isNullOrBlank().not()
        if (!wellFormed) StandInServer.reply(exchange, 400, """{"error":"invalid_request"}""")
        else StandInServer.reply(exchange, 404, """{"error":"not_found"}""")
    }
}
