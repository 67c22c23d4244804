package util

/** The error's message, or a generic failure text when it has none. */
fun describeError(error: Throwable): String =
    error.message ?: "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
