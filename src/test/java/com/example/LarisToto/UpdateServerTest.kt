package com.example.LarisToto

import com.google.firebase.FirebaseApp
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class UpdateServerTest : AppTest() {
    private val saved = File(RuntimeEnvironment.getApplication().filesDir, "google-services.json")
    private var server: Process? = null

    /** Starts the update-server stand-in, serving [text] as the config. */
    private fun serve(text: String) {
        val folder = Files.createTempDirectory("updates").toFile()
        File(folder, "LARISTOTO").mkdir()
        File(folder, "LARISTOTO/google-services.json").writeText(text)
        server = ProcessBuilder("bash", "stubs/update-server.sh", "$folder").inheritIO().start()
        waitFor { runCatching { Socket("127.0.0.1", 443).close() }.getOrNull() }
        trustUpdateServer()
    }

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    private fun config(project: String) = """{"project_info": {"project_id": "$project"}, "client": [{
        "client_info": {"mobilesdk_app_id": "1:200000000002:android:fedcba9876543210"},
        "api_key": [{"current_key": "AIzaServedKeyForLarisTotoUpdateServer00"}]}]}"""

    private fun projectId() = FirebaseApp.getInstance().options.projectId

    @Test
    fun servedConfigIsSavedAndUsed() {
        serve(config("served-project"))
        launch()
        assertEquals(config("served-project"), saved.readText())
        val options = FirebaseApp.getInstance().options
        assertEquals("served-project", options.projectId)
        assertEquals("1:200000000002:android:fedcba9876543210", options.applicationId)
        assertEquals("AIzaServedKeyForLarisTotoUpdateServer00", options.apiKey)
    }

    @Test
    fun replyWithoutProjectInfoKeepsTheFileFromBefore() {
        saved.writeText(config("earlier-project"))
        serve("""{"error": "maintenance"}""")
        launch()
        assertEquals(config("earlier-project"), saved.readText())
        assertEquals("earlier-project", projectId())
    }

    @Test
    fun startsWithoutTheServer() {
        launch()
        assertEquals("laristoto-placeholder", projectId())
        saved.writeText(config("earlier-project"))
        launch()
        assertEquals("earlier-project", projectId())
    }

    @Test
    fun savedFileThatIsNotJsonFallsBackToTheBuiltInConfig() {
        serve("""{"project_info": """)
        launch()
        assertEquals("""{"project_info": """, saved.readText())
        assertEquals("laristoto-placeholder", projectId())
    }
}
