/*
 * Stand-in for the app's servers, which can't be reached from here: the account server
 * (create_account.php: create an account, or look one up with action=check_account), the licence
 * server (license.php: it refuses every key), the analytics API and the FCM token registration.
 * It keeps everything in memory and answers over HTTPS on 127.0.0.1:443 with the certificate in
 * stand-in.p12. The app's URLs stay as written: stubs/hosts maps their host names to 127.0.0.1
 * (-Djdk.net.hosts.file) and the JVM trusts the certificate (-Djavax.net.ssl.trustStore), both set
 * in the pom's surefire argLine.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandInServer {
    /** Created accounts by phone number, with the fields check_account returns. */
    val accounts = ConcurrentHashMap<String, JSONObject>()

    /** Every analytics batch received, in order. */
    val analyticsBatches = CopyOnWriteArrayList<JSONObject>()

    /** Every token registration received, in order. */
    val tokenRegistrations = CopyOnWriteArrayList<JSONObject>()

    /** When not 0, every request is answered with this HTTP status, as a failing server would. */
    @Volatile
    var failStatus = 0

    private val phonePattern = Regex("^07\\d{8}$")
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    fun reset() {
        accounts.clear()
        analyticsBatches.clear()
        tokenRegistrations.clear()
        failStatus = 0
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val served = if (failStatus != 0) null else when (exchange.requestURI.path) {
            "/purchase_license/create_account.php" -> account(JSONObject(body))
            "/license.php" -> JSONObject().put("valid", false)
            "/api/analytics.php" -> JSONObject().put("success", analyticsBatches.add(JSONObject(body)))
            "/api/register_token.php" -> JSONObject().put("success", tokenRegistrations.add(JSONObject(body)))
            else -> null
        }
        val status = if (served != null) 200 else if (failStatus != 0) failStatus else 404
        val answer = served ?: JSONObject().put("success", false).put("error", if (failStatus != 0) "Server error $failStatus" else "Not found")
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun account(request: JSONObject): JSONObject {
        val phone = request.optString("phone")
        if (request.optString("action") == "check_account") {
            val account = accounts[phone] ?: return JSONObject().put("success", true).put("exists", false)
            return JSONObject(account.toString()).put("success", true).put("exists", true)
        }
        val error = when {
            !phonePattern.matches(phone) -> "Invalid phone number: phone number must start with 07 and be 10 digits long"
            !request.optString("reference").all { it.isDigit() } -> "Invalid agent code"
            accounts.containsKey(phone) -> "An account with this phone number already exists"
            else -> null
        }
        if (error != null) return JSONObject().put("success", false).put("error", error)
        accounts[phone] = JSONObject()
            .put("name", request.optString("name"))
            .put("school_name", request.optString("school_name"))
            .put("city", request.optString("city"))
            .put("level", request.optString("level"))
            .put("reference", request.optString("reference"))
        return JSONObject().put("success", true)
    }
}
