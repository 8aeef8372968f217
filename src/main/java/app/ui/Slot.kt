package app.ui

/** An output slot of n0_2 kind 3, one for each element. */
typealias Slot = Any
