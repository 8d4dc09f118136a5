/*
 * Keys of the hint map; QrCodeEncoder forwards only CHARACTER_SET and ENCODING_SEGMENT to zxing.
 */
package com.syrovia.symbology;

public enum EncodeHintType {
    ERROR_CORRECTION, CHARACTER_SET, MARGIN,
    // Boolean: let the QR encoder split the text into segments of the fittest modes
    ENCODING_SEGMENT
}
