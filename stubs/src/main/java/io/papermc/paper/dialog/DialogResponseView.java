/* Stand-in for the Paper API: the input values a dialog sent back with a button press (null when absent or of another kind). */
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);

    Boolean getBoolean(String key);
}
