package com.dortaren.anywhere.xposed.config;

/**
 * Radio access technology of a cell tower. NR cell ids are 36-bit, so they are kept as long.
 */
public enum RadioType {
    GSM, WCDMA, TDSCDMA, LTE, NR
}
