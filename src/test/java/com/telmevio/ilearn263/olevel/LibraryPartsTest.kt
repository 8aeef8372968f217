/*
 * Checks small library pieces one test at a time under Robolectric. The JSON test feeds values
 * through a JsonEncoder built from class-keyed maps of object writers and value writers. The array
 * test probes how CollectionArrays treats a collection whose size disagrees with its iterator.
 * Other tests compare TextLayoutParams built from different TextPaint settings, read the process
 * name from /proc, and step ValueSupplier through integer kinds 0 to 7, each building its value
 * from the payload it is given. Only the ValueSupplier test launches the app, to get an activity
 * and its services.
 */
package com.telmevio.ilearn263.olevel

import android.database.sqlite.SQLiteDatabase
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ValueSupplier
import app.analytics.sync.AnalyticsService
import app.cert.CertSource
import app.collections.CollectionArrays
import app.data.KeyedHolder
import app.db.DatabaseConfig
import app.db.DatabaseHelper
import app.json.DefaultEncoder
import app.json.JsonEncoder
import app.process.ProcessNameReader
import app.text.TextLayoutParams
import app.tls.CertHolder
import encoding.EncodingError
import encoding.FieldInfo
import encoding.ObjectWriter
import encoding.ValueWriter
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.StringWriter
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    enum class Level { FORM_ONE }
    class Point(val x: Int, val y: Long, val label: String?)
    class Unknown

    /**
     * Serializes value to a string: Point goes through the object writer as fields x, y and label,
     * while String and boxed Boolean values go through the value writers; ignoreNulls is passed
     * straight to the encoder.
     */
    private fun encode(value: Any?, ignoreNulls: Boolean): String {
        val out = StringWriter()
        val objects = hashMapOf<Any, Any>(Point::class.java to ObjectWriter<Point> { p, context ->
            context.writeInt(FieldInfo("x"), p.x).writeLong(FieldInfo("y"), p.y).writeObject(FieldInfo("label"), p.label)
        })
        // Keyed by java.lang.Boolean rather than Boolean::class.java, because the latter is the
        // primitive boolean class while the values arrive boxed.
        val values = hashMapOf<Any, Any>(
            String::class.java to ValueWriter<String> { s, context -> context.writeString(s) },
            java.lang.Boolean::class.java to ValueWriter<Boolean> { b, context -> context.writeBoolean(b) }
        )
        val encoder = JsonEncoder(BufferedWriter(out), objects, values, DefaultEncoder(), ignoreNulls)
        encoder.writeValue(value)
        // The BufferedWriter holds output until it is flushed, so without this the StringWriter
        // could return little or nothing.
        encoder.writer.flush()
        return out.toString()
    }

    @Test
    fun jsonEncoderWritesValuesThroughRegisteredEncoders() {
        // linkedMapOf keeps insertion order, which fixes the key order the expected string relies
        // on.
        val value = linkedMapOf("n" to 1.5, "s" to "text", "b" to true, "bytes" to byteArrayOf(1, 2, 3), "ints" to intArrayOf(1, 2),
            "longs" to longArrayOf(3), "list" to listOf(4, "four"), "level" to Level.FORM_ONE, "point" to Point(1, 2, null), "none" to null)
        // Byte arrays come out as Base64 (1, 2, 3 gives AQID). Int arrays, long arrays and lists
        // become JSON arrays, the enum becomes its name, and null values stay null while
        // ignoreNulls is false.
        assertEquals("""{"n":1.5,"s":"text","b":true,"bytes":"AQID","ints":[1,2],"longs":[3],"list":[4,"four"],"level":"FORM_ONE",""" +
            """"point":{"x":1,"y":2,"label":null},"none":null}""", encode(value, false))
        // With ignoreNulls true, both the null map entry and the Point's null label field
        // disappear, so only x and y remain.
        assertEquals("""{"point":{"x":1,"y":2}}""", encode(mapOf("point" to Point(1, 2, null), "none" to null), true))

        // A map with an Int key is refused with an EncodingError instead of having its key turned
        // into text.
        val badKey = runCatching { encode(mapOf(1 to "one"), false) }.exceptionOrNull()
        assertTrue(badKey is EncodingError && badKey.message!!.startsWith("Only String keys"))
        // A class with no registered writer fails, and the message ends with the nested class name
        // written with a dot.
        val unknown = runCatching { encode(Unknown(), false) }.exceptionOrNull()
        assertTrue(unknown is EncodingError && unknown.message!!.endsWith("LibraryPartsTest.Unknown"))
    }

    /** A collection whose size says one thing and whose iterator yields another. */
    private class Lying(private val claimed: Int, private val items: List<Any?>) : AbstractCollection<Any?>() {
        override val size get() = claimed
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionArraysFollowTheIteratorAndReuseTheCallersArray() {
        // toObjectArray sizes its result by what the iterator yields: a claimed size of 2 with
        // four items gives four elements, and a claimed 3 with one item gives one.
        assertArrayEquals(arrayOf(1, 2, 3, 4), CollectionArrays.toObjectArray(Lying(2, listOf(1, 2, 3, 4))))
        assertArrayEquals(arrayOf(1), CollectionArrays.toObjectArray(Lying(3, listOf(1))))
        // An iterator that yields nothing gives back the shared EMPTY_ARRAY instance, not a new
        // empty array.
        assertSame(CollectionArrays.EMPTY_ARRAY, CollectionArrays.toObjectArray(Lying(3, emptyList())))

        // The caller's array has room for four, more than the two items, so it is filled in place
        // and that same array is returned.
        val callers = arrayOf<Any?>("x", "x", "x", "x")
        assertSame(callers, CollectionArrays.toTypedArray(Lying(3, listOf("a", "b")), callers))
        // Slot 2, just past the last item, is set to null and slot 3 keeps its old value, as
        // Collection.toArray(T[]) specifies.
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "x"), callers)
        // Three items do not fit a one-slot array, so a new array is made, and its component type
        // follows the caller's array (String), not Any.
        val grown = CollectionArrays.toTypedArray(Lying(1, listOf("a", "b", "c")), arrayOfNulls<String>(1) as Array<Any?>)
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
        assertEquals(String::class.java, grown.javaClass.componentType)
        // Even an empty collection writes the null marker into slot 0 of a non-empty caller array.
        val empty = arrayOf<Any?>("x")
        CollectionArrays.toTypedArray(emptyList<Any>(), empty)
        assertEquals(null, empty[0])
    }

    @Test
    fun textLayoutParamsCompareEveryPaintField() {
        // Builds params from a fresh 12-point TextPaint and applies one change after the base
        // size, so each variant differs from the default in that field only.
        fun params(change: TextPaint.() -> Unit = {}) =
            TextLayoutParams(TextPaint().apply { textSize = 12f; change() }, TextDirectionHeuristics.LTR, 0, 0)
        assertEquals(params(), params())
        assertEquals(params().hashCode(), params().hashCode())
        // Each listed setting must make the params unequal on its own: size, horizontal scale,
        // skew, letter spacing, a flag bit and the typeface.
        for (change in listOf<TextPaint.() -> Unit>({ textSize = 13f }, { textScaleX = 2f }, { textSkewX = 0.5f }, { letterSpacing = 0.1f },
                { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }, { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) })) {
            assertNotEquals(params(), params(change))
        }
        // The text direction heuristic takes part in equality as well.
        assertNotEquals(params(), TextLayoutParams(TextPaint().apply { textSize = 12f }, TextDirectionHeuristics.RTL, 0, 0))
        // toString starts with textSize and then textScaleX, printed as Float values.
        assertTrue(params().toString().startsWith("{textSize=12.0, textScaleX=1.0"))
    }

    @Test
    fun processNameIsReadFromProc() {
        // The expected name comes from the real /proc entry of the JVM running the test, so this
        // only holds on a host that has /proc.
        val pid = ProcessHandle.current().pid().toInt()
        // Makes the pid that Robolectric reports match the JVM pid, so the reader looks at the
        // same /proc entry.
        ShadowProcess.setPid(pid)
        // The expected value drops the trailing NUL and other characters up to space, so the
        // reader must return the name without them.
        assertEquals(File("/proc/$pid/cmdline").readText().trim { it <= ' ' }, ProcessNameReader.getProcessName())
    }

    @Test
    fun valueSupplierKindsBuildTheirValuesFromPayloads() {
        val activity = TestApp.launch().get()
        // Kind 0 takes the activity as its payload and yields a SavedStateHandlesVM.
        val handles = ValueSupplier(0, activity).invoke()
        assertTrue(handles is SavedStateHandlesVM)
        // A second supplier on the same activity returns the very same instance, so repeated
        // suppliers share one.
        assertSame(handles, ValueSupplier(0, activity).invoke())
        // Kind 1 reads key a from the KeyedHolder's registry, giving 5.
        assertEquals(5, ValueSupplier(1, KeyedHolder(KeyedHolder.Registry(mapOf("a" to 5)), "a")).invoke())

        var created = false
        // The callback records onCreate so the test can tell that opening the database created it.
        val callback = object : DatabaseHelper.Callback {
            override fun onCreate(db: SQLiteDatabase) { created = true }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // Kind 2 turns the DatabaseConfig into a DatabaseHelper.
        val helper = ValueSupplier(2, DatabaseConfig(activity, "supplier.db", callback, true, false, true)).invoke() as DatabaseHelper
        val db = helper.writableDatabase
        // With this config the opened database has write-ahead logging on and version 14, and
        // onCreate has run.
        assertTrue(created && db.isWriteAheadLoggingEnabled && db.version == 14)
        // The file lives under noBackupFilesDir, not the default databases directory.
        assertEquals(File(activity.noBackupFilesDir, "supplier.db").absolutePath, db.path)

        // Kind 3 hands back the array payload with both elements.
        assertEquals(2, (ValueSupplier(3, arrayOf<Any>("a", "b")).invoke() as Array<*>).size)
        // Kind 4 yields the analytics service's device id, the same fixed value that WebViewTest
        // expects from the JavaScript bridge.
        assertEquals("5d1f0c3a9b7e2f41", ValueSupplier(4, AnalyticsService.getInstance(activity)).invoke())

        // Loads one X509 certificate from a PKCS12 file under stubs, to use as the certificate
        // payloads below.
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/stand-in.p12").use { store.load(it, "changeit".toCharArray()) }
        val certificates = listOf(store.getCertificate("stand-in") as X509Certificate)
        // Kind 5 returns its list payload itself, the identical object.
        assertSame(certificates, ValueSupplier(5, certificates).invoke())
        assertEquals(certificates, ValueSupplier(6, { certificates }).invoke())
        // Kind 6 calls its function payload; when that throws SSLPeerUnverifiedException, the
        // result is an empty list instead of the exception.
        assertEquals(emptyList<X509Certificate>(), ValueSupplier(6, { throw SSLPeerUnverifiedException("none") }).invoke())
        // Kind 7 gets the list through the CertSource held inside a CertHolder.
        assertEquals(certificates, ValueSupplier(7, CertHolder(CertSource { certificates })).invoke())
    }
}
