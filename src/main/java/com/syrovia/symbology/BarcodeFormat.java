/*
 * Symbology tags that each encoder puts on its EncodeRequest.
 */
package com.syrovia.symbology;

public enum BarcodeFormat {
    QR_CODE, DATA_MATRIX, CODE_128, CODE_39, ECODE_39, CODE_93, ITF, ITF_14, EAN_13, EAN_8, UPC_A, UPC_E, ISBN,
    CODABAR, CHINA_POST, MATRIX_25, INDUSTRIAL_25
}
