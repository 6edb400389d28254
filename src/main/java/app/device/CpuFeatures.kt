package app.device

/** Reads `/proc/cpuinfo` text for the SIMD support the native engines are built for. */
object CpuFeatures {
    private val simd = Regex("\\b(asimd|neon|sse4_1|avx2?)\\b")

    /** True when the text lists NEON/ASIMD (ARM) or SSE4.1/AVX (x86); unreadable (empty) text is not held against the device. */
    fun isSupported(cpuInfo: String): Boolean = cpuInfo.isBlank() || simd.containsMatchIn(cpuInfo)
}
