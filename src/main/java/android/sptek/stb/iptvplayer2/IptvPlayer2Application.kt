/*
 * Keeps the application object in a static field and installs a process-wide handler for uncaught
 * exceptions. The constructor sets the field, so getContext works from anywhere once the object
 * exists. The handler logs the exception and its stack trace, then ends the process.
 */
package android.sptek.stb.iptvplayer2

import android.app.Application
import android.util.Log

class IptvPlayer2Application: Application() {
    init {
        instance = this
    }

    companion object {
        private var instance: IptvPlayer2Application? = null

        /**
         * The !! throws NullPointerException if this is called before the application object is
         * constructed.
         */
        fun getContext() : IptvPlayer2Application {
            return instance!!
        }
    }

    override fun onCreate() {
        super.onCreate()

        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandlerApplication())
    }


    /**
     * Logs the exception, prints its stack trace and kills its own process; System.exit with
     * status 10 comes after the kill.
     */
    class UncaughtExceptionHandlerApplication: Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread?, e: Throwable?) {
            Log.d(IptvPlayer2Application::class.java.simpleName, "uncaughtException = ${e}")
            e?.printStackTrace()
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(10)
        }
    }
}
