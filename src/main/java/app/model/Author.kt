/*
 * Parcelable message author: a customer with initials and an optional name and image, an anonymous
 * author, or the system.
 */
package app.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class Author : Parcelable {

    @Parcelize
    data class Customer(val initials: String, val name: String?, val image: String?) : Author()

    @Parcelize
    object Anonymous : Author()

    @Parcelize
    object SystemAuthor : Author()
}
