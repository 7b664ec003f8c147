/*
 * Html.fromHtml calls handleTag for tags it does not handle itself. This handler keeps a stack of
 * open lists, so nested ul and ol lists each keep their own numbering. It writes each li on a new
 * line with a bullet or its number.
 */
package com.belbeza.lucid.mobile.app.text;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes ul/ol list items as bullet or "n. " lines for Html.fromHtml.
 */
public class NewListTagHandler implements Html.TagHandler {

    /**
     * One entry per open list: 0 for ul, the next item number for ol.
     */
    private final Deque<Integer> mLists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            if (opening) {
                // An ol starts its count at 1. A ul pushes 0, so its items get bullets.
                mLists.push("ol".equalsIgnoreCase(tag) ? 1 : 0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
        } else if ("li".equalsIgnoreCase(tag)) {
            if (opening) {
                // Each item starts on its own line unless the text already ends with a newline.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append('\n');
                }
                // peek gives null outside any list, and that case gets a bullet.
                Integer n = mLists.peek();
                if (n != null && n > 0) {
                    // Replaces the top count with the next number. An ol with three items goes 1
                    // to 2 to 3 to 4 while writing 1., 2. and 3.
                    mLists.pop();
                    mLists.push(n + 1);
                    output.append(n + ". ");
                } else {
                    output.append("\u2022 ");
                }
            } else {
                // Ends the item so the text that follows starts on a new line.
                output.append('\n');
            }
        }
    }
}
