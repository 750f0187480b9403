/*
 * A list entry with no data whose type is always TYPE_LOAD_MORE.
 */
package com.stfalcon.zalraria.entity;

public class ItemLoadMore implements ItemList {
    @Override
    public int getType() {
        return ItemList.TYPE_LOAD_MORE;
    }
}
