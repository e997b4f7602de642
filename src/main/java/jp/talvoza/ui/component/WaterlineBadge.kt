package jp.talvoza.ui.component

/** Display label for a waterline level. */
object WaterlineBadge {
    /**
     * The when is exhaustive, so a new UiWaterline value needs a label here.
     */
    fun label(level: UiWaterline): String = when (level) {
        UiWaterline.PREVIEW -> "Preview"
        UiWaterline.BASE -> "Base"
        UiWaterline.USABLE -> "Usable"
        UiWaterline.FULL -> "Full"
    }
}
