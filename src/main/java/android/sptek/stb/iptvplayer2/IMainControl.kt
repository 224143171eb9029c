/*
 * Declares a single close callback for the main control.
 */
package android.sptek.stb.iptvplayer2

interface IMainControl {
   fun onClose()
}
