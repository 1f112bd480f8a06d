/*
 * Three-way label for an arrival: NORMAL, STALL or CATCH_UP.
 */
package com.quavono.app.net

enum class ArrivalKind { NORMAL, STALL, CATCH_UP }
