// Stand-in for CameraX's CameraControl: there is no torch, so enableTorch just returns a completed future.
package androidx.camera.core

import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture

class CameraControl internal constructor() {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?> =
        ResolvableFuture.create<Void?>().apply { set(null) }
}
