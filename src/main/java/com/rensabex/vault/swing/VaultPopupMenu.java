/*
 * AWT popup menu that turns addSeparator into a pending flag consumed by the next add(MenuItem);
 * several requests before an add yield one separator, and a request left after the last item
 * produces none.
 */
package com.rensabex.vault.swing;

import java.awt.MenuItem;
import java.awt.PopupMenu;

/**
 * This menu works as the old style AWT popup menu but only adds the separator before the next item added and only if there are items in the menu already.
 * Because of this we don't get an extra separator on top of the menu.
 *
 */
public class VaultPopupMenu extends PopupMenu {

    /**
     * Generated id.
     */
    private static final long serialVersionUID = -2779899603898941708L;
    private boolean addSeparator = false;

    @Override
    public MenuItem add(final MenuItem mi) {
        if (addSeparator) {
            // Cleared before super.addSeparator so a separator item passed back through this
            // method is added directly.
            addSeparator = false;
            // With zero items the request is dropped, not kept pending for a later add.
            if (getItemCount() > 0) {
                super.addSeparator();
            }
        }
        return super.add(mi);
    }

    @Override
    public void addSeparator() {
        addSeparator = true;
    }
}
