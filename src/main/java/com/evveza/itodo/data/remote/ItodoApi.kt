/*
 * Declares the itodo REST endpoints for Retrofit and builds the client that calls them. create()
 * puts an OkHttp interceptor in front of every request to add JSON and bearer-token headers, plus
 * browser-style headers for some base URLs. Request and response bodies go through the shared json
 * instance. translate maps any throwable to ApiError: HTTP 401 becomes unauthorized, other HTTP
 * codes take their text from the server's error body, and everything else, including response
 * parse failures, counts as a network error. Delete endpoints return Response, so their status
 * check falls to the caller.
 */
package com.evveza.itodo.data.remote

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.evveza.itodo.data.model.CatchUpRequest
import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.CourseRequest
import com.evveza.itodo.data.model.CreateListBody
import com.evveza.itodo.data.model.CreateTagRequest
import com.evveza.itodo.data.model.CreateTaskRequest
import com.evveza.itodo.data.model.Credentials
import com.evveza.itodo.data.model.CurrentUserResponse
import com.evveza.itodo.data.model.EmptyBody
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitDetail
import com.evveza.itodo.data.model.HabitRequest
import com.evveza.itodo.data.model.Registration
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.data.model.SemesterRequest
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.data.model.TaskStatistics
import com.evveza.itodo.data.model.ToggleTaskResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/** Retrofit description of the itodo REST API. */
interface ItodoApi {
    /**
     * The reply is kept as a raw key-to-JSON map, so reading the token or user out of it is left
     * to the caller.
     */
    @POST("auth/login") suspend fun login(@Body body: Credentials): Map<String, JsonElement>
    @POST("auth/register") suspend fun register(@Body body: Registration): Map<String, JsonElement>
    @GET("auth/me") suspend fun me(): CurrentUserResponse

    /**
     * Retrofit leaves out query parameters whose value is null, so calling tasks() with no
     * arguments sends no filters.
     */
    @GET("tasks") suspend fun tasks(
        @Query("view") view: String? = null,
        @Query("list_id") listId: String? = null,
        @Query("tag_id") tagId: String? = null,
    ): List<Task>
    @POST("tasks") suspend fun createTask(@Body body: CreateTaskRequest): Task
    @PUT("tasks/{id}") suspend fun updateTask(@Path("id") id: String, @Body body: CreateTaskRequest): Task
    /**
     * With a Response return type Retrofit does not throw on a non-2xx status, so callers must
     * check isSuccessful; AppServices throws HttpException for them, which translate reads.
     */
    @DELETE("tasks/{id}") suspend fun deleteTask(@Path("id") id: String): Response<Unit>
    @PATCH("tasks/{id}/toggle") suspend fun toggleTask(@Path("id") id: String, @Body body: EmptyBody): ToggleTaskResponse

    @GET("task_lists") suspend fun taskLists(): List<TaskList>
    @POST("task_lists") suspend fun createTaskList(@Body body: CreateListBody): TaskList
    @DELETE("task_lists/{id}") suspend fun deleteTaskList(@Path("id") id: String): Response<Unit>

    /**
     * The flag is passed as a string; leaving it null omits with_task_count from the query
     * entirely.
     */
    @GET("tags") suspend fun tags(@Query("with_task_count") withTaskCount: String? = null): List<Tag>
    @POST("tags") suspend fun createTag(@Body body: CreateTagRequest): Tag
    @DELETE("tags/{id}") suspend fun deleteTag(@Path("id") id: String): Response<Unit>

    @GET("statistics") suspend fun statistics(): TaskStatistics

