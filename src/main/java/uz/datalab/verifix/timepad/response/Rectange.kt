/*
 * Parcelable rectangle of four Int edges, declared top, right, bottom, left.
 */
package uz.datalab.verifix.timepad.response

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Rectange(
    val top: Int,
    val right: Int,
    val bottom: Int,
    val left: Int
) : Parcelable
