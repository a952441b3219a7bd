package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import e.b.a.p;

/**
 * Stand-in for the Kakao SDK's login button: a click opens the Kakao session (see e.b.a.p).
 */
public class LoginButton extends Button {
    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                p.w().open();
            }
        });
    }
}
