// Stand-in for the servers the app calls over HTTPS and that can't be reached here: Firebase Auth
// (identitytoolkit, securetoken), Firestore's REST API, Firebase Storage downloads, and the update
// server. One MockWebServer answers them all as an HTTPS proxy: the JVM's proxy and trust-store
// settings point the app's OkHttp client at it, so no URL in the app changes. Its data comes from
// stand-in/standin.json; the PDFs and the APK are made from that data.
package standin

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject

class FirebaseStandIn private constructor() : Dispatcher() {

    private val server = MockWebServer()
    private lateinit var project: String
    private val accounts = HashMap<String, String>()        // email -> password
    private val idTokens = HashMap<String, String>()        // live ID token -> email
    private val refreshTokens = HashMap<String, String>()   // refresh token -> email
    private val apks = HashMap<String, ByteArray>()

    /** Firestore documents by path ("production_docs/ID"), each as Firestore's typed `fields`. */
    val documents = LinkedHashMap<String, JSONObject>()
    /** Storage objects by their path in the bucket. */
    val objects = HashMap<String, ByteArray>()
    /** What updates.example/app/version.json answers. */
    var versionManifest = JSONObject()
    /** "METHOD host/path" of every request answered since the last reset. */
    val served = ArrayList<String>()

    /** Runs [block] under the lock the server answers under. */
    @Synchronized
    fun <T> edit(block: FirebaseStandIn.() -> T): T = block()

    /** Back to the data file: its accounts, documents, files and update; every token forgotten. */
    @Synchronized
    fun reset() {
        val data = JSONObject(javaClass.getResource("/stand-in/standin.json")!!.readText())
        project = data.getString("project")
        listOf(accounts, idTokens, refreshTokens, apks, documents, objects).forEach { it.clear() }
        served.clear()
        data.getJSONArray("accounts").objects().forEach { accounts[it.getString("email")] = it.getString("password") }
        for (d in data.getJSONArray("production_docs").objects()) {
            val path = d.getString("file_path")
            val pdf = pdf(d.getString("title"), d.getInt("pages"))
            objects[path] = pdf
            val url = "https://firebasestorage.googleapis.com/v0/b/${data.getString("bucket")}/o/" +
                java.net.URLEncoder.encode(path, "UTF-8") + "?alt=media"
            documents["production_docs/${d.getString("id")}"] = JSONObject()
                .put("title", str(d.getString("title")))
                .put("station", str(d.getString("station")))
                .put("file_path", str(path))
                .put("download_url", str(url))
                .put("size", JSONObject().put("integerValue", pdf.size.toString()))
                .put("uploaded_at", JSONObject().put("timestampValue", d.getString("uploaded_at")))
                .put("archived", JSONObject().put("booleanValue", d.getBoolean("archived")))
        }
        val u = data.getJSONObject("update")
        apks[u.getString("apk")] = "stand-in APK ${u.getString("versionName")}".toByteArray()
        versionManifest = JSONObject().put("versionCode", u.getInt("versionCode"))
            .put("versionName", u.getString("versionName")).put("notes", u.getString("notes"))
            .put("url", "https://updates.example/app/${u.getString("apk")}")
    }

    /** Every ID token issued so far goes stale; refresh tokens stay good. */
    @Synchronized
    fun expireIdTokens() = idTokens.clear()

