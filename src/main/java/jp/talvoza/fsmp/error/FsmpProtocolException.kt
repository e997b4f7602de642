package jp.talvoza.fsmp.error

/** Throwable wrapper so [FsmpError] can flow through exception-based error channels. */
class FsmpProtocolException(val error: FsmpError) : Exception(error.toString())
