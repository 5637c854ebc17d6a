/*
 * Holder with no fields whose InitView binds nothing from the view.
 */
package com.norvozo.high.holder;

import android.view.View;

public class FansViewHolder {

    public void InitView(FansViewHolder holder, View view) {
    }
}
