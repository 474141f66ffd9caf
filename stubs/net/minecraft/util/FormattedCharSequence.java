// Stand-in for net.minecraft.util.FormattedCharSequence: one line of text ready to draw (plain text here).
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
