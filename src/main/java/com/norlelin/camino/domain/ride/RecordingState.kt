/*
 * States a ride recorder moves between: idle, recording and paused.
 */
package com.norlelin.camino.domain.ride

enum class RecordingState { IDLE, RECORDING, PAUSED }
