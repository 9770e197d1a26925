/*
 * Builds the app's object graph by hand when the activity is created. One Room database, one
 * FirebaseAuth instance and one backend client are created first, then passed to four
 * repositories, which are in turn passed to four view models. The view models then go into the
 * Compose tree under the app theme, so the UI built by AppRoot gets these same instances. The
 * order of steps is fixed because each layer is a constructor argument of the next.
 */
package com.zenritor.yolofit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.room.Room
import com.google.firebase.auth.FirebaseAuth
import com.zenritor.yolofit.data.local.AppDatabase
import com.zenritor.yolofit.data.network.CloudFunctionsClient
import com.zenritor.yolofit.data.repository.AuthRepository
import com.zenritor.yolofit.data.repository.DeviceBindingRepository
import com.zenritor.yolofit.data.repository.DeviceRepository
import com.zenritor.yolofit.data.repository.MeasurementRepository
import com.zenritor.yolofit.ui.AppRoot
import com.zenritor.yolofit.ui.auth.AuthViewModel
import com.zenritor.yolofit.ui.device.AddDeviceFlowViewModel
import com.zenritor.yolofit.ui.device.DeviceViewModel
import com.zenritor.yolofit.ui.home.MeasurementViewModel
import com.zenritor.yolofit.ui.theme.YoloFitTheme

class MainActivity : ComponentActivity() {

    /**
     * These are assigned in onCreate before setContent, so reading them any earlier would throw.
     * They are built with plain constructors, so each time onCreate runs a new set is made.
     */
    private lateinit var authViewModel: AuthViewModel
    private lateinit var deviceViewModel: DeviceViewModel
    private lateinit var measurementViewModel: MeasurementViewModel
    private lateinit var addDeviceFlowViewModel: AddDeviceFlowViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Opens the database file "yolofit-db". The registered migration lets an existing version
        // 1 database be upgraded in place, because Room will not open an older schema without a
        // path to the current one.
        val database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "yolofit-db"
        )
            .addMigrations(AppDatabase.MIGRATION_1_2)
            .build()
        val firebaseAuth = FirebaseAuth.getInstance()
        // The backend base URL comes from a string resource. The client shares the same
        // FirebaseAuth instance that is given to the auth and measurement repositories.
        val cloudFunctionsClient = CloudFunctionsClient(firebaseAuth, getString(R.string.backend_base_url))

        val authRepository = AuthRepository(
            auth = firebaseAuth,
            functionsClient = cloudFunctionsClient,
            userProfileDao = database.userProfileDao()
        )
        val deviceRepository = DeviceRepository(
            functionsClient = cloudFunctionsClient,
            deviceDao = database.deviceDao()
        )
        val deviceBindingRepository = DeviceBindingRepository(
            functionsClient = cloudFunctionsClient
        )
        // Of the repositories, only this one receives the application context. It also reads from
        // two DAOs of the same database.
        val measurementRepository = MeasurementRepository(
            appContext = applicationContext,
            firebaseAuth = firebaseAuth,
            functionsClient = cloudFunctionsClient,
            measurementDao = database.measurementDao(),
            measurementDetailDao = database.measurementDetailDao()
        )

        authViewModel = AuthViewModel(authRepository, firebaseAuth)
        deviceViewModel = DeviceViewModel(deviceRepository)
        measurementViewModel = MeasurementViewModel(measurementRepository)
        addDeviceFlowViewModel = AddDeviceFlowViewModel(deviceBindingRepository)

        // Enabling edge-to-edge before setContent lets the window draw behind the system bars from
        // the first frame of the content.
        enableEdgeToEdge()
        setContent {
            YoloFitTheme {
                AppRoot(
                    authViewModel = authViewModel,
                    deviceViewModel = deviceViewModel,
                    measurementViewModel = measurementViewModel,
                    addDeviceFlowViewModel = addDeviceFlowViewModel
                )
            }
        }
    }
}
