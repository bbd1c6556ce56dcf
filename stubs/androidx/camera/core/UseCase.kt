// Stand-in for CameraX's UseCase: common base of Preview and ImageCapture so they can be bound together.
package androidx.camera.core

abstract class UseCase internal constructor()
