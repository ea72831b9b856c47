/*
 * Entry activity that starts mainActivity only when the Cocos2dx engine reports it is not yet
 * initialized, then finishes itself in either case.
 */
package net.calleto.handgame.myacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class main2Activity extends Activity {

    public static main2Activity ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx=this;

        System.out.println("\n\n\nGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG\n\n\nGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG\n");

   // An already-initialized engine skips this launch, so a second mainActivity splash and startup
   // sequence is not begun.
   if(!Cocos2dxActivity.getInited()){
        Intent intent=new Intent(ctx,mainActivity.class);
        ctx.startActivity(intent);
    }
       ctx.finish();
    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    @Override
    protected void onPause(){
        super.onPause();
    }

}
