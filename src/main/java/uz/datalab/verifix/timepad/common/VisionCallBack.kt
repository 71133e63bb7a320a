/*
 * Callbacks that receive a recognized person id or barcode text together with the camera frame it
 * came from.
 */
package uz.datalab.verifix.timepad.common

interface VisionCallBack {
     fun recognitionFace(personId: String, frame:ByteArray): String?
     fun detectBarcode(barcode: String, frame: ByteArray): String?
}
