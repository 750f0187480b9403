/*
 * Gives every list entry a type code. TYPE_COMPANY and TYPE_OFFER share the value 2, so getType
 * alone cannot tell them apart.
 */
package com.stfalcon.zalraria.entity;

public  interface ItemList {
    public static final int TYPE_THREAD = 0;
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_COMPANY = 2;
    public static final int TYPE_OFFER = 2;
    public static final int TYPE_TALK = 3;
    public static final int TYPE_LOAD_MORE = 4;

    public int getType();
}
