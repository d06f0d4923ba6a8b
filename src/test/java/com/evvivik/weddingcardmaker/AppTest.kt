package com.evvivik.weddingcardmaker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import android.os.Looper
import android.util.Base64
import com.activeandroid.query.Select
import com.squareup.picasso.PicassoProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/** Runs the app as it joins itself: from the launcher, each screen built from the intent the last one started. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpPicasso() {
        // Robolectric creates no content providers from the manifest; a device creates this one.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    fun startApp(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    /** Builds the activity that [from] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        return launch(Class.forName(intent.component!!.className) as Class<T>, intent)
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        val activity = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()
        idle()
        return activity
    }

    fun startedClass(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun newestProfile(): Profile = Select().from(Profile::class.java).orderBy("id DESC").executeSingle()

    /** Lays a list out large enough that every item is bound, and returns the item views. */
    fun layOut(list: RecyclerView): List<View> {
        val size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 4000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Answers the image chooser that [activity] started with a picked photo, runs the cropper it then
     * starts, and hands the crop result back, as the system does.
     */
    fun pickAndCrop(activity: Activity) {
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4421, chooser.requestCode)
        val picked = File(app.cacheDir, "picked.png")
        FileOutputStream(picked).use { it.write(Base64.decode(pngBase64(), Base64.DEFAULT)) }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        idle()
    }

    fun pngBase64(width: Int = 40, height: Int = 30): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.MAGENTA)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
