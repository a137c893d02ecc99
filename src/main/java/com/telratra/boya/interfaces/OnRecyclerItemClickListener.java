/*
 * Callback that reports which list position the user clicked.
 */
package com.telratra.boya.interfaces;

public interface OnRecyclerItemClickListener {

    void onItemClick(int position);

}
