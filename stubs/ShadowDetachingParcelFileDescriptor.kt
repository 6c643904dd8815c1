/*
 * Host stand-in, not project code: a Robolectric shadow that fills a gap of the host. Robolectric
 * 4.18.1 has no ParcelFileDescriptor.detachFd() (the framework's version needs Android's own
 * FileDescriptor and throws NoSuchMethodError on the JVM), and SppeEngine.adoptAndOpen calls it.
 * robolectric.properties names this shadow under shadows=.
 */
package net.ralvimex.scorpioplayer2027.engine.stubs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

/**
 * ShadowParcelFileDescriptor with detachFd(): the raw fd goes to its new owner and stays open when
 * this ParcelFileDescriptor is closed.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachingParcelFileDescriptor : ShadowParcelFileDescriptor() {

    /** Hands the raw fd over and closes this ParcelFileDescriptor without closing the fd. */
    @Implementation
    protected fun detachFd(): Int {
        val fd = fileDescriptor
        val raw = ReflectionHelpers.getField<Int>(fd, "fd")
        // The JVM must neither close the number with its file nor clean it up once collected.
        ReflectionHelpers.callInstanceMethod<Any>(fd, "unregisterCleanup")
        ReflectionHelpers.setField(fd, "fd", -1)
        close()
        return raw
    }
}
