/*
 * Bridges a Flutter method channel named "platform_plugin" to Android services: Wi-Fi connect and
 * disconnect, Wi-Fi and location state, media scanning, saving files into DCIM, email and the
 * location settings screen. onMethodCall dispatches each call by name to a private handler that
 * answers the channel Result, either directly or later from a coroutine or a network callback.
 * onAttachedToEngine must run first, since every handler reads the context it stores. The activity
 * field follows attach and detach events, and networkCallback holds the outstanding Wi-Fi request
 * on Android Q and later, which connect, disconnect and network loss all replace or clear.
 */
package plugin.wifi

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Null between a detach and the next attach; handlers that need it then skip their action but
     * still answer success.
     */
    private var activity: Activity? = null
    /**
     * Set only by the Q-and-later connect path; connectWifi unregisters the previous request
     * before storing a new one, so at most one request is kept here.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Handlers read context, a lateinit, so no call can be served before this runs.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "platform_plugin")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * Unknown method names are answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "moveTaskToBack" -> moveTaskToBack(call, result)
            "isWifiEnabled" -> isWifiEnabled(call, result)
            "isLocationEnabled" -> isLocationEnabled(call, result)
            "scanFile" -> scanFile(call, result)
            "saveFileToGallery" -> saveFileToGallery(call, result)
            "disconnectWifi" -> disconnectWifi(call, result)
            "sendEmail" -> sendEmail(call, result)
            "openLocationSetting" -> openLocationSetting(call, result)
            "connectWifi" -> connectWifi(call, result)
            "getSdkVersion" -> getSdkVersion(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * The non-null assertions throw before the try blocks, so a missing argument does not produce
     * any of this method's error codes.
     */
    private fun connectWifi(call: MethodCall, result: MethodChannel.Result) {
        val ssid = call.argument<String>("ssid")!!
        val bssid = call.argument<String>("bssid")!!
        val password = call.argument<String>("password")!!
        val first = call.argument<Boolean>("first")!!
        // Taken as Number and truncated, so a Dart 15 or 15.7 both become 15 seconds.
        val timeout = call.argument<Number>("timeout")!!.toInt()

        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (!wifiManager.isWifiEnabled) {
                result.error("WIFI_DISABLED", "WiFi is not enabled", null)
                return
            }

            // Below Q the connection is polled on an IO coroutine and this method returns at once;
            // the result is answered later on the main thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                CoroutineScope(Dispatchers.IO).launch {
                    connectLegacy(wifiManager, ssid, timeout, bssid, password, result)
                }
            } else {
                try {
                    // Failures while unregistering are ignored, for example when the callback is
                    // already unregistered.
                    networkCallback?.let {
                        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        try {
                            connectivityManager.unregisterNetworkCallback(it)
                        } catch (_: Throwable) {
                        }
                    }
                    networkCallback = null
                    // The scan result is not checked; it only asks for fresh scan data before the
                    // request.
                    if (first) wifiManager.startScan()

                    val specifier = WifiNetworkSpecifier.Builder().apply {
                        setSsid(ssid)
                        // An empty bssid matches any access point, as on the legacy path.
                        if (bssid.isNotEmpty()) setBssid(MacAddress.fromString(bssid))
                        // With no password the specifier describes an open network with Enhanced
                        // Open turned off.
                        if (password.isNotEmpty()) setWpa2Passphrase(password) else setIsEnhancedOpen(false)
                    }.build()

                    // INTERNET and VALIDATED are removed, so an access point without internet
                    // access can still satisfy the request.
                    val networkRequest = NetworkRequest.Builder().apply {
                        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        setNetworkSpecifier(specifier)
                    }.build()

                    // The callback starts uncompleted, and its completed flag makes it answer this
                    // result only once, from whichever of onAvailable or onUnavailable comes
                    // first.
                    networkCallback = WifiNetworkCallback(completed = false, this, result)

                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Timeout arrives in seconds and is passed in milliseconds; 15 becomes 15000.
                    // When it lapses without a match, onUnavailable answers false.
                    // The callbacks run on the main thread, where the channel result must be answered.
                    connectivityManager.requestNetwork(networkRequest, networkCallback!!, Handler(Looper.getMainLooper()), timeout * 1000)
                } catch (e: Throwable) {
                    // Failures inside the Q-and-later path report SYSTEM_ERROR; the outer catch
                    // reports UNEXPECTED_ERROR for failures before it, such as getting the
                    // WifiManager.
                    result.error("SYSTEM_ERROR", "System error: ${e.message}", null)
                }
            }
        } catch (e: Throwable) {
            result.error("UNEXPECTED_ERROR", "Unexpected error: ${e.message}", null)
        }
    }

    /**
     * Finds or adds a saved configuration, enables it, then polls the connection state until it
     * matches or the timeout lapses; every answer is posted on the main thread.
     */
    private suspend fun connectLegacy(
        wifiManager: WifiManager,
        ssid: String,
        timeout: Int,
        bssid: String,
        password: String,
        result: MethodChannel.Result
    ) {
        try {
            val config = WifiConfiguration().apply {
                // WifiConfiguration takes text SSIDs and keys in double quotes, so MyNet is stored
                // as "MyNet".
                SSID = "\"$ssid\""
                // Set as given, including an empty string when no BSSID was passed.
                BSSID = bssid
                if (password.isNotEmpty()) {
                    preSharedKey = "\"$password\""
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                } else {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }
            }

            // A saved entry with the same quoted SSID is reused as stored, so the configuration
            // built above is added only when no saved entry matches; -1 means none found or adding
            // failed.
            var networkId = wifiManager.configuredNetworks.firstOrNull { it.SSID == "\"$ssid\"" }?.networkId ?: -1
            if (networkId == -1) networkId = wifiManager.addNetwork(config)
            if (networkId == -1) {
                withContext(Dispatchers.Main) {
                    result.error("CONFIG_ERROR", "Failed to add network configuration", null)
                }
                return
            }

            // The true argument disables other saved networks so the device moves to this one.
            wifiManager.enableNetwork(networkId, true)

            var connected = false
            val startTime = System.currentTimeMillis()
            var attempt = 0

            // With a timeout of 10 the loop runs up to 10000 ms, about 100 polls at 100 ms each.
            while (System.currentTimeMillis() - startTime < timeout * 1000) {
                val wifiInfo = wifiManager.connectionInfo
                val currentSSID = wifiInfo.ssid
                val currentBSSID = wifiInfo.bssid

                // Either the quoted SSID or the network id may match; the BSSID is checked only
                // when one was given.
                if (wifiInfo.supplicantState == SupplicantState.COMPLETED &&
                    (currentSSID == "\"$ssid\"" || wifiInfo.networkId == networkId) &&
                    (bssid.isEmpty() || currentBSSID == bssid)
                ) {
                    connected = true
                    break
                }

                // Re-request the connection every fifth poll while waiting.
                if (attempt % 5 == 0) {
                    // Attempt starts at 0, so the first poll re-enables right after the enable
                    // call above; it then repeats about every 500 ms.
                    wifiManager.enableNetwork(networkId, true)
                }
                attempt++
                delay(100)
            }

            withContext(Dispatchers.Main) {
                // False when the time lapsed without a match.
                result.success(connected)
            }
        } catch (e: Throwable) {
            // Any exception in the legacy path, including from the system calls, becomes
            // CONNECT_ERROR.
            withContext(Dispatchers.Main) {
                result.error("CONNECT_ERROR", "Connection failed: ${e.message}", null)
            }
        }
    }

    private fun disconnectWifi(call: MethodCall, result: MethodChannel.Result) {
        // Names are quoted to match the form stored in WifiConfiguration.SSID.
        val ssidList = call.argument<List<String>>("ssidList")!!.map { "\"$it\"" }

        try {
            // Clears any process binding made by onAvailable, on every API level.
            bindProcessToNetwork(null)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiManager.disconnect()

                // Only saved entries whose SSID is in the list are removed; the rest stay, and the
                // change is then saved.
                wifiManager.configuredNetworks.forEach { config ->
                    if (ssidList.contains(config.SSID)) {
                        wifiManager.removeNetwork(config.networkId)
                    }
                }
                wifiManager.saveConfiguration()
            } else {
                // Unregistering releases the requested network; unlike connectWifi, an exception
                // here is not swallowed and becomes DISCONNECT_ERROR. With no callback stored
                // nothing is done and true is still returned.
                networkCallback?.let {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    connectivityManager.unregisterNetworkCallback(it)
                    networkCallback = null
                }
            }

            result.success(true)
        } catch (e: Throwable) {
            result.error("DISCONNECT_ERROR", "Failed to disconnect: ${e.message}", null)
        }
    }

    private fun getSdkVersion(call: MethodCall, result: MethodChannel.Result) {
        // Answers the device API level as an integer.
        result.success(Build.VERSION.SDK_INT)
    }

    private fun isLocationEnabled(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Before P the setting is read directly; a missing value counts as off, and any mode
            // other than off counts as enabled.
            val isEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.isLocationEnabled
            } else {
                @Suppress("DEPRECATION")
                Settings.Secure.getInt(
                    context.applicationContext.contentResolver,
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
                ) != Settings.Secure.LOCATION_MODE_OFF
            }

            result.success(isEnabled)
        } catch (e: Throwable) {
            result.error("LOCATION_ERROR", "Failed to check location state: ${e.message}", null)
        }
    }

    private fun isWifiEnabled(call: MethodCall, result: MethodChannel.Result) {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            result.success(wifiManager.isWifiEnabled)
        } catch (e: Throwable) {
            result.error("WIFI_ERROR", "Failed to check WiFi state: ${e.message}", null)
        }
    }

    private fun moveTaskToBack(call: MethodCall, result: MethodChannel.Result) {
        // The true argument moves the whole task back even when this activity is not its root;
        // null is answered even with no activity.
        activity?.moveTaskToBack(true)
        result.success(null)
    }

    private fun openLocationSetting(call: MethodCall, result: MethodChannel.Result) {
        activity?.let {
            // Skipped with no activity attached, yet success is still sent.
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            it.startActivity(intent)
        }
        result.success(null)
    }

    /**
     * Copies the file at path into the shared media store under DCIM/albumName with the display
     * name fileName.
     */
    private fun saveFileToGallery(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")!!
        val album = call.argument<String>("albumName")!!
        val file = call.argument<String>("fileName")!!

        try {
            val sourceFile = File(path)
            // Lowercased, so clip.MP4 gives mp4, video/mp4 and the video collection; any type but
            // mp4 and png is labeled image/jpeg.
            val extension = sourceFile.extension.lowercase()

            val mimeType = when (extension) {
                "mp4" -> "video/mp4"
                "png" -> "image/png"
                else -> "image/jpeg"
            }

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, file)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            }

            // Below Q the row takes an absolute path under DCIM; from Q on the store places it by
            // relative path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val folder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM
                ).toString() + File.separator + album + File.separator + file
                contentValues.put(MediaStore.MediaColumns.DATA, folder)
            } else {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + album)
            }

            val collection = if (mimeType.startsWith("video")) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }

            // A null insert becomes an exception and is answered as SAVE_FAILED.
            val insertedUri = context.contentResolver.insert(collection, contentValues)
                ?: throw Exception("Failed to create new MediaStore record")

            // Below Q the album folder is created after the insert and before the write, because
            // the stored path points into it.
            if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.Q){
                val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album)
                if(!folder.exists()){
                    folder.mkdirs()
                }
            }

            // Both streams are closed by use; a null output stream is turned into an exception.
            context.contentResolver.openOutputStream(insertedUri)?.use { outputStream ->
                sourceFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: throw Exception("Failed to open output stream")

            result.success(null)
        } catch (e: Throwable) {
            result.error("SAVE_FAILED", "Exception: ${e.message}", null)
        }
    }

    private fun scanFile(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")!!
        try {
            val file = File(path)
            // A missing file is reported as SCAN_ERROR with "File not found".
            if (file.exists()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    context.sendBroadcast(
                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
                    )
                } else {
                    // No completion callback is passed, so success is sent before the scan
                    // finishes.
                    MediaScannerConnection.scanFile(
                        context, arrayOf(file.toString()), arrayOf(file.name), null
                    )
                }
            } else {
                throw Exception("File not found")
            }
            result.success(null)
        } catch (e: Throwable) {
            result.error("SCAN_ERROR", "Failed to scan file: ${e.message}", null)
        }
    }

    private fun sendEmail(call: MethodCall, result: MethodChannel.Result) {
        // The address goes in EXTRA_EMAIL as a one-element array, while the URI is a bare mailto:.
        val email = call.argument<String>("email")!!
        val recipients = arrayOf(email)

        // With no activity no app is started, but success is still answered.
        activity?.let {
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, recipients)
            }
            it.startActivity(emailIntent)
        }
        result.success(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears only the channel handler, so the channel stops delivering calls to this instance.
        channel.setMethodCallHandler(null)
    }

    /**
     * Routes the whole process's network traffic through the given network, or clears that binding
     * with null; onAvailable, onLost and disconnectWifi call it.
     */
    fun bindProcessToNetwork(network: Network?) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.bindProcessToNetwork(network)
    }

    /**
     * The completed flag keeps the single channel result from being answered twice, since the
     * system may report availability more than once.
     */
    private class WifiNetworkCallback(private  var  completed: Boolean, val plugin: WifiPlugin, val result:MethodChannel.Result) :
        ConnectivityManager.NetworkCallback() {

        /**
         * The first available network is bound to the process and answered as true; later calls
         * are ignored.
         */
        override fun onAvailable(network: Network) {
            if (!completed) {
                completed = true
                plugin.bindProcessToNetwork(network)
                result.success(true)
            }
        }

        /**
         * Sends no reply; it clears the process binding and unregisters the plugin's current
         * request, ignoring unregister failures.
         */
        override fun onLost(network: Network) {
            plugin.bindProcessToNetwork(null)
            plugin.networkCallback?.let {
                val connectivityManager = plugin.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    connectivityManager.unregisterNetworkCallback(it)
                } catch (_: Throwable) {
                }
                plugin.networkCallback = null
            }
        }

        override fun onUnavailable() {
            // Reached when the request timed out or found no match; answers false unless
            // onAvailable already answered.
            if (!completed) {
                completed = true
                result.success(false)
            }
        }
    }

}
