package app.logging

/** A named log source. */
class Logger(val tag: String)