    // A CONNECT through the proxy turns into TLS for the host it names.
    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val host = (request.getHeader(":authority") ?: request.getHeader("Host") ?: "").substringBefore(':')
        val url = "http://stand-in${request.path}".toHttpUrl()
        served += "${request.method} $host${url.encodedPath}"
        val body = request.body.readUtf8()
        return try {
            when (host) {
                "identitytoolkit.googleapis.com" -> signIn(url.encodedPath, JSONObject(body))
                "securetoken.googleapis.com" -> refresh(url.encodedPath, body)
                "firestore.googleapis.com" -> firestore(request, url, body)
                "firebasestorage.googleapis.com" -> download(url.pathSegments)
                "updates.example" -> update(url.pathSegments)
                else -> error(404, "No such host here: $host", "NOT_FOUND")
            }
        } catch (e: Exception) {
            error(400, e.toString(), "INVALID_ARGUMENT")
        }
    }

    // ── Auth ─────────────────────────────────────────────────────────────

    private fun signIn(path: String, req: JSONObject): MockResponse {
        if (path != "/v1/accounts:signInWithPassword") return error(404, "Not found: $path", "NOT_FOUND")
        val email = req.optString("email")
        val known = accounts[email] ?: return error(400, "EMAIL_NOT_FOUND")
        if (known != req.optString("password")) return error(400, "INVALID_PASSWORD")
        val refresh = token()
        refreshTokens[refresh] = email
        return json(JSONObject().put("idToken", issue(email)).put("refreshToken", refresh)
            .put("expiresIn", "3600").put("email", email).put("localId", email.hashCode().toString()))
    }

    private fun refresh(path: String, form: String): MockResponse {
        if (path != "/v1/token") return error(404, "Not found: $path", "NOT_FOUND")
        val params = "http://form/?$form".toHttpUrl()
        if (params.queryParameter("grant_type") != "refresh_token") return error(400, "INVALID_GRANT_TYPE")
        val refresh = params.queryParameter("refresh_token")
        val email = refreshTokens[refresh] ?: return error(400, "INVALID_REFRESH_TOKEN")
        return json(JSONObject().put("id_token", issue(email)).put("refresh_token", refresh)
            .put("expires_in", "3600").put("token_type", "Bearer"))
    }

    /**
     * Tokens here are random hex strings, not the signed JWTs Firebase Auth issues, and they never
     * lapse with time; an ID token stops working only through expireIdTokens() or reset().
     */
    private fun issue(email: String) = token().also { idTokens[it] = email }

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    // ── Firestore ────────────────────────────────────────────────────────

    private fun firestore(request: RecordedRequest, url: HttpUrl, body: String): MockResponse {
        val segs = url.pathSegments
        val root = listOf("v1", "projects", project, "databases", "(default)")
        if (segs.size < 6 || segs.subList(0, 5) != root) return error(404, "Not found: ${segs.joinToString("/")}", "NOT_FOUND")
        val auth = request.getHeader("Authorization")
        val user = auth?.removePrefix("Bearer ")?.let { idTokens[it] }
        if (auth != null && user == null) {
            return error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
        }
        val docPath = segs.drop(6).joinToString("/")
        return when {
            segs[5] == "documents:runQuery" && request.method == "POST" ->
                if (user == null) denied() else runQuery(JSONObject(body))
            segs[5] == "documents:commit" && request.method == "POST" -> commit(JSONObject(body), user != null)
            segs[5] == "documents" && request.method == "PATCH" && docPath.isNotEmpty() -> {
                if (user == null) return denied()
                val mask = url.queryParameterValues("updateMask.fieldPaths").filterNotNull()
                write(docPath, JSONObject(body).getJSONObject("fields"), mask)
                json(docJson(docPath))
            }
            else -> error(404, "Not found: $docPath", "NOT_FOUND")
        }
    }

    private fun runQuery(q: JSONObject): MockResponse {
        val coll = q.getJSONObject("structuredQuery").getJSONArray("from").getJSONObject(0).getString("collectionId")
        val rows = JSONArray()
        // Every document directly in the named collection is returned. Where filters, orderBy and
        // limit in structuredQuery are ignored here, though Firestore applies them.
        documents.keys.filter { it.substringBeforeLast('/') == coll }.forEach {
            rows.put(JSONObject().put("document", docJson(it)).put("readTime", now()))
        }
        if (rows.length() == 0) rows.put(JSONObject().put("readTime", now()))
        return json(rows)
    }

    private fun commit(req: JSONObject, signedIn: Boolean): MockResponse {
        val writes = req.getJSONArray("writes").objects()
        val paths = writes.map { w ->
            path(w.optJSONObject("update")?.getString("name") ?: w.optString("delete").ifEmpty { null }
                ?: w.getJSONObject("transform").getString("document"))
        }
        // Without an ID token, only this device's own push-token documents may be written.
        if (!signedIn && paths.any { !it.startsWith("fcm_tokens/") }) return denied()
        val results = JSONArray()
        for ((w, p) in writes.zip(paths)) {
            when {
                // A write's currentDocument precondition and updateTransforms are ignored here,
                // while Firestore checks and applies them within the commit.
                w.has("update") -> write(p, w.getJSONObject("update").optJSONObject("fields") ?: JSONObject(),
                    w.optJSONObject("updateMask")?.getJSONArray("fieldPaths")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList())
                w.has("delete") -> documents.remove(p)
                else -> for (t in w.getJSONObject("transform").getJSONArray("fieldTransforms").objects()) {
                    val doc = documents.getOrPut(p) { JSONObject() }
                    val values = doc.optJSONObject(t.getString("fieldPath"))?.optJSONObject("arrayValue")
                        ?.optJSONArray("values") ?: JSONArray()
                    val have = values.objects().map { it.toString() }.toMutableSet()
                    for (v in t.getJSONObject("appendMissingElements").getJSONArray("values").objects()) {
                        if (have.add(v.toString())) values.put(v)
                    }
                    doc.put(t.getString("fieldPath"), JSONObject().put("arrayValue", JSONObject().put("values", values)))
                }
            }
            // Each result carries only updateTime, with no transformResults, which Firestore adds
            // for writes that carry transforms.
            results.put(JSONObject().put("updateTime", now()))
        }
        return json(JSONObject().put("writeResults", results).put("commitTime", now()))
    }

    /** With no mask the fields replace the document; with one, only the masked fields change. */
    private fun write(path: String, fields: JSONObject, mask: List<String>) {
        if (mask.isEmpty()) {
            documents[path] = fields
            return
        }
        val doc = documents.getOrPut(path) { JSONObject() }
        for (f in mask) if (fields.has(f)) doc.put(f, fields.get(f)) else doc.remove(f)
    }

    private fun path(name: String) = name.removePrefix("projects/$project/databases/(default)/documents/")

    /**
     * createTime and updateTime are both the moment of this response, whereas Firestore reports
     * when the document was created and last changed.
     */
    private fun docJson(path: String) = JSONObject()
        .put("name", "projects/$project/databases/(default)/documents/$path")
        .put("fields", documents[path] ?: JSONObject())
        .put("createTime", now()).put("updateTime", now())

    private fun denied() = error(403, "Missing or insufficient permissions.", "PERMISSION_DENIED")

    // ── Storage and updates ──────────────────────────────────────────────

    private fun download(segs: List<String>): MockResponse {
        // Neither the bucket segment nor the query is checked, so any bucket name is served. A
        // request without alt=media still gets the file bytes, where Firebase Storage answers with
        // the object's metadata JSON.
        val bytes = if (segs.size == 5 && segs[0] == "v0" && segs[3] == "o") objects[segs[4]] else null
        bytes ?: return error(404, "Not Found.", "NOT_FOUND")
        return MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(bytes))
    }

    private fun update(segs: List<String>): MockResponse {
        if (segs == listOf("app", "version.json")) return json(versionManifest)
        val apk = if (segs.size == 2 && segs[0] == "app") apks[segs[1]] else null
        apk ?: return error(404, "Not found: ${segs.joinToString("/")}", "NOT_FOUND")
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun start() {
        val cert = HeldCertificate.Builder().commonName("stand-in")
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
        server.dispatcher = this
        server.start()
        val store = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", cert.certificate)
            store.outputStream().use { out -> store(out, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    private fun str(s: String) = JSONObject().put("stringValue", s)

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun json(o: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun error(code: Int, message: String, status: String? = null) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(
            JSONObject().put("error", JSONObject().put("code", code).put("message", message)
                .apply { if (status != null) put("status", status) }).toString())

    /** A PDF of [pages] A4 pages, each headed with [title] and its page number. */
    private fun pdf(title: String, pages: Int): ByteArray = PDDocument().use { doc ->
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
        for (n in 1..pages) {
            val page = PDPage(PDRectangle.A4)
            doc.addPage(page)
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(font, 20f)
                it.newLineAtOffset(56f, 770f)
                it.showText("$title  ($n / $pages)")
                it.endText()
            }
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    companion object {
        private const val PASSWORD = "stand-in"
        private val HOSTS = listOf("identitytoolkit.googleapis.com", "securetoken.googleapis.com",
            "firestore.googleapis.com", "firebasestorage.googleapis.com", "updates.example")

        /** The one stand-in of this JVM, started on first use with the data file's contents. */
        val shared: FirebaseStandIn by lazy { FirebaseStandIn().apply { reset(); start() } }
    }
}
