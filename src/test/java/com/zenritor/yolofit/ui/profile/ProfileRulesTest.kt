package com.zenritor.yolofit.ui.profile

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.TestAccounts
import com.zenritor.yolofit.data.local.AppDatabase
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.data.repository.AuthRepository
import java.util.TimeZone
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the profile jobs. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @get:Rule
    val account = TestAccounts.signedIn(profile = null)

    /** Runs a repository call off the main thread while the main looper (the stand-ins' tasks) turns. */
    private fun <T> pump(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { call.await() }
    }

    @Test
    fun profileIsCompleteOnlyWithNameHeightGenderAndBirthDate() {
        val auth = FirebaseAuth.getInstance()
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        val repository = AuthRepository(auth, CloudFunctionsClient(auth, TestAccounts.baseUrl), db.userProfileDao())
        // Preferences alone change the units: a profile save keeps them.
        pump { repository.updatePreferences("en", "lb", "cm") }
        fun completeAfter(name: String, heightCm: Int?, gender: Int?, birthDate: String?): Boolean {
            pump { repository.updateProfile(name, heightCm, gender, birthDate) }
            return account.serverUser().getBoolean("profileComplete")
        }
        // Gender 0 (female) counts as set.
        assertEquals(
            listOf(true, false, false, false, false, false),
            listOf(
                completeAfter("Ann", 170, 0, "1990-03-05"),
                completeAfter(" ", 170, 0, "1990-03-05"),
                completeAfter("Ann", null, 0, "1990-03-05"),
                completeAfter("Ann", 170, null, "1990-03-05"),
                completeAfter("Ann", 170, 0, " "),
                completeAfter("Ann", 170, 0, null),
            )
        )
        val preferences = account.serverUser().getJSONObject("preferences")
        assertEquals(listOf("en", "lb"), listOf(preferences.getString("language"), preferences.getString("weightUnit")))
        db.close()
    }

    @Test
    fun birthDatesConvertAsUtcDaysInAnyZone() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        try {
            assertEquals(1709596800000L, isoDateToUtcMillis("2024-03-05"))
            assertEquals("2024-03-05", utcMillisToIsoDate(1709596800000L))
            assertEquals("2024-03-05", utcMillisToIsoDate(1709596800000L + 86_399_999L))
            // Anything but an ISO date opens the picker at 2000-01-01.
            assertEquals(946684800000L, isoDateToUtcMillis("05/03/2024"))
            assertEquals(946684800000L, isoDateToUtcMillis("2024-02-30"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun cropperExportsTheFramedSquareAt512() {
        // 1000x500: a red band either side of a green middle 500x500.
        val source = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.RED)
        source.setPixels(IntArray(500 * 500) { Color.GREEN }, 0, 500, 250, 0, 500, 500)
        val cropPx = 1080f
        val fillScale = max(cropPx / 1000, cropPx / 500)
        fun export(userScale: Float, offsetX: Float) =
            exportCroppedSquare(source, cropPx, fillScale, userScale, offsetX, 0f)
        fun row(bitmap: Bitmap) = listOf(bitmap.width, bitmap.height, bitmap.getPixel(4, 256), bitmap.getPixel(507, 256))

        // At rest the frame holds the middle square.
        assertEquals(listOf(512, 512, Color.GREEN, Color.GREEN), row(export(1f, 0f)))
        // Dragged fully right, the frame holds the left edge: red, then green.
        assertEquals(listOf(512, 512, Color.RED, Color.GREEN), row(export(1f, 540f)))
        // Zoomed to 5 and dragged fully left, the frame holds the last 100 source pixels: red only.
        assertEquals(listOf(512, 512, Color.RED, Color.RED), row(export(5f, -4860f)))
    }
}
