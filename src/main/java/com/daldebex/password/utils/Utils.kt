package com.daldebex.password.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.daldebex.password.MyApplication
import com.google.android.material.snackbar.Snackbar
import java.security.SecureRandom

/** How long a copied account or password stays on the clipboard. */
const val CLIPBOARD_CLEAR_DELAY = 30_000L

/**
 * Seventy characters, each equally likely in getRandomPassword.
 */
private const val PASSWORD_CHARS =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*"

/** Shows the string resource this Int names as a short toast. */
fun Int.showToast() {
    Toast.makeText(MyApplication.context, this, Toast.LENGTH_SHORT).show()
}

@JvmName("copyTextToClipboard")
fun String.copyToClipboard() {
    val clipboard =
        MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The label only describes the clip; the copied text is this string.
    clipboard.setPrimaryClip(ClipData.newPlainText("password", this))
}

fun copyToClipboard(text: String) = text.copyToClipboard()

/** Empties the clipboard once [delay] milliseconds have passed. */
fun clearAfter(delay: Long = CLIPBOARD_CLEAR_DELAY) {
    // Each call posts its own clear on the main looper; a later copy does not cancel it.
    Handler(Looper.getMainLooper()).postDelayed({ "".copyToClipboard() }, delay)
}

/** A random 16-character password of letters, digits and symbols. */
fun getRandomPassword(length: Int = 16): String {
    val random = SecureRandom()
    // nextInt(70) is uniform, so each character carries about 6.1 bits; 16 carry about 98.
    return (1..length).map { PASSWORD_CHARS[random.nextInt(PASSWORD_CHARS.length)] }
        .joinToString("")
}

/** The drawable drawn into a bitmap of its own size; null when it has no size. */
fun Drawable.drawableToBitmap(): Bitmap? {
    // A bitmap-backed drawable is returned as it is, not redrawn.
    if (this is BitmapDrawable && bitmap != null) return bitmap
    if (intrinsicWidth <= 0 || intrinsicHeight <= 0) return null
    val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Bounds must match the bitmap, or draw() paints at the drawable's previous bounds.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

fun showSnackBar(view: View, textId: Int, actionId: Int, duration: Int, action: () -> Unit) {
    Snackbar.make(view, textId, duration).setAction(actionId) { action() }.show()
}
