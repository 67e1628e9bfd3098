/*
 * Holds the state of a map of coloured dots and the actions on it, as Compose state backed by
 * Prefs for settings and cooldowns and by DotStore for dots. Dots come first from the local store
 * at start-up, then from paged server reads for the viewed zone, and each batch is merged by id
 * into the sorted list. Placing a dot checks permission, network, cooldown and fix age, then sends
 * it in the background and starts the per-size cooldown from the server's wait. A network callback
 * keeps the online flag up to date and starts a sync when a network appears.
 */
package net.mellenor.worlddot.ui

import android.app.Application
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Cooldown
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.core.Zone
import net.mellenor.worlddot.data.Api
import net.mellenor.worlddot.data.DebugSeed
import net.mellenor.worlddot.data.DotStore
import net.mellenor.worlddot.data.PlaceReply
import net.mellenor.worlddot.data.Prefs
import net.mellenor.worlddot.location.LocationPermission
import net.mellenor.worlddot.location.LocationSource

// Tout l'état de l'écran.
class AppState(app: Application) : AndroidViewModel(app) {

    private val store = DotStore(app)
    private val prefs = Prefs(app)
    private val api = Api("https://api.example")
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    val location = LocationSource(app)

    // Les dots affichées, triées par id.
    var dots by mutableStateOf<List<Dot>>(emptyList())
        private set

    // Vrai si Android voit un réseau. Pas de garantie d'accès au serveur.
    var online by mutableStateOf(connectivity?.activeNetwork != null)
        private set

    // Vrai seulement pendant qu'une dot attend la réponse du serveur.
    var sending by mutableStateOf(false)
        private set

    var notice by mutableStateOf<String?>(null)
        private set

    /**
     * Registered in init and removed in onCleared; a network coming back starts a sync, so dots
     * missed while offline are fetched.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            online = true
            // The callback runs on another thread; sync reads and sets syncJob on the main one.
            viewModelScope.launch { sync() }
        }

        override fun onLost(network: Network) {
            // Another network may still be active after this one is lost, so the flag is read
            // again instead of set to false.
            online = connectivity?.activeNetwork != null
        }
    }

    /**
     * Settings start from Prefs, and each setter below writes both the state and Prefs, so a
     * choice survives a restart.
     */
    var color by mutableIntStateOf(prefs.color)
        private set
    var size by mutableStateOf(prefs.size)
        private set

    // La fin de cooldown par taille de pinceau : changer de couleur ne redémarre
    // pas le compte à rebours.
    private var cooldownEnds by mutableStateOf(BrushSize.entries.associateWith { prefs.cooldownEndMs(it) })

    var labelsVisible by mutableStateOf(prefs.labelsVisible)
        private set
    var roadOpacity by mutableFloatStateOf(prefs.roadOpacity)
        private set
    var customColors by mutableStateOf(prefs.customColors)
        private set
    var markerVisible by mutableStateOf(prefs.markerVisible)
        private set

    /**
     * The UI sets these panel flags directly; they are not saved in Prefs.
     */
    var paintOpen by mutableStateOf(false)
    var captureOpen by mutableStateOf(false)
    var permission by mutableStateOf(location.permission())
        private set
    var debugCamera by mutableStateOf<DebugCamera?>(null)
        private set

    /**
     * Non-null while a sync runs; sync uses it to allow one fetch at a time.
     */
    private var syncJob: Job? = null
    /**
     * Id of the last dot received in syncedZone; it only means something together with that zone.
     */
    private var syncedAfter = 0L
    private var syncedZone: Zone? = null
    /**
     * Last zone given to viewChanged; sync does nothing until it is set.
     */
    private var view: Zone? = null