    @GET("habits") suspend fun habits(): List<Habit>
    @POST("habits") suspend fun createHabit(@Body body: HabitRequest): Habit
    @PUT("habits/{id}") suspend fun updateHabit(@Path("id") id: String, @Body body: HabitRequest): Habit
    @DELETE("habits/{id}") suspend fun deleteHabit(@Path("id") id: String): Response<Unit>
    @POST("habits/{id}/toggle") suspend fun toggleHabit(@Path("id") id: String, @Body body: EmptyBody): Habit
    @POST("habits/{id}/catch_up") suspend fun catchUpHabit(@Path("id") id: String, @Body body: CatchUpRequest): Habit
    @GET("habits/{id}") suspend fun habitDetail(@Path("id") id: String): HabitDetail

    @GET("semesters") suspend fun semesters(): List<Semester>
    @POST("semesters") suspend fun createSemester(@Body body: SemesterRequest): Semester
    @DELETE("semesters/{id}") suspend fun deleteSemester(@Path("id") id: String): Response<Unit>

    @GET("courses") suspend fun courses(): List<Course>
    @POST("courses") suspend fun createCourse(@Body body: CourseRequest): Course
    @PUT("courses/{id}") suspend fun updateCourse(@Path("id") id: String, @Body body: CourseRequest): Course
    @DELETE("courses/{id}") suspend fun deleteCourse(@Path("id") id: String): Response<Unit>

    companion object {
        // Unknown response fields are skipped, and coerceInputValues turns a null or unknown enum
        // value into the property's default where one exists. With encodeDefaults and
        // explicitNulls off, request bodies leave out properties that are null or still at their
        // default value.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = false
            explicitNulls = false
        }

        fun create(baseUrl: String, tokenProvider: () -> String?): ItodoApi {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                // Base URLs under an `/app/` path also get browser-like Origin/Referer headers
                // and an AJAX marker.
                .addInterceptor { chain ->
                    val builder = chain.request().newBuilder()
                        .header("Content-Type", "application/json")
                    // The provider is asked on every request, so a token stored after create() is
                    // picked up without rebuilding the client; null sends no Authorization header.
                    tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }
                    // The check looks at the configured base URL, not at each request's URL, so it
                    // applies to all calls or to none.
                    if (baseUrl.contains("/app/", ignoreCase = true)) {
                        val url = chain.request().url
                        val defaultPort = if (url.isHttps) 443 else 80
                        val origin = buildString {
                            append(url.scheme)
                            append("://")
                            append(url.host)
                            if (url.port != defaultPort) append(":").append(url.port)
                        }
                        builder.header("Origin", origin)
                        builder.header("Referer", "$origin/")
                        builder.header("X-Requested-With", "XMLHttpRequest")
                    }
                    chain.proceed(builder.build())
                }
                .build()
            return Retrofit.Builder()
                .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
                .client(client)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(ItodoApi::class.java)
        }

        /** Translate any throwable into a user-presentable [ApiError]. */
        fun translate(e: Throwable): ApiError = when (e) {
            is ApiError -> e
            is HttpException -> {
                val code = e.code()
                // A 401 maps to the unauthorized error whatever the body says.
                if (code == 401) ApiError.unauthorized()
                else {
                    // errorBody().string() consumes the body, so it can be read only once here. A
                    // null, non-JSON or malformed body throws or yields null, and the fallback
                    // then shows the status, e.g. an HTML 500 page gives the message with 500. A
                    // valid body without either field, such as "{}", decodes and yields
                    // displayMessage's generic text, which carries no code.
                    val serverMessage = try {
                        e.response()?.errorBody()?.string()
                            ?.let { json.decodeFromString<ServerMessage>(it).displayMessage }
                    } catch (ignored: Exception) { null }
                    ApiError.server(serverMessage ?: "请求失败（$code）")
                }
            }
            else -> ApiError.network(e)
        }
    }

    /**
     * Shape of the server's JSON error body; both fields are optional, so any JSON object decodes.
     */
    @Serializable
    data class ServerMessage(val error: String? = null, val message: String? = null) {
        /**
         * error wins over message; when both are absent the generic text is used.
         */
        val displayMessage: String get() = error ?: message ?: "请求失败"
    }
}
