/*
 * Parcelable person record: nullable find flag, bounding box, name and id.
 */
package uz.datalab.verifix.timepad.response

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class PersonResult(
    val find: Boolean?,
    val bbox: Rectange,
    val name: String,
    val person_id: String
) : Parcelable
