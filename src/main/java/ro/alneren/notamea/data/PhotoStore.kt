package ro.alneren.notamea.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.InputStream

/**
 * Keeps the bill photos in the app's own storage: camera shots start in the cache, and a photo
 * that is used is copied into files/photos.
 */
class PhotoStore(context: Context) {
    private val cacheDir = context.cacheDir
    private val photoDir = File(context.filesDir, "photos")

    /** An empty file in the cache for the camera to write a shot into. */
    fun newTempFile(): File = File.createTempFile("capture_", ".jpg", cacheDir)

    /** Copies the image into the photo folder; throws if the bytes are not an image. */
    fun importImage(input: InputStream): File {
        photoDir.mkdirs()
        val file = File(photoDir, "bill_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { input.copyTo(it) }
        val bounds = bounds(file.path)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            file.delete()
            error("Not an image")
        }
        return file
    }

    fun copyFromUri(context: Context, uri: Uri): File? =
        context.contentResolver.openInputStream(uri)?.use(::importImage)

    /** Moves a camera shot into the photo folder. */
    fun persist(file: File): File = file.inputStream().use(::importImage).also { file.delete() }

    /** The photo upright, no side above [maxSide], or null when it can't be read. */
    fun decode(path: String, maxSide: Int): Bitmap? {
        val bounds = bounds(path)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val degrees = runCatching {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        val scale = minOf(1f, maxSide.toFloat() / maxOf(bitmap.width, bitmap.height))
        if (degrees == 0f && scale == 1f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees); postScale(scale, scale) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            .also { if (it !== bitmap) bitmap.recycle() }
    }

    /** The size in the image's header; 0 x 0 when the file is not an image. */
    private fun bounds(path: String) =
        BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }

    fun delete(path: String?) {
        path?.let { File(it).delete() }
    }
}
