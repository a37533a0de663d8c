// Stand-in for the TUN device that VpnService.Builder sets up on Android, which can't be had here:
// a Robolectric shadow of the Builder, registered in src/test/resources/robolectric.properties. It
// records the interface's address, route, DNS server and MTU, and establish() opens a named pipe:
// what the tunnel writes down to the device comes back up as if sent again, and a run writes a
// packet into [pipe] to send it out.
package com.galvinor.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunDeviceShadow {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { TunDeviceShadow.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File(Files.createTempDirectory("weke-tun").toFile(), "tun0")
        check(ProcessBuilder("mkfifo", device.path).start().waitFor() == 0) { "mkfifo failed" }
        pipe = device
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        val addresses = CopyOnWriteArrayList<String>()
        val routes = CopyOnWriteArrayList<String>()
        val dnsServers = CopyOnWriteArrayList<String>()

        @Volatile
        var mtu: Int = 0

        /** The device of the last establish(). */
        @Volatile
        var pipe: File? = null

        fun reset() {
            addresses.clear()
            routes.clear()
            dnsServers.clear()
            mtu = 0
            pipe = null
        }
    }
}