    init {
        viewModelScope.launch {
            // Read on the IO dispatcher, then merged so that dots already fetched by an early sync
            // are kept.
            val cached = withContext(Dispatchers.IO) { store.loadAll() }
            dots = merged(cached)
        }
        connectivity?.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * A size with no stored end is passed to Cooldown as 0.
     */
    fun remainingMs(size: BrushSize, nowMs: Long): Long =
        Cooldown.remainingMs(cooldownEnds[size] ?: 0, nowMs, size)

    fun viewChanged(zone: Zone) {
        view = zone
        sync()
    }

    // Synchronisation : on lit au plus MAX_PAGES pages de la zone, on les garde
    // en table et on les ajoute à la liste affichée.
    fun sync() {
        val wanted = view ?: return
        // A call during a running sync is dropped; the end of that sync calls again if the view
        // has moved.
        if (syncJob?.isActive == true) return
        syncJob = viewModelScope.launch {
            // Une zone déjà couverte reprend après la dernière dot reçue ;
            // sinon on repart de zéro sur une zone élargie.
            val known = syncedZone?.takeIf { it.contains(wanted) }
            val zone = known ?: wanted.grown(0.5)
            // Example: syncedZone covers the view and syncedAfter is 120, so the reads ask only
            // for dots after id 120.
            var after = if (known != null) syncedAfter else 0L
            val received = ArrayList<Dot>()
            var complete = false
            // True when every read answered, even if the last one still said more.
            var readAll = false
            withContext(Dispatchers.IO) {
                for (attempt in 1..MAX_PAGES) {
                    // A null page ends the loop with complete still false, so the zone and cursor
                    // are not recorded and the next sync reads from the last recorded point.
                    val page = api.dots(zone, after) ?: break
                    received.addAll(page.dots)
                    // An empty page leaves the cursor where it was.
                    page.dots.lastOrNull()?.let { after = it.id }
                    if (!page.more) {
                        complete = true
                        break
                    }
                    readAll = attempt == MAX_PAGES
                }
                // Received dots are saved even when the reads stopped early.
                store.save(received)
            }
            if (received.isNotEmpty()) dots = merged(received)
            // After four pages that all say more, the zone and cursor are recorded too, so the
            // next sync goes on after the last dot received instead of reading the same pages.
            if (complete || readAll) {
                syncedZone = zone
                syncedAfter = after
            }
            // Cleared before the call below so that its guard lets the new sync through.
            syncJob = null
            // Only a complete sync follows a moved view; an incomplete one waits for the next
            // viewChanged or network event.
            if (complete && view != wanted) sync()
        }
    }

    // Ajoute des dots à la liste affichée ; à id égal, la nouvelle gagne.
    private fun merged(extra: List<Dot>): List<Dot> {
        // With nothing new, the same list instance is kept.
        if (extra.isEmpty()) return dots
        val byId = LinkedHashMap<Long, Dot>(dots.size + extra.size)
        // Shown dots go in first, so an extra dot with the same id replaces them. Example: shown
        // ids 1 and 3 with extra ids 3 and 2 give 1, 2 and 3, with the extra 3.
        for (dot in dots) byId[dot.id] = dot
        for (dot in extra) byId[dot.id] = dot
        return byId.values.sortedBy { it.id }
    }

    fun chooseColor(value: Int) {
        color = value
        prefs.color = value
    }

    fun chooseSize(value: BrushSize) {
        size = value
        prefs.size = value
    }

    fun chooseRoadOpacity(value: Float) {
        roadOpacity = value.coerceIn(0f, 1f)
        prefs.roadOpacity = roadOpacity
    }

    fun storeCustomColor(slot: Int, rgb: Int) {
        // A slot outside the list is ignored.
        if (slot in customColors.indices) {
            val updated = customColors.toMutableList()
            // The mask keeps only the low 24 bits, so a colour compares equal whatever its top
            // byte held.
            updated[slot] = rgb and 0xFFFFFF
            customColors = updated
            prefs.customColors = customColors
        }
    }

    // Garde la couleur dans la première case libre, si elle n'y est pas déjà.
    fun keepCustomColor(rgb: Int): Boolean {
        // Returns true when the colour is already kept or was just stored, and false only when
        // every slot is full.
        if ((rgb and 0xFFFFFF) in customColors) return true
        val free = customColors.indexOfFirst { it == null }
        if (free < 0) return false
        storeCustomColor(free, rgb)
        return true
    }

    fun toggleMarker() {
        markerVisible = !markerVisible
        prefs.markerVisible = markerVisible
    }

    fun toggleLabels() {
        labelsVisible = !labelsVisible
        prefs.labelsVisible = labelsVisible
    }

    fun refreshPermission() {
        permission = location.permission()
    }

    fun place(fix: Location?): PlaceResult {
        // The checks run in this order and the first failing one is returned, so an offline device
        // still in cooldown gets OFFLINE.
        if (permission != LocationPermission.PRECISE) return PlaceResult.NO_PERMISSION
        if (sending) return PlaceResult.BUSY
        if (!online) return PlaceResult.OFFLINE

        // Size and colour are read once, so a change during the send alters neither the request
        // nor the cooldown that starts.
        val paintSize = size
        if (remainingMs(paintSize, System.currentTimeMillis()) > 0) return PlaceResult.WAITING
        // Une position de plus de 5 s ne compte pas.
        if (fix == null || LocationSource.ageMs(fix) > 5_000L) return PlaceResult.NO_FRESH_FIX

        val paintColor = color
        // Set before launching, so a second tap gets BUSY until the reply is handled.
        sending = true
        viewModelScope.launch {
            val reply = withContext(Dispatchers.IO) {
                val reply = api.place(fix.latitude, fix.longitude, paintColor, paintSize, prefs.deviceId)
                // Saved on the IO dispatcher together with the request, before the shown list is
                // updated.
                if (reply is PlaceReply.Placed) store.save(listOf(reply.dot))
                reply
            }
            // The cooldown counts from when the reply arrives, not from the tap. Example: waitMs
            // of 30000 received at time T ends the cooldown at T + 30000.
            val now = System.currentTimeMillis()
            when (reply) {
                is PlaceReply.Placed -> {
                    dots = merged(listOf(reply.dot))
                    startCooldown(paintSize, now + reply.waitMs)
                    notice = null
                }
                is PlaceReply.Wait -> startCooldown(paintSize, now + reply.waitMs)
                PlaceReply.Unreachable -> showNotice("Serveur injoignable : la dot n'a pas été posée.")
            }
            // Reset for every reply kind, so a failed send can be tried again.
            sending = false
        }
        return PlaceResult.SENT
    }

    private fun startCooldown(size: BrushSize, endsAtMs: Long) {
        // Only the given size changes; the other sizes keep their end.
        cooldownEnds = cooldownEnds + (size to endsAtMs)
        prefs.setCooldownEndMs(size, endsAtMs)
    }

    // Un message qui disparaît seul au bout de 6 s.
    private fun showNotice(text: String) {
        notice = text
        viewModelScope.launch {
            delay(6_000)
            // A newer notice, or one already cleared by a placed dot, is left alone.
            if (notice == text) notice = null
        }
    }

    /**
     * Unknown commands are ignored; lat, lon and zoom are used only by camera and the seed
     * commands.
     */
    fun debugCommand(command: String, lat: Double, lon: Double, zoom: Double) {
        when (command) {
            "camera" -> debugCamera = DebugCamera(lat, lon, zoom)

            // On repart d'une carte vide.
            "reset" -> {
                clearCooldown()
                viewModelScope.launch {
                    withContext(Dispatchers.IO) { store.deleteAll() }
                    dots = emptyList()
                    // Forgetting the covered zone makes the next sync start from zero on a grown
                    // zone.
                    syncedZone = null
                    sync()
                }
            }

            "seed-load", "seed-spike" -> viewModelScope.launch {
                val seeded = if (command == "seed-spike") DebugSeed.spike(lat, lon) else DebugSeed.load(lat, lon)
                withContext(Dispatchers.IO) { store.save(seeded) }
                // Seed dots are saved locally and merged like server dots.
                dots = merged(seeded)
            }

            "no-wait" -> clearCooldown()
        }
    }

    private fun clearCooldown() {
        // Every size gets an end of 0, the same value remainingMs uses for a size with no stored
        // end.
        cooldownEnds = BrushSize.entries.associateWith { 0L }
        prefs.clearCooldowns()
    }

    override fun onCleared() {
        // Stops the callback, the location source and the store when the view model goes away.
        connectivity?.unregisterNetworkCallback(networkCallback)
        location.stop()
        store.close()
    }

    private companion object {
        // Nombre maximal de pages lues par synchronisation.
        const val MAX_PAGES = 4
    }
}
