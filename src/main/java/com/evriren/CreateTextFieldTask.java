/*
 * Holds the arguments for one text-field creation so that the call can be queued as a Runnable and
 * run later. run passes all fourteen fields, in constructor order, to
 * AMTRoot.createTextFieldOnUiThread.
 */
package com.evriren;

public final class CreateTextFieldTask implements Runnable {
    public final int id;
    public final int top;
    public final int left;
    public final int right;
    public final String font;
    public final int str;
    public final int mode;
    public final String text;
    public final int bottom;
    public final long fontSize;
    public final int opacity;
    public final boolean color;
    public final boolean strikethrough;
    public final boolean allowInput;

    public CreateTextFieldTask(int id, int top, int left, int right, String font, int str, int mode, String text, int bottom, long fontSize, int opacity, boolean color, boolean strikethrough, boolean allowInput) {
        this.id = id;
        this.top = top;
        this.left = left;
        this.right = right;
        this.font = font;
        this.str = str;
        this.mode = mode;
        this.text = text;
        this.bottom = bottom;
        this.fontSize = fontSize;
        this.opacity = opacity;
        this.color = color;
        this.strikethrough = strikethrough;
        this.allowInput = allowInput;
    }

    /**
     * The fields are final and set once in the constructor, so a queued task runs with the values
     * it was built with.
     */
    @Override
    public final void run() {
        AMTRoot.createTextFieldOnUiThread(id, top, left, right, font, str, mode, text, bottom, fontSize, opacity, color, strikethrough, allowInput);
    }
}
