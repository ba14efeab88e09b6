/*
 * Names seven typefaces as plain constants with no font file attached.
 */
package com.elmevel.tendsecure.model;

public enum TendFontType {

    NOVO_BOOK,
    NOVO_BOLD,
    NOBEL_LIGHT,
    GOTHAM_ROUNDED_LIGHT,
    MONTSERRAT_SEMI_BOLD,
    MONTSERRAT_REGULAR,
    MONTSERRAT_LIGHT;

}
