/*
 * Splits a byte array into content-defined chunks. split walks the input and asks cutAt where each
 * chunk ends. cutAt restarts the rolling hash at every chunk start.
 */
package jp.talvoza.contentstore

/**
 * 内容依存チャンキング（ローリングハッシュ）。
 *
 * バイトを流しながらスライディング窓上のハッシュを更新し、
 * [min] バイト以上入ったところで `(hash and avgMask) == 0` ならカットする。
 * [max] バイトに達したら必ず打ち切る。
 */
class ContentSplitter(
    private val min: Int = DEFAULT_MIN,
    private val avgMask: Int = DEFAULT_AVG_MASK, // 平均 ~ (mask+1) バイト/チャンク
    private val window: Int = DEFAULT_WINDOW,
    private val max: Int = DEFAULT_MAX,
) {
    init {
        require(min in 1 until max) { "min must be in [1, max)" }
        require(window in 1..min) { "window must be <= min" }
        require(max > min) { "max must be greater than min" }
    }

    data class Params(
        val min: Int = DEFAULT_MIN,
        val avgMask: Int = DEFAULT_AVG_MASK,
        val window: Int = DEFAULT_WINDOW,
        val max: Int = DEFAULT_MAX,
    )

    /** 入力バイトをチャンク列へ分割する。 */
    fun split(data: ByteArray): List<ByteArray> {
        if (data.isEmpty()) return emptyList()
        val out = ArrayList<ByteArray>()
        var start = 0
        while (start < data.size) {
            var end = cutAt(data, start)
            if (end == start) end = start + 1 // 空チャンクを防ぐ
            out.add(data.copyOfRange(start, end))
            start = end
        }
        return out
    }

    /**
     * [start] から新たにハッシュを始め、カット位置（exclusive）を返す。
     * ハッシュによるカット判定は [min] バイト以上入ってから行い、[max] で必ず打ち切る。
     */
    private fun cutAt(data: ByteArray, start: Int): Int {
        // Using the defaults, with 100000 bytes left the cut is capped at start+65536, and with
        // 3000 bytes left it is capped at the end of the data.
        val hardEnd = (start + max).coerceAtMost(data.size)
        // Using the defaults, when 2048 or fewer bytes remain they all become one chunk, because
        // no hash cut could happen.
        if (start + min >= hardEnd) return hardEnd // 残りが短ければ残り全部を 1 チャンクにする
        val win = IntArray(window)
        var wp = 0
        var h = 0L
        var power = 1L // 構築しながら p^window を求める
        // Both power and h wrap in Long arithmetic, and the matching wrap keeps the removal of the
        // outgoing byte consistent.
        repeat(window) { power *= PRIME }
        var i = start
        while (i < hardEnd) {
            val b = data[i].toInt() and 0xFF
            val outgoing = win[wp] // 窓が埋まるまでは 0
            win[wp] = b
            wp = (wp + 1) % window
            // The byte leaving the window has been multiplied by PRIME window times since it
            // entered, so subtracting outgoing*power cancels its contribution.
            h = h * PRIME + b - outgoing * power
            i++
            val size = i - start
            // With the default mask, the low 13 bits must be zero, which happens at roughly one
            // position in 8192.
            if (size >= min && (h and avgMask.toLong()) == 0L) {
                return i
            }
        }
        // No hash cut was found before the size cap or the end of the data.
        return hardEnd
    }

    companion object {
        const val DEFAULT_MIN = 2048
        const val DEFAULT_AVG_MASK = (1 shl 13) - 1 // 平均 ~ 8KiB
        const val DEFAULT_WINDOW = 48
        const val DEFAULT_MAX = 65536

        private const val PRIME = 16777619L
    }
}
