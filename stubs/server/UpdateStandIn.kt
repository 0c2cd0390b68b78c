// STAND-IN for the update host's GET /apps/rtve-prep/version.json: it serves the manifest file it is
// given (StandInServer.manifest), read anew on every request; with no file it answers 404.
package com.norvavia.rtveprep.stubs

import com.sun.net.httpserver.HttpExchange

object UpdateStandIn {
    fun handle(exchange: HttpExchange) {
        exchange.requestBody.close()
        val file = StandInServer.manifest
        if (exchange.requestMethod != "GET" || !file.isFile) StandInServer.reply(exchange, 404, """{"error":"not_found"}""")
        else StandInServer.reply(exchange, 200, file.readText())
    }
}
