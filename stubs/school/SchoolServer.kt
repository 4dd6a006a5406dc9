/*
 * Stand-in for the school's WordPress server, for running and testing the app on this machine.
 * It answers on 127.0.0.1 the routes of ApiService: the JWT login (jwt-auth/v1/token), wp/v2/users/me
 * and the inewera/v1 routes. Users, classes and records come from one seed file
 * (stubs/school/seed.json); what the app saves is kept in memory until the process ends. Tokens are
 * HS256 JWTs signed with a key made for each process. Book licences are never granted here: the
 * licence routes always refuse. Started alone by main() (see the README) or by tests.
 */
package stubs.school

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SchoolServer(port: Int = 0, seedFile: File = File("stubs/school/seed.json")) {

    /** A WordPress REST error: answered as {code, message, data:{status}}. */
    private class WpError(val status: Int, val code: String, message: String) : Exception(message)

    private class User(
        val id: Long, val username: String, val password: String, val email: String?, val display_name: String,
        val english_name: String?, val first_name: String?, val last_name: String?, val roles: List<String>
    ) {
        /** The role key the app's chat colours and notices use. */
        val roleKey: String
            get() = when {
                roles.any { "manag" in it || "admin" in it } -> "management"
                roles.any { "teacher" in it || "instructor" in it } -> "teacher"
                else -> "student"
            }
    }

    private class Klass(val json: JsonObject) {
        val id = json["id"].asLong
        val teacherId = json["teacher_id"].asLong
        val students = json["students"].asJsonArray.map { it.asLong }
        fun str(key: String): String? = json[key]?.asString
    }

    private class Score(
        val class_id: Long, val student_id: Long, val date: String,
        val reading: Double?, val listening: Double?, val writing: Double?, val speaking: Double?
    )

    private class Attendance(val class_id: Long, val date: String, val data: Map<String, String>)

    private class Message(
        val id: Long, val class_id: Long, val sender_id: Long, var message: String, val date: String, val time: String,
        val reply_to: Long? = null, val type: String? = "text", val file_url: String? = null
    ) {
        /** The newest message id when this one was deleted, or null while it stands. */
        var deletedAt: Long? = null
    }

    private class Upload(val mime: String, val bytes: ByteArray)

    private class Seed(
        val users: List<User>, val classes: List<JsonObject>, val progress: Map<String, JsonArray>?,
        val skills: Map<String, JsonArray>?, val report_cards: List<JsonObject>?, val notices: List<JsonObject>?,
        val daily_scores: List<Score>?, val attendance: List<Attendance>?, val messages: List<Message>?
    )

    private class Req(val user: User, val params: Map<String, String>, val body: ByteArray, val contentType: String) {
        fun str(name: String): String =
            params[name] ?: throw WpError(400, "rest_missing_callback_param", "Missing parameter(s): $name")

        fun long(name: String): Long =
            str(name).toLongOrNull() ?: throw WpError(400, "rest_invalid_param", "Invalid parameter(s): $name")
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    private val users = seed.users.associateBy { it.id }
    private val classes = seed.classes.map { Klass(it) }.associateBy { it.id }
    private val scores = seed.daily_scores.orEmpty().toMutableList()
    private val attendance = seed.attendance.orEmpty().toMutableList()
    private val messages = seed.messages.orEmpty().toMutableList()
    private val uploads = mutableMapOf<String, Upload>()
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** Requests are handled one at a time on the server's dispatcher thread, so the state needs no lock. */
    val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val hostUrl = "http://127.0.0.1:${http.address.port}"

    /** The base URL the app's mivira.api.base_url setting takes. */
    val apiBaseUrl = "$hostUrl/wp-json/jwt-auth/v1/"

    fun start(): SchoolServer = apply {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** A signed token for a seeded user with the given expiry (epoch seconds), as the login answers it. */
    fun tokenFor(username: String, exp: Long): String {
        val u = users.values.first { it.username == username }
        val now = System.currentTimeMillis() / 1000
        // The stub puts the role beside the user id under data.user. The WordPress jwt-auth plugin
        // puts only the id there.
        val payload = mapOf(
            "iss" to hostUrl, "iat" to now, "nbf" to now, "exp" to exp,
            "data" to mapOf("user" to mapOf("id" to u.id.toString(), "role" to u.roles.first()))
        )
        val signed = b64("""{"typ":"JWT","alg":"HS256"}""".toByteArray()) + "." + b64(gson.toJson(payload).toByteArray())
        return signed + "." + b64(sign(signed))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(text.toByteArray()) }

    /**
     * Every failure here answers 401, and the stub checks neither iss nor nbf. The jwt-auth plugin
     * answers its token errors with status 403 and rejects a token whose iss is not the site URL.
     */
    private fun authenticate(header: String?): User {
        if (header == null || !header.startsWith("Bearer ")) {
            throw WpError(401, "jwt_auth_no_auth_header", "Authorization header not found.")
        }
        val parts = header.removePrefix("Bearer ").trim().split(".")
        val claims = try {
            val sig = Base64.getUrlDecoder().decode(parts[2])
            if (parts.size != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), sig)) null
            else JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        } catch (_: Exception) {
            null
        } ?: throw WpError(401, "jwt_auth_invalid_token", "Signature verification failed")
        if (claims["exp"].asLong <= System.currentTimeMillis() / 1000) {
            throw WpError(401, "jwt_auth_invalid_token", "Expired token")
        }
        val id = claims["data"].asJsonObject["user"].asJsonObject["id"].asString.toLong()
        return users[id] ?: throw WpError(401, "jwt_auth_invalid_token", "User ID not found in the token")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith(UPLOADS)) {
                val file = uploads[path.removePrefix(UPLOADS)] ?: throw WpError(404, "not_found", "File not found.")
                ex.responseHeaders.set("Content-Type", file.mime)
                ex.sendResponseHeaders(200, file.bytes.size.toLong())
                ex.responseBody.use { it.write(file.bytes) }
                return
            }
            val body = ex.requestBody.readBytes()
            val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val params = parseForm(ex.requestURI.rawQuery) +
                (if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(String(body)) else emptyMap())
            if (ex.requestMethod == "POST" && path == "/wp-json/jwt-auth/v1/token") return send(ex, 200, login(params))
            val route = routes["${ex.requestMethod} $path"]
                ?: throw WpError(404, "rest_no_route", "No route was found matching the URL and request method.")
            send(ex, 200, route(Req(authenticate(ex.requestHeaders.getFirst("Authorization")), params, body, contentType)))
        } catch (e: WpError) {
            send(ex, e.status, mapOf("code" to e.code, "message" to e.message, "data" to mapOf("status" to e.status)))
        } catch (e: Exception) {
            send(ex, 500, mapOf("code" to "internal_server_error", "message" to e.toString(), "data" to mapOf("status" to 500)))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
            k to v
        }

    private fun login(p: Map<String, String>): Map<String, Any?> {
        val name = p["username"].orEmpty().trim()
        val u = users.values.find { it.username == name || it.email == name }
            ?: throw WpError(403, "[jwt_auth] invalid_username",
                "<strong>خطا</strong>: نام کاربری <strong>$name</strong> در این سایت ثبت نشده است.")
        // The stub compares the password as plain text taken from the seed file. WordPress checks
        // it against a stored hash.
        if (u.password != p["password"]) {
            throw WpError(403, "[jwt_auth] incorrect_password",
                "<strong>خطا</strong>: رمز عبوری که برای نام کاربری <strong>${u.username}</strong> وارد کردید اشتباه است.")
        }
        return mapOf(
            "token" to tokenFor(u.username, System.currentTimeMillis() / 1000 + TOKEN_LIFETIME),
            "user_email" to u.email, "user_nicename" to u.username,
            "user_display_name" to u.display_name, "english_name" to u.english_name
        )
    }

    private fun forbidden() = WpError(403, "rest_forbidden", "متأسفیم، شما اجازهٔ انجام این کار را ندارید.")

    private fun isManager(u: User) = u.roleKey == "management"

    /** The class named by class_id, when the caller teaches it (or manages), or also sits in it unless [staffOnly]. */
    private fun klass(r: Req, staffOnly: Boolean, param: String = "class_id"): Klass {
        val c = classes[r.long(param)] ?: throw WpError(404, "class_not_found", "کلاس پیدا نشد.")
        if (!isManager(r.user) && c.teacherId != r.user.id && (staffOnly || r.user.id !in c.students)) throw forbidden()
        return c
    }

    private fun courseJson(c: Klass, staff: Boolean) = c.json.deepCopy().apply {
        remove("students"); remove("teacher_id")
        if (!staff) remove("teacher_online_link")
    }

    private fun messageJson(m: Message, me: User) = JsonObject().apply {
        val sender = users[m.sender_id]
        addProperty("id", m.id)
        addProperty("sender_id", m.sender_id)
        addProperty("sender_name", sender?.display_name)
        addProperty("role", sender?.roleKey)
        addProperty("role_label", ROLE_LABELS[sender?.roleKey])
        addProperty("message", m.message)
        addProperty("date", m.date)
        addProperty("time", m.time)
        addProperty("is_mine", m.sender_id == me.id)
        addProperty("type", m.type ?: "text")
        m.file_url?.let { addProperty("file_url", it) }
        m.reply_to?.let { addProperty("reply_to", it) }
    }

    private fun post(c: Klass, r: Req, text: String, type: String = "text", fileUrl: String? = null, replyTo: Long? = null): Message {
        val now = LocalDateTime.now()
        val m = Message(
            (messages.maxOfOrNull { it.id } ?: 0) + 1, c.id, r.user.id, text,
            now.format(DateTimeFormatter.ISO_LOCAL_DATE), now.format(DateTimeFormatter.ofPattern("HH:mm")), replyTo, type, fileUrl
        )
        messages += m
        return m
    }

    /** A standing message the caller may see; [own] also asks that the caller wrote it (a manager may delete any). */
    private fun message(r: Req, own: Boolean): Message {
        val m = messages.find { it.id == r.long("message_id") && it.deletedAt == null }
            ?: throw WpError(404, "message_not_found", "پیام پیدا نشد.")
        val c = classes.getValue(m.class_id)
        if (!isManager(r.user) && c.teacherId != r.user.id && r.user.id !in c.students) throw forbidden()
        if (own && m.sender_id != r.user.id) throw forbidden()
        return m
    }

    /** The parts of a multipart/form-data body: text fields, and the file part (filename, type, bytes). */
    private fun multipart(r: Req): Pair<Map<String, String>, Triple<String, String, ByteArray>?> {
        val boundary = "--" + r.contentType.substringAfter("boundary=").trim('"')
        val fields = mutableMapOf<String, String>()
        var file: Triple<String, String, ByteArray>? = null
        for (chunk in String(r.body, Charsets.ISO_8859_1).split(boundary).drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val bytes = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename == null) fields[name] = String(bytes, Charsets.UTF_8)
            else file = Triple(filename, Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(head)?.groupValues?.get(1)
                ?: "application/octet-stream", bytes)
        }
        return fields to file
    }

    private val routes: Map<String, (Req) -> Any> = mapOf(
        "GET /wp-json/wp/v2/users/me" to { r ->
            val u = r.user
            // The stub returns first_name, last_name and roles on every call. WordPress includes
            // these fields only when the request asks for context=edit.
            mapOf(
                "id" to u.id, "name" to u.display_name, "slug" to u.username, "first_name" to u.first_name,
                "last_name" to u.last_name, "roles" to u.roles, "meta" to mapOf("english_name" to u.english_name)
            )
        },
        "GET $API/student-progress" to { r ->
            mapOf(
                "progress_chart" to (seed.progress?.get(r.user.id.toString()) ?: JsonArray()),
                "skills" to (seed.skills?.get(r.user.id.toString()) ?: JsonArray())
            )
        },
        "GET $API/student-courses" to { r ->
            classes.values.filter { r.user.id in it.students }.map { courseJson(it, false) }
        },
        "GET $API/teacher-courses" to { r ->
            if (r.user.roleKey == "student") throw forbidden()
            classes.values.filter { isManager(r.user) || it.teacherId == r.user.id }.map { courseJson(it, true) }
        },
        "GET $API/report-card" to { r ->
            val c = klass(r, false)
            val card = seed.report_cards.orEmpty().find { it["class_id"].asLong == c.id && it["student_id"].asLong == r.user.id }
                ?: throw WpError(404, "report_card_not_found", "کارنامه هنوز صادر نشده است.")
            card.deepCopy().apply {
                remove("class_id"); remove("student_id")
                addProperty("student_name", r.user.english_name)
                addProperty("level", c.str("title"))
                addProperty("year", c.str("year"))
                addProperty("term", c.str("term"))
                addProperty("teacher_name", users[c.teacherId]?.english_name)
            }
        },
        "GET $API/notices" to { r ->
            val mine = classes.values.filter { it.teacherId == r.user.id || r.user.id in it.students }.map { it.id }
            seed.notices.orEmpty().filter {
                val role = it["role"]?.asString
                val targets = it["target_classes"]?.asJsonArray?.map { t -> t.asLong }.orEmpty()
                isManager(r.user) || role == "all" || role == r.user.roleKey || (role == "class" && targets.any { t -> t in mine })
            }.sortedByDescending { it["date"].asString }.map { n ->
                n.deepCopy().apply {
                    val targets = n["target_classes"]?.asJsonArray?.mapNotNull { t -> classes[t.asLong]?.str("title") }
                    if (targets != null) addProperty("class_names", targets.joinToString("، "))
                }
            }
        },
        "GET $API/class-students" to { r ->
            klass(r, true).students.mapNotNull { users[it] }.map {
                mapOf("student_id" to it.id, "display_name" to it.display_name, "english_name" to it.english_name)
            }
        },
        "GET $API/daily-scores" to { r ->
            val c = klass(r, true)
            val date = r.str("date")
            scores.filter { it.class_id == c.id && it.date == date }
        },
        "POST $API/save-daily-scores" to { r ->
            val c = klass(r, true)
            val date = r.str("date")
            val skipped = mutableListOf<Long>()
            var saved = 0
            for (item in JsonParser.parseString(r.str("scores")).asJsonArray.map { it.asJsonObject }) {
                val id = item["student_id"].asLong
                if (id !in c.students || scores.any { it.class_id == c.id && it.student_id == id && it.date == date }) {
                    skipped += id
                    continue
                }
                fun skill(name: String) = item[name]?.takeIf { !it.isJsonNull }?.asDouble
                scores += Score(c.id, id, date, skill("reading"), skill("listening"), skill("writing"), skill("speaking"))
                saved++
            }
            mapOf("saved" to saved, "skipped" to skipped)
        },
        "GET $API/daily-scores-history" to { r ->
            val c = klass(r, true)
            scores.filter { it.class_id == c.id }.sortedByDescending { it.date }
        },
        "GET $API/attendance-status" to { r ->
            val c = klass(r, true)
            val today = jalaliToday()
            val day = attendance.find { it.class_id == c.id && it.date == today }
            mapOf("date" to today, "recorded" to (day != null), "data" to (day?.data ?: emptyMap()))
        },
        "POST $API/save-attendance" to { r ->
            val c = klass(r, true)
            val today = jalaliToday()
            if (attendance.any { it.class_id == c.id && it.date == today }) {
                throw WpError(409, "attendance_locked", "حضور و غیاب امروز این کلاس قبلاً ثبت شده است.")
            }
            val data = JsonParser.parseString(r.str("att")).asJsonObject.entrySet()
                .filter { it.key.toLongOrNull() in c.students }.associate { it.key to it.value.asString }
            attendance += Attendance(c.id, today, data)
            mapOf("success" to true, "date" to today, "count" to data.size)
        },
        "GET $API/attendance-history" to { r ->
            val c = klass(r, true)
            attendance.filter { it.class_id == c.id }.sortedByDescending { it.date }
        },
        "GET $API/my-daily-scores" to { r ->
            val limit = r.params["limit"]?.toIntOrNull() ?: 14
            scores.filter { it.student_id == r.user.id }.sortedByDescending { it.date }.take(limit).map {
                gson.toJsonTree(it).asJsonObject.apply { addProperty("class_title", classes[it.class_id]?.str("title")) }
            }
        },
        "GET $API/my-attendance" to { r ->
            val c = klass(r, false)
            attendance.filter { it.class_id == c.id }.sortedByDescending { it.date }.map {
                mapOf("date" to it.date, "status" to (it.data[r.user.id.toString()] ?: "absent"))
            }
        },
        "GET $API/get-messages" to { r ->
            val c = klass(r, false)
            val after = r.params["after_id"]?.toLongOrNull() ?: 0
            val inClass = messages.filter { it.class_id == c.id }
            mapOf(
                "messages" to inClass.filter { it.deletedAt == null && it.id > after }.map { messageJson(it, r.user) },
                "deleted_ids" to inClass.filter { (it.deletedAt ?: -1) >= after }.map { it.id }
            )
        },
        "POST $API/send-message" to { r ->
            val c = klass(r, false)
            val text = r.str("message").trim()
            if (text.isEmpty()) throw WpError(400, "empty_message", "متن پیام خالی است.")
            messageJson(post(c, r, text, replyTo = r.params["reply_to"]?.toLongOrNull()), r.user)
        },
        "POST $API/send-media" to { r ->
            val (fields, file) = multipart(r)
            val c = klass(Req(r.user, fields, r.body, r.contentType), false)
            val (filename, mime, bytes) = file ?: throw WpError(400, "rest_upload_no_data", "فایلی ارسال نشده است.")
            val type = when {
                mime.startsWith("image/") -> "image"
                mime.startsWith("video/") -> "video"
                mime.startsWith("audio/") -> "voice"
                else -> throw WpError(415, "rest_upload_invalid_type", "این نوع فایل پذیرفته نمی‌شود.")
            }
            val name = "${(messages.maxOfOrNull { it.id } ?: 0) + 1}-${filename.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
            uploads[name] = Upload(mime, bytes)
            messageJson(post(c, r, "[$type]", type, "$hostUrl$UPLOADS$name", fields["reply_to"]?.toLongOrNull()), r.user)
        },
        "POST $API/edit-message" to { r ->
            message(r, true).message = r.str("message")
            mapOf("status" to "ok")
        },
        "POST $API/delete-message" to { r ->
            val m = message(r, !isManager(r.user))
            m.deletedAt = messages.maxOf { it.id }
            mapOf("status" to "ok")
        },
        "POST $API/forward-message" to { r ->
            val m = message(r, false)
            val target = klass(r, false, "target_class_id")
            mapOf("status" to "ok", "id" to post(target, r, m.message, m.type ?: "text", m.file_url).id.toString())
        },
        "POST $API/book-license/activate" to { _ ->
            throw WpError(403, "license_refused", "این کد برای فعال‌سازی کتاب روی این گوشی پذیرفته نشد.")
        },
        "POST $API/book-redownload" to { _ ->
            throw WpError(403, "license_refused", "مجوزی برای این کتاب روی این گوشی ثبت نشده است.")
        },
        "POST $API/teacher-book-download" to { _ ->
            throw WpError(403, "library_access_denied", "دسترسی کتابخانه برای شما فعال نیست.")
        },
        "GET $API/teacher-library-access" to { _ -> mapOf("allowed" to false) },
        "GET $API/my-books" to { _ -> emptyList<Any>() },
    )

    companion object {
        private const val API = "/wp-json/inewera/v1"
        private const val UPLOADS = "/wp-content/uploads/inewera-chat/"
        private const val TOKEN_LIFETIME = 7 * 24 * 3600L
        private val ROLE_LABELS = mapOf("management" to "مدیریت", "teacher" to "استاد", "student" to "دانش‌آموز")

        /** Today in the Jalali calendar as yyyy-MM-dd, the form of the app's day keys. */
        private fun jalaliToday(): String {
            val g = LocalDate.now()
            val gy2 = if (g.monthValue > 2) g.year + 1 else g.year
            val monthStart = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
            var days = 355666 + 365 * g.year + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
                g.dayOfMonth + monthStart[g.monthValue - 1]
            var jy = -1595 + 33 * (days / 12053)
            days %= 12053
            jy += 4 * (days / 1461)
            days %= 1461
            if (days > 365) {
                jy += (days - 1) / 365
                days = (days - 1) % 365
            }
            val (jm, jd) = if (days < 186) 1 + days / 31 to 1 + days % 31 else 7 + (days - 186) / 30 to 1 + (days - 186) % 30
            return String.format(Locale.US, "%04d-%02d-%02d", jy, jm, jd)
        }
    }
}

/** Starts the stand-in on the port given as the first argument (default 8080) and prints the app's base URL. */
fun main(args: Array<String>) {
    val server = SchoolServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("School server stand-in: ${server.hostUrl}/  (app setting: -Dmivira.api.base_url=${server.apiBaseUrl})")
}
