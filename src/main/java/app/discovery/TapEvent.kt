/*
 * Gesture event for a tap, passing its nullable MotionEvent and 0 to GestureEvent.
 */
package app.discovery

import android.view.MotionEvent

internal data class TapEvent(val e: MotionEvent?) : GestureEvent(e, 0)
