/*
 * Immutable pair of a title to show and a slug to load the page by. Both are set once in the
 * constructor and cannot be changed afterwards.
 */
package com.stfalcon.zalraria.entity;

/**
 * A page of the instructions: its title and the slug it is loaded by.
 */
public class Instruction {
    private String title;
    private String slug;

    public Instruction(String title, String slug) {
        this.title = title;
        this.slug = slug;
    }

    public String getTitle() {
        return title;
    }

    public String getSlug() {
        return slug;
    }
}
