/*
 * Each lifecycle callback passes the matching com.d.a.a_2 constant to field a through its c
 * method. Setup events are passed after the superclass call and teardown events before it. Methods
 * a and q hand field a, and for a also an event, to c_2.a and return its result.
 */
package com.d.a.a;

import android.app.Activity;
import android.os.Bundle;

import com.d.a.c_2;

import e.b_2;

public class a_2 extends Activity {
    // emits this activity's lifecycle events to the bound transformers
    private final e.i.a_2<com.d.a.a_2> a = e.i.a_2.j();

    public final <T> b_2.d_2<T, T> a(com.d.a.a_2 event) {
        return c_2.a(a, event);
    }

    public final <T> b_2.d_2<T, T> q() {
        return c_2.a(a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a.c(com.d.a.a_2.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        a.c(com.d.a.a_2.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        a.c(com.d.a.a_2.RESUME);
    }

    @Override
    protected void onPause() {
        // Unlike the setup callbacks, this and the later teardown callbacks report to a before
        // calling super.
        a.c(com.d.a.a_2.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        a.c(com.d.a.a_2.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        a.c(com.d.a.a_2.DESTROY);
        super.onDestroy();
    }
}
