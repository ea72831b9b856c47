/*
 * Holds the mainActivity it was built with and handles dialog button clicks through an empty
 * onClick method.
 */
package net.calleto.handgame.myacts;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener  {
    final mainActivity activity;

    DialogClickListener(mainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
    }
}
