/*
 * Holder with no fields whose InitView binds nothing from the view.
 */
package com.norvozo.high.holder;

import android.view.View;

public class MentionViewHolder {

    public void InitView(MentionViewHolder holder, View view) {
    }
}
