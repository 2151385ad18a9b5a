/*
 * Helpers shared across the app: random session ids, version values read from the PackageManager,
 * a version string parser, colour darkening and number formatting. Apart from the shared
 * SecureRandom, each helper works only on its arguments.
 */
package com.lanvirio.bms.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import com.lanvirio.bms.BuildConfig
import java.security.SecureRandom

object Commons {
    private const val characters = "ABCDEFGHIJKLMNPQRSTUVWXYZ123456789"
    private val random = SecureRandom()

    fun generateSessionId(): String {
        var id = ""
        // 0..5 is inclusive, giving six characters from the alphabet above, which leaves out O and
        // 0.
        for (i in 0..5) {
            id += characters[random.nextInt(characters.length)]
        }

        return id
    }

    fun getAppVersionCode(context: Context): Long {
        val pm: PackageManager = context.getPackageManager()
        val packageName = context.getPackageName()
        // Android P added the long version code; older releases only have the int field, which is
        // widened here to Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(packageName, 0).getLongVersionCode()
        } else {
            pm.getPackageInfo(packageName, 0).versionCode.toLong()
        }
    }

    fun getAppVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    fun getAppVersionNameInt(versionString: String): Int {
        val splitVersionName = versionString.split(".")
        var buffer = 1
        var realVersionName = 0

        // Components are read right to left, each weighted 100 times the one after it: "1.2.3"
        // gives 3 + 2*100 + 1*10000 = 10203. Any non-numeric part, including an empty string,
        // returns -1, and so does a total of 0 such as "0.0".
        val iterator = splitVersionName.asReversed().iterator()
        while(iterator.hasNext()) {
            val componentVersionInteger = iterator.next().toIntOrNull() ?: return -1
            realVersionName += componentVersionInteger * buffer
            buffer *= 100
        }

        return if (realVersionName == 0) -1 else realVersionName

    }

    fun getCompleteAppVersion(context: Context): String {
        val pm: PackageManager = context.getPackageManager()
        val packageName = context.getPackageName()
        val versionName = pm.getPackageInfo(packageName, 0).versionName
        val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(packageName, 0).getLongVersionCode()
        } else {
            pm.getPackageInfo(packageName, 0).versionCode.toLong()
        }

        // With no build type the result is "versionName - versionCode", e.g. "1.2.0 - 12".
        return if (BuildConfig.VERSION_BUILD_TYPE.isEmpty()) "$versionName - $versionCode" else "$versionName - $versionCode ${BuildConfig.VERSION_BUILD_TYPE}"
    }

    fun getDarkColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Halves the HSV value and keeps hue and saturation, so a value of 0.8 becomes 0.4.
        hsv[2] /= 2
        return Color.HSVToColor(hsv)
    }

    fun getFormattedMeasure(value: Double, decimals: Int, um: String): String {
        // The decimal count and unit are spliced into the pattern: value 3.14159, decimals 2 and
        // unit "V" give "3.14 V", using the default locale's decimal separator.
        return String.format("%." + decimals + "f $um", value)
    }
}
