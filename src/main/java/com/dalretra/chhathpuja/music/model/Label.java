/*
 * An immutable holder for one message string, fixed in the constructor and read back through
 * getValue.
 */
package com.dalretra.chhathpuja.music.model;

/**
 * Error event of the music list: posted on the EventBus when a page can't be fetched.
 */
public class Label {
    private final String value;

    public Label(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
