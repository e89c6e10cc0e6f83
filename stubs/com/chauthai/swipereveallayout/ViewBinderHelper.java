/*
 * Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper: the library is not served by the
 * Maven registry, so this is a small working replacement with the members AccountPickerAdapter
 * uses.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each list item's open or closed state by id, so a recycled row shows the state of the item
 * it is bound to. With open-only-one, opening a row closes the others.
 */
public class ViewBinderHelper {

    private final Set<String> mOpenIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> mLayouts = new HashMap<>();
    private boolean mOpenOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        mOpenOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, String id) {
        // A recycled row no longer shows the item it showed before.
        mLayouts.values().remove(layout);
        mLayouts.put(id, layout);
        layout.bindTo(this, id, mOpenIds.contains(id));
    }

    void onStateChanged(String id, SwipeRevealLayout layout, boolean open) {
        if (!open) {
            mOpenIds.remove(id);
            return;
        }
        if (mOpenOnlyOne) {
            for (String openId : mOpenIds) {
                SwipeRevealLayout other = mLayouts.get(openId);
                if (other != null && other != layout) {
                    other.setOpen(false);
                }
            }
            mOpenIds.clear();
        }
        mOpenIds.add(id);
    }
}
