package app.strings

/**
 * The Beacon's palette, derived from its primary colour: bars, buttons and accents take the
 * primary colour, and text and icons over them take [textColor].
 */
interface BeaconColors {
    var primaryColor: Int
    val textColor: Int
    val darkerColor: Int

    fun color(): Int = primaryColor

    fun setColor(color: Int) {
        primaryColor = color
    }

    fun toolbarColor(): Int = primaryColor

    fun activationColor(): Int = primaryColor

    fun edgeColor(): Int = primaryColor

    fun backgroundColor(): Int = primaryColor

    fun iconColor(): Int = textColor
}
