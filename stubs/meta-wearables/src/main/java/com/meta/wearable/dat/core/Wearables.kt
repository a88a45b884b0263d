// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
// It behaves like the phone's companion app with simulated glasses: the paired devices are the
// phone's bonded Bluetooth devices whose names announce glasses.
package com.meta.wearable.dat.core

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import com.meta.wearable.dat.core.selectors.DeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.Compatibility
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.core.types.WearablesError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Wearables {
    @Volatile private var context: Context? = null
    private val _registrationState = MutableStateFlow(RegistrationState.UNREGISTERED)
    private val _devices = MutableStateFlow<Set<DeviceIdentifier>>(emptySet())
    private val metadata = ConcurrentHashMap<DeviceIdentifier, MutableStateFlow<Device>>()
    private val granted = ConcurrentHashMap.newKeySet<Permission>()

    val registrationState: StateFlow<RegistrationState> = _registrationState.asStateFlow()
    val devices: StateFlow<Set<DeviceIdentifier>> = _devices.asStateFlow()
    val devicesMetadata: Map<DeviceIdentifier, StateFlow<Device>> get() = metadata

    /** Reads the paired glasses from the bonded Bluetooth devices. */
    fun initialize(context: Context) {
        // Another application is another install: it starts unregistered, with no grants.
        if (this.context !== (context.applicationContext ?: context)) {
            granted.clear()
            _registrationState.value = RegistrationState.UNREGISTERED
        }
        this.context = context.applicationContext ?: context
        val bonded = runCatching {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.bondedDevices
        }.getOrNull().orEmpty()
        for (bt in bonded) {
            val name = runCatching { bt.name }.getOrNull() ?: continue
            val type = DeviceType.fromName(name) ?: continue
            metadata.getOrPut(DeviceIdentifier(bt.address)) {
                // Every matching bonded device is marked CONNECTED, in range or not; the real SDK
                // reports each device's actual link.
                MutableStateFlow(Device(type, name, LinkState.CONNECTED, Compatibility.COMPATIBLE, null))
            }
        }
        _devices.value = metadata.keys.toSet()
    }

    /** Hands the app over to the companion app, which registers it. */
    fun startRegistration(activity: Activity) {
        check(context != null) { "Wearables.initialize was not called" }
        // No app opens here: the state jumps to REGISTERED at once, whereas the real call hands
        // over to the companion app and registers only after the user completes it there.
        _registrationState.value = RegistrationState.REGISTERING
        _registrationState.value = RegistrationState.REGISTERED
    }

    fun checkPermissionStatus(permission: Permission): DatResult<PermissionStatus, WearablesError> =
        if (context == null) DatResult.Failure(WearablesError("not_initialized", "Wearables.initialize was not called"))
        else DatResult.Success(if (permission in granted) PermissionStatus.Granted else PermissionStatus.Denied)

    fun createSession(selector: DeviceSelector): DatResult<DeviceSession, WearablesError> {
        if (context == null) return DatResult.Failure(WearablesError("not_initialized", "Wearables.initialize was not called"))
        if (_registrationState.value != RegistrationState.REGISTERED) {
            return DatResult.Failure(WearablesError("not_registered", "app is not registered"))
        }
        val id = selector.select(metadata.mapValues { it.value.value })
            ?: return DatResult.Failure(WearablesError("no_eligible_device", "no eligible device"))
        return DatResult.Success(DeviceSession(id))
    }

    /** The consent request shown by the companion app; the simulated user accepts it. */
    class RequestPermissionContract {
        fun createIntent(context: Context, permission: Permission): Intent {
            // Grants as soon as the intent is built, before anything is shown; the real permission
            // is granted only when the user accepts.
            granted += permission
            return Intent(ACTION_REQUEST_PERMISSION).putExtra(EXTRA_PERMISSION, permission.name)
        }
    }

    private const val ACTION_REQUEST_PERMISSION = "com.meta.wearable.dat.action.REQUEST_PERMISSION"
    private const val EXTRA_PERMISSION = "permission"

    internal fun hasPermission(permission: Permission): Boolean = permission in granted
}
