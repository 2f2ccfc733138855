/*
 * Click listener bound to a list position at creation; onClick forwards to _onClick only when the
 * position is zero or more.
 */
package com.fenrimex.cmf.frame.adapter;

import android.view.View;

public abstract class OnItemClick implements View.OnClickListener {
    protected int position = -1;

    public OnItemClick(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (position >= 0) _onClick(v, position);
    }

    public abstract void _onClick(View v, int position);
}
