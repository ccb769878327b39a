// Stand-in for the app's content server, which can't be had here: a small HTTP server on 127.0.0.1 (a free port)
// that serves the contents list, an item's pre-result and a result computed from the birthdays sent, from contents.json
// beside this file. Started by the tests and the start run, which point Prefix.contentsServerUrl at it.
package contentserver

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

object ContentServer {
    private val items: JSONArray by lazy { JSONArray(File("stubs/contentserver/contents.json").readText()) }

    /** Starts the server; returns its base URL. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = when (exchange.requestURI.path) {
                "/contents" -> JSONArray((0 until items.length()).map { JSONObject(items.getJSONObject(it).toString()).apply { remove("subMenus") } }).toString()
                "/preResult" -> preResult(item(query["itemcd"])).toString()
                "/result" -> result(item(query["itemcd"]), query["birthday"] ?: "", query["targetBirthday"] ?: "").toString()
                else -> "<html><body>AD</body></html>"
            }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun item(itemcd: String?): JSONObject = (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("itemcd") == itemcd }

    private fun subMenus(item: JSONObject): List<JSONObject> = item.getJSONArray("subMenus").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    /** Each sub menu's title, open from today plus its openedIn days. */
    private fun preResult(item: JSONObject) = JSONArray(subMenus(item).map {
        JSONObject().put("itemcd", item.getString("itemcd")).put("subMenuTitle", it.getString("subMenuTitle"))
                .put("openedAt", LocalDate.now().plusDays(it.getLong("openedIn")).toString())
    })

    /** The motif pair "a_b" (each 1 to 3) of a birthday's digit sum; "" without a birthday. */
    private fun motif(birthday: String): String = birthday.sumOf { it.digitToInt() }.let { if (birthday == "") "" else "${it % 3 + 1}_${it / 3 % 3 + 1}" }

    /** The sub menus with the cards drawn from the user's birthday, and the motifs of both birthdays. */
    private fun result(item: JSONObject, birthday: String, targetBirthday: String): JSONObject {
        val itemcd = item.getString("itemcd")
        val sum = birthday.sumOf { it.digitToInt() }
        val rows = subMenus(item).mapIndexed { index, it ->
            JSONObject().put("id", index).put("itemcd", itemcd).put("title", it.getString("subMenuTitle")).put("body", it.getString("body"))
                    .put("cardId", if (item.optBoolean("cards")) ((sum + index) % 3 + 1).toString() else "")
        }
        return JSONObject().put("subMenus", JSONArray(rows))
                .put("image", JSONObject().put("itemcd", itemcd).put("motifDataMe", motif(birthday)).put("motifDataYou", motif(targetBirthday)))
    }
}
