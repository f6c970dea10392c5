/*
 * The launcher screen checks the typed name, asks the connection manager to log in, and moves on
 * to the main hall once the data provider reports a current player. It registers as a data
 * listener in onCreate and removes itself in onDestroy, so its callbacks end with the screen.
 */
package com.syvavex.base.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.misc.DataProvider;

/**
 * The launcher: asks for a name and logs in with it. Once the server has told who I am, the main
 * hall opens and this screen closes.
 */
public class LoginActivity extends Activity implements DataProvider.OnDataChangedListener {
    private DataProvider dataProvider;
    private EditText nameField;
    private TextView messageView;
    private boolean loggingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataProvider = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(this);
        nameField.setHint(R.string.login_name_hint);
        nameField.setSingleLine(true);
        layout.addView(nameField);
        Button loginButton = new Button(this);
        loginButton.setText(R.string.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        layout.addView(loginButton);
        messageView = new TextView(this);
        layout.addView(messageView);
        setContentView(layout);

        dataProvider.addListener(this);
    }

    private void onLoginClick() {
        // The name is trimmed first, so input of spaces only counts as empty and is refused
        // without contacting the server.
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            messageView.setText(R.string.login_empty_name);
            return;
        }
        messageView.setText("");
        // Only a login started here leads on, not a player left from an earlier session.
        loggingIn = true;
        BaseApplication.getInstance().getConnectManager().login(name);
    }

    @Override
    public void onDataChanged() {
        // Three conditions must hold: a login was started here, the provider now knows the player,
        // and the screen is not already closing. This keeps a second data change that arrives
        // while the screen is finishing from opening the hall twice.
        if (loggingIn && dataProvider.getCurrentPlayer() != null && !isFinishing()) {
            startActivity(new Intent(this, MainHallActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        dataProvider.removeListener(this);
        super.onDestroy();
    }
}
