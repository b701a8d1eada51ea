package com.honeywell.decodemanager.barcode;

/** Stand-in for the Honeywell DecodeManager SDK's decode result (see decoder.Decoder). */
public class DecodeResult {
    public String barcodeData;
}
