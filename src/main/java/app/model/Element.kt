package app.model

/** An input element of n0_2 kind 3. */
typealias Element = Any
